package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.view.TabBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartPicksLanguageThenShowsMainScreenWithTabs() throws Exception {
		AppDriver.server();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AppDriver.grantRequestedPermissions(start);

		Dialog picker = AppDriver.dialog(20000);
		picker.findViewById(R.id.btn_simple).performClick();
		picker.findViewById(R.id.btn_confirm).performClick();
		MainActivity main = AppDriver.next(start, 5000);

		assertEquals(Language.SIMPLIFIED_CHINESE.name(), CacheHandler.getInstance().getLocalLanguage(main));
		TabBarView tabs = (TabBarView) main.findViewById(R.id.tabBarView);
		assertTrue(tabs.isShown());
		assertEquals(3, main.getResources().getStringArray(R.array.main_bar).length);
		assertTrue(AppDriver.texts(tabs).contains(main.getResources().getStringArray(R.array.main_bar)[0]));
	}
}
