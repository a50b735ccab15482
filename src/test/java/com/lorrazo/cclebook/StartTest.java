package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.view.TabBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartPicksLanguageThenShowsMainScreenWithTabs() throws Exception {
		AppDriver.server();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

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
