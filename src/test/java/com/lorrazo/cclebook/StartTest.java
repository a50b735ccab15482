/*
 * Robolectric tests drive the app's start through the AppDriver helper: the first-run language
 * picker, the main screen's tabs, search and exit dialog, and the update dialogs that come from
 * the server's reported app versions. Some tests call AppDriver.newProcess part-way through to act
 * as a later start that finds what the earlier run saved. The update test changes the server's
 * version pair several times and puts back "2.0", "2.2" in a finally block, even when an assertion
 * fails.
 */
package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.view.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		// startToMain is given the picker button to press; btn_simple is pressed here, so the
		// saved local language must be SIMPLIFIED_CHINESE.
		MainActivity main = AppDriver.startToMain(R.id.btn_simple);

		assertEquals(Language.SIMPLIFIED_CHINESE.name(), CacheHandler.getInstance().getLocalLanguage(main));
		TabBarView tabs = (TabBarView) main.findViewById(R.id.tabBarView);
		assertTrue(tabs.isShown());
		// Index 0 of the main_bar array is the first tab's label.
		assertTrue(AppDriver.texts(tabs).contains(main.getResources().getStringArray(R.array.main_bar)[0]));

		// A later start skips the picker and applies the saved language.
		AppDriver.newProcess();
		// With the picker skipped, the next activity that StartActivity opens within 20000 ms is
		// expected to be the main screen.
		main = AppDriver.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 20000);
		assertEquals(Language.SIMPLIFIED_CHINESE.name(), Config.language);
		// The literal label checks that the tab bar was built in the saved language, not only that
		// Config.language was set.
		assertTrue(AppDriver.texts(main.findViewById(R.id.tabBarView)).contains("推荐"));
	}

	@Test
	public void mainScreenSwitchesTabsOpensSearchAndAsksBeforeExit() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		View root = main.getWindow().getDecorView();

		// Index 1 of main_bar is the second tab; the wait then looks for a label from that tab's
		// content.
		AppDriver.tap(main.findViewById(R.id.tabBarView), main.getResources().getStringArray(R.array.main_bar)[1]);
		AppDriver.waitFor(() -> AppDriver.find(root, "兒童") != null, 10000);
		AppDriver.tap(root, main.getString(R.string.search));
		// AppDriver.started returns the intent the activity launched within 5000 ms.
		assertEquals(SearchActivity.class.getName(), AppDriver.started(main, 5000).getComponent().getClassName());

		// The back key's press asks first; its release goes to the dialog, so the screen stays on cancel.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) AppDriver.dialog(5000);
		assertEquals(main.getString(R.string.canc_or_not), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button cancels, so the activity is not finishing.
		assertFalse(main.isFinishing());
	}

	@Test
	public void aForcedUpdateStopsAtTheUpdateDialogAndAnOptionalOneCanBeSkipped() throws Exception {
		try {
			// With both versions at 2.3, the dialog offers no way past it: its negative button is
			// GONE.
			AppDriver.server().setAppVersions("2.3", "2.3");
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			// On this first start the activity asks for permissions, and the dialog only follows
			// once they are granted.
			AppDriver.grantRequestedPermissions(start);
			AlertDialog forced = (AlertDialog) AppDriver.dialog(20000);
			assertEquals(start.getString(R.string.check_new_version), shadowOf(forced).getTitle().toString());
			assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Dialog list = AppDriver.dialog(5000);
			ListView stores = (ListView) list.findViewById(R.id.lv);
			// Clicks the first store row through the adapter's view for position 0.
			stores.performItemClick(stores.getAdapter().getView(0, null, stores), 0, 0);
			Intent market = AppDriver.started(start, 5000);
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			// The store link opened by ACTION_VIEW must end with the configtype=2 query.
			assertTrue(market.getDataString().endsWith("?configtype=2"));
			list.findViewById(R.id.iv_cancel).performClick();

			AppDriver.newProcess();
			AppDriver.server().setAppVersions("2.0", "2.3");
			// The permissions are held now, so no request comes first.
			start = Robolectric.buildActivity(StartActivity.class).setup().get();
			((AlertDialog) AppDriver.dialog(20000)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// After the optional update is declined, the confirm button of the next dialog leads
			// on to the main screen.
			AppDriver.dialog(20000).findViewById(R.id.btn_confirm).performClick();
			assertEquals(MainActivity.class.getName(), AppDriver.started(start, 5000).getComponent().getClassName());

			// Versions compare as numbers: 2.10 is newer than this app's 2.2, so it is offered.
			AppDriver.newProcess();
			// "2.10" vs "2.1" would tie or reverse as text; the dialog still shows its negative
			// button, so the update is offered but optional.
			AppDriver.server().setAppVersions("2.1", "2.10");
			start = Robolectric.buildActivity(StartActivity.class).setup().get();
			AlertDialog optional = (AlertDialog) AppDriver.dialog(20000);
			assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			// Dismissed rather than declined, so no later step of the start runs.
			optional.dismiss();

			// A reply without version_info starts the app as usual (the language is saved, so no picker).
			AppDriver.newProcess();
			// Null versions make the reply lack version_info.
			AppDriver.server().setAppVersions(null, null);
			start = Robolectric.buildActivity(StartActivity.class).setup().get();
			assertEquals(MainActivity.class.getName(), AppDriver.started(start, 20000).getComponent().getClassName());
		} finally {
			// Puts back the version pair that the other tests start from.
			AppDriver.server().setAppVersions("2.0", "2.2");
		}
	}
}
