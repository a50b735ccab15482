package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.view.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	@Test
	public void firstStartPicksLanguageThenShowsMainScreenWithTabs() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_simple);

		assertEquals(Language.SIMPLIFIED_CHINESE.name(), CacheHandler.getInstance().getLocalLanguage(main));
		TabBarView tabs = (TabBarView) main.findViewById(R.id.tabBarView);
		assertTrue(tabs.isShown());
		assertEquals(3, main.getResources().getStringArray(R.array.main_bar).length);
		assertTrue(AppDriver.texts(tabs).contains(main.getResources().getStringArray(R.array.main_bar)[0]));
	}
}
