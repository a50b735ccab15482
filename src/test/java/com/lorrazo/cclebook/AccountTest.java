/*
 * Drives the app through its account and drawer screens under Robolectric, starting each test from
 * a fresh process and signing in against the server reached through AppDriver. Small helpers read
 * the drawer's titles, build single list rows through the adapter's getView, fill the login form
 * and wait for dialogs. Each test walks one user flow and checks started intents, web view loads,
 * cached data and server state. Pull-to-refresh lists carry a header at position 0, so row
 * positions and expected counts are one higher than the number of entries. Tests that end the
 * login on the server do so as their last step.
 */
package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.lorrazo.cclebook.view.SlidListViewAdapter;
import com.app.zxing.camera.MipcaActivityCapture;
import com.widget.swipe.ZSwipeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Account and drawer jobs, each from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by start or startToMain in each test; every helper below reads the drawer through it.
	 */
	private MainActivity main;

	/**
	 * Running the reset both before and after each test keeps any test from seeing state another
	 * one left behind.
	 */
	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	/** From the launcher to the main screen, picking traditional Chinese. */
	private void start() throws Exception {
		main = AppDriver.startToMain(R.id.btn_traditional);
	}

	/**
	 * Titles in adapter order, read from each item's titleName, so index 0 is the top drawer row.
	 */
	private List<String> menu() {
		ListView list = (ListView) main.findViewById(R.id.sild_listview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((SlidListViewAdapter.MenuData) list.getItemAtPosition(i)).titleName);
		}
		return rows;
	}

	private View menuRow(int title) {
		ListView list = (ListView) main.findViewById(R.id.sild_listview);
		// Builds a fresh view for the row with that title; the title must be in the menu, since
		// indexOf gives -1 otherwise.
		return list.getAdapter().getView(menu().indexOf(main.getString(title)), null, list);
	}

	private LoginActivity loginScreen() throws Exception {
		return AppDriver.loginScreen(AppDriver.drawer(main, R.string.login_slid));
	}

	private static void submit(LoginActivity login, String name, String password, int button) {
		((EditText) login.findViewById(R.id.user_name_editText1)).setText(name);
		((EditText) login.findViewById(R.id.user_pass_editText2)).setText(password);
		// The button is passed by its label text, so button is a string resource, not a view id.
		AppDriver.tap(login.getWindow().getDecorView(), login.getString(button));
	}

	/** The view of list position i (position 0 is the pull-to-refresh header). */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a new view, so the row can be read or
		// clicked without the list being laid out.
		return list.getAdapter().getView(i, null, list);
	}

	private static String dialogText() throws Exception {
		// Waits up to 10000 ms for a dialog before reading the latest one's message.
		AppDriver.dialog(10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emailLoginFillsDrawerWithUserRows() throws Exception {
		start();
		assertEquals(main.getString(R.string.login_slid), menu().get(0));
		LoginActivity login = loginScreen();
		// The register button with new credentials starts another screen first; then the
		// forget-password and contact links each start a screen carrying the server URL or the
		// contact asset.
		submit(login, "carol@example.com", "carol99", R.string.register);
		AppDriver.started(login, 10000);
		AppDriver.tap(login.getWindow().getDecorView(), login.getString(R.string.forget_pass));
		assertEquals(DataLoader.getForgetpwdUrl(), AppDriver.started(login, 10000).getStringExtra("url"));
		AppDriver.tap(login.getWindow().getDecorView(), login.getString(R.string.contact_us));
		assertEquals(Utils.getFromAssets(login, "contact.htm"), AppDriver.started(login, 10000).getStringExtra("textHtml"));

		AppDriver.logIn(login, "alice@example.com", "alice123");
		AppDriver.backToFront(main);

		// After login the drawer is rebuilt: the top row holds the account's user name, the
		// user-only rows appear and the login row is gone.
		assertEquals("alice", menu().get(0));
		assertTrue(menu().contains(main.getString(R.string.deviceset)));
		assertTrue(menu().contains(main.getString(R.string.mymessage)));
		assertTrue(menu().contains(main.getString(R.string.loout_slid)));
		assertFalse(menu().contains(main.getString(R.string.login_slid)));
		// The screen size stored at start still goes into the user-agent.
		assertNotNull(CacheHandler.getInstance().getSaveInfo(main).screenW);
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsServerMessageForWrongPassword() throws Exception {
		start();
		LoginActivity login = loginScreen();
		// A name of only spaces counts as empty, so the value is trimmed before the check; a
		// single-space password likewise gets the password tip.
		submit(login, "  ", "x", R.string.login);
		assertEquals(login.getString(R.string.login_account_tip), dialogText());
		submit(login, "alice@example.com", " ", R.string.login);
		assertEquals(login.getString(R.string.login_pwd_tip), dialogText());

		submit(login, "alice@example.com", "wrong", R.string.login);
		// The server's own error text is shown, the login screen stays open and no token is kept.
		AppDriver.waitFor(() -> "帳號或密碼錯誤".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
		assertFalse(login.isFinishing());
		assertNull(DataLoader.getInstance(login).getToken());

		// A name the request headers cannot carry is not sent, and the screen stays usable.
		submit(login, "愛麗絲", "alice123", R.string.login);
		AppDriver.idle(1000);
		AppDriver.logIn(login, "alice@example.com", "alice123");
	}

	@Test
	public void socialLoginFirstTimeRegistersThenLogsIn() throws Exception {
		// A per-run id from nanoTime makes the platform user new to the server, so the first login
		// has to register.
		String id = "tw" + System.nanoTime() % 1000000;
		System.setProperty("sharesdk.user.Twitter", id);
		try {
			start();
			SocialLoginActivity social = AppDriver.open(AppDriver.drawer(main, R.string.login_slid));
			social.findViewById(R.id.twitter).performClick();
			WebViewActivity reg = AppDriver.open(AppDriver.started(social, 10000));
			String url = shadowOf(reg.mWebView).getLastLoadedUrl();
			// The registration page opens with type=1 and the platform token in its query.
			assertTrue(url, url.startsWith(DataLoader.getRegUrl() + "?type=1&token="));

			// The registration page's form, sent as the web view would; the finished page goes to openItem://login.
			Matcher done = Pattern.compile("location.href=\"(openItem://[^\"]*)\"")
					.matcher(AppDriver.http(url, "email=" + id + "%40example.com&name=" + id + "&password=secret1"));
			assertTrue(done.find());
			// Handing the openItem link to the web view client, as the page's redirect would, must
			// finish both the registration and the social screens.
			shadowOf(reg.mWebView).getWebViewClient().shouldOverrideUrlLoading(reg.mWebView, done.group(1));
			assertTrue(reg.isFinishing() && social.isFinishing());
			AppDriver.backToFront(main);
			assertEquals(id, menu().get(0));

			// Later logins through the platform go straight in.
			AppDriver.drawer(main, R.string.loout_slid);
			// The wait ends when the top row is back to the login title, showing the logout
			// finished.
			AppDriver.waitFor(() -> menu().get(0).equals(main.getString(R.string.login_slid)), 10000);
			final SocialLoginActivity again = AppDriver.open(AppDriver.drawer(main, R.string.login_slid));
			again.findViewById(R.id.twitter).performClick();
			// This time the platform click alone finishes the screen, with no registration page.
			AppDriver.waitFor(() -> again.isFinishing(), 10000);
			AppDriver.backToFront(main);
			assertEquals(id, menu().get(0));
		} finally {
			// Cleared in finally so the platform user id cannot reach later tests.
			System.clearProperty("sharesdk.user.Twitter");
		}
	}

	@Test
	public void logoutRebuildsMenuAndEmptiesShelf() throws Exception {
		start();
		AppDriver.logIn(main, "alice@example.com", "alice123");
		// Page 2 holds the shelf grid; the waits are for the grid to exist and then for at least
		// one book.
		main.selectPage(2);
		AppDriver.waitFor(() -> main.findViewById(R.id.dragGridView) != null, 10000);
		// Captured before logout so the final check reads the same adapter the logout must empty.
		final GridView shelf = (GridView) main.findViewById(R.id.dragGridView);
		AppDriver.waitFor(() -> shelf.getAdapter().getCount() > 0, 10000);

		AppDriver.drawer(main, R.string.loout_slid);
		AppDriver.waitFor(() -> menu().get(0).equals(main.getString(R.string.login_slid)), 10000);
		assertNull(DataLoader.getInstance(main).getToken());
		assertFalse(menu().contains(main.getString(R.string.loout_slid)));
		assertEquals(0, shelf.getAdapter().getCount());
	}

	@Test
	public void drawerPagesChangePasswordAboutAndContact() throws Exception {
		main = AppDriver.startToMain(R.id.btn_en);
		WebViewActivity about = AppDriver.open(AppDriver.drawer(main, R.string.menu_about));
		// The English start picks the _en asset files, which are loaded as data into the web view
		// rather than as a URL.
		assertEquals(Utils.getFromAssets(main, "about_en.htm"), shadowOf(about.mWebView).getLastLoadDataWithBaseURL().data);
		WebViewActivity contact = AppDriver.open(AppDriver.drawer(main, R.string.menu_contact));
		assertEquals(Utils.getFromAssets(main, "contact_en.htm"), shadowOf(contact.mWebView).getLastLoadDataWithBaseURL().data);

		AppDriver.logIn(main, "bob@example.com", "bob123");
		WebViewActivity password = AppDriver.open(AppDriver.drawer(main, R.string.update_pass));
		String url = shadowOf(password.mWebView).getLastLoadedUrl();
		// The change-password page is a server URL carrying the current token.
		assertTrue(url, url.contains("changepwd.do?token=" + DataLoader.getInstance(main).getToken()));
	}

	/** Adds a book to the wish list from its detail page, as the user does. */
	private void wish(String id) throws Exception {
		// Opens the book's detail page each time; the short idle lets the wish be stored before
		// the next step.
		AppDriver.bookDetail(id).findViewById(R.id.bd_btn_wish_list).performClick();
		AppDriver.idle(500);
	}

	private WishListActivity wishList(final int rows) throws Exception {
		final WishListActivity wishes = AppDriver.open(AppDriver.drawer(main, R.string.wish_list));
		// rows + 1 because of the header; wishList(0) expects a list showing the header only.
		AppDriver.waitFor(() -> ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount() == rows + 1, 10000);
		return wishes;
	}

	private static void tick(WishListActivity wishes, int i) {
		// Clicks the choice area of list position i, which ticks that row.
		row((ListView) wishes.findViewById(R.id.wish_list_listview), i).findViewById(R.id.ll_wish_choice).performClick();
	}

	@Test
	public void wishListFromServerTotalsChecksOutAndDeletes() throws Exception {
		start();
		// The wish is made while logged out; after login the server list holds it, so the local
		// wish was sent up with the login.
		wish("105");
		AppDriver.logIn(main, "bob@example.com", "bob123");
		WishListActivity wishes = wishList(1);
		tick(wishes, 1);
		// Only book 105 is ticked, so the total is its price, 60.00.
		assertEquals("合計：HK$60.00", ((TextView) wishes.findViewById(R.id.tv_total_price)).getText().toString());
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		Intent buy = AppDriver.started(wishes, 10000);
		assertTrue(buy.getStringExtra("url"), buy.getStringExtra("url").contains("book/buy.do?id=105&token="));

		// After btn_edit the same bottom button deletes the ticked rows instead of checking them
		// out.
		wishes.findViewById(R.id.btn_edit).performClick();
		tick(wishes, 1);
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		// A count of 1 leaves only the header; reopening with wishList(0) shows the server list is
		// empty too.
		AppDriver.waitFor(() -> ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount() == 1, 10000);
		wishList(0);

		// The logged-out list went to bob alone: alice keeps just her own wish (103).
		AppDriver.drawer(main, R.string.loout_slid);
		AppDriver.waitFor(() -> menu().get(0).equals(main.getString(R.string.login_slid)), 10000);
		AppDriver.logIn(main, "alice@example.com", "alice123");
		AppDriver.loaded();
		wishList(1);

		// With this login removed elsewhere the list fails to load: select all then does nothing.
		AppDriver.endLoginOnServer(main);
		WishListActivity failed = AppDriver.open(AppDriver.drawer(main, R.string.wish_list));
		AppDriver.loaded();
		// With no rows loaded, select all ticks nothing and the count stays at the header alone.
		failed.findViewById(R.id.ll_all_choice).performClick();
		assertEquals(1, ((ListView) failed.findViewById(R.id.wish_list_listview)).getCount());
	}

	@Test
	public void wishListLoggedOutIsLocalAndCheckoutAsksForLogin() throws Exception {
		start();
		wish("103");
		wish("105");
		WishListActivity wishes = wishList(2);
		wishes.findViewById(R.id.ll_all_choice).performClick();
		// Both books ticked give 105.00; with 105 at 60.00, book 103 costs 45.00.
		assertEquals("合計：HK$105.00", ((TextView) wishes.findViewById(R.id.tv_total_price)).getText().toString());
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		// Checkout while logged out opens the social login screen instead of a purchase page.
		assertEquals(SocialLoginActivity.class.getName(), AppDriver.started(wishes, 10000).getComponent().getClassName());

		wishes.findViewById(R.id.btn_edit).performClick();
		tick(wishes, 2);
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		// Deleting position 2, book 105, leaves only 103 in the cached wish array; the list's
		// count of 2 is the header plus that row.
		assertEquals(1, CacheHandler.getInstance().getFavJSArr(main).length());
		assertEquals("103", CacheHandler.getInstance().getFavJSArr(main).optJSONObject(0).optString("id"));
		assertEquals(2, ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount());

		// The list goes up at login; when the server fails to store it (HTTP 500), the device keeps it.
		Object bob = ReflectionHelpers.callInstanceMethod(AppDriver.server(), "findUser", ClassParameter.from(String.class, "bob@example.com"));
		Set<String> favs = ReflectionHelpers.getField(bob, "fav");
		// An unmodifiable set makes the server's store of the uploaded list throw; the field is
		// restored in finally so later tests get a writable set.
		ReflectionHelpers.setField(bob, "fav", Collections.unmodifiableSet(favs));
		try {
			AppDriver.logIn(main, "bob@example.com", "bob123");
			AppDriver.loaded();
		} finally {
			ReflectionHelpers.setField(bob, "fav", favs);
		}
		// The failed upload leaves the cached list at its one entry.
		assertEquals(1, CacheHandler.getInstance().getFavJSArr(main).length());
	}

	@Test
	public void devicesListAndRemoveAnotherDevice() throws Exception {
		String tablet = "Tablet" + System.nanoTime() % 1000000;
		// Logs the same account in over plain HTTP as another device, with the password sent as
		// its MD5 hash and a unique device id, so the list has a device to remove.
		AppDriver.http(DataLoader.serverUrl + "user/login.do", "", "XPS-Username", "bob@example.com", "XPS-Logintype", "0",
				"XPS-Password", MD5.getStringMD5String("bob123"), "XPS-ID", tablet, "User-Agent", tablet + "/1.0");
		start();
		AppDriver.logIn(main, "bob@example.com", "bob123");
		DeviceManagerActivity devices = AppDriver.open(AppDriver.drawer(main, R.string.deviceset));
		final PullToRefreshListView list = (PullToRefreshListView) devices.findViewById(R.id.lv_device_manager);
		AppDriver.waitFor(() -> names(list).contains(tablet), 10000);
		// Every device but this one has a remove button.
		int fixed = 0;
		// Starting at position 1 skips the header row.
		for (int i = 1; i < list.getCount(); i++) {
			fixed += row(list, i).findViewById(R.id.ll_clear_device).getVisibility() == View.INVISIBLE ? 1 : 0;
		}
		assertEquals(1, fixed);
		// names starts at list position 1, so a name at index k sits at position k + 1.
		row(list, 1 + names(list).indexOf(tablet)).findViewById(R.id.ll_clear_device).performClick();
		AppDriver.waitFor(() -> !names(list).contains(tablet), 10000);
		int left = list.getCount();
		// A fresh pull keeps the same count and does not bring the tablet back, showing the server
		// removed it.
		list.startRefresh();
		AppDriver.idle(1000);
		assertFalse(names(list).contains(tablet));
		assertEquals(left, list.getCount());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < list.getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.tv_device_name)).getText().toString());
		}
		return names;
	}

	private int unread() throws Exception {
		// Opening the drawer and idling lets the unread count load before the message row is
		// built.
		main.findViewById(R.id.btn_left).performClick();
		AppDriver.idle(1000);
		TextView badge = (TextView) menuRow(R.string.mymessage).findViewById(R.id.tv_msg);
		// A hidden badge counts as 0 unread.
		return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
	}

	/** With this login removed elsewhere, a pull of the list fails: its header must stop refreshing. */
	private void failedPull(ListView list) throws Exception {
		// This ends the login, so each test calls it only as its last step.
		AppDriver.endLoginOnServer(main);
		((PullToRefreshListView) list).startRefresh();
		AppDriver.loaded();
		// GONE on the header's progress bar shows the refresh ended despite the failed load.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.head_progressBar).getVisibility());
	}

	@Test
	public void messagesPageLoadMoreOpenReadAndSwipeDelete() throws Exception {
		start();
		AppDriver.logIn(main, "alice@example.com", "alice123");
		int unread = unread();
		assertTrue(unread > 0);
		MyMessageActivity messages = AppDriver.open(AppDriver.drawer(main, R.string.mymessage));
		final ListView list = (ListView) messages.findViewById(R.id.lv_message);
		// 12 positions are the header, ten messages and the load-more footer at position 11.
		AppDriver.waitFor(() -> list.getCount() == 12, 10000);
		row(list, 11).performClick(); // the load-more footer
		AppDriver.waitFor(() -> list.getCount() > 12, 10000);

		// Position 4 holds a book message, whose click opens the detail page of book 103.
		list.performItemClick(null, 4, 4);
		Intent book = AppDriver.started(messages, 10000);
		assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("103", book.getStringExtra("id"));
		String text = ((TextView) row(list, 1).findViewById(R.id.tv_msg)).getText().toString();
		// A text message opens a page titled with its own text; afterwards that text turns gray,
		// 0xFF7B7B7B, marking it read.
		list.performItemClick(null, 1, 1);
		Intent page = AppDriver.started(messages, 10000);
		assertEquals(text, page.getStringExtra("title"));
		assertTrue(page.getStringExtra("textHtml").contains("則通知"));
		assertEquals(0xFF7B7B7B, ((TextView) row(list, 1).findViewById(R.id.tv_msg)).getCurrentTextColor());
		AppDriver.backToFront(main);
		// Reading one message lowers the drawer badge by exactly one.
		assertEquals(unread - 1, unread());

		// Swipe the book message left and tap its delete button.
		final int count = list.getCount();
		View row = row(list, 4);
		// The row is built outside the list, so it is measured and laid out at 480 px wide before
		// touch events can open it.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		ZSwipeItem swipe = (ZSwipeItem) row.findViewById(R.id.swipe_item);
		// A press at x 400 dragged left to 200 moves the item 200 px, enough to open it; y stays
		// 10 throughout.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
		}
		assertTrue(swipe.isOpen());
		row.findViewById(R.id.ll).performClick();
		AppDriver.waitFor(() -> list.getCount() == count - 1, 10000);
		// The row now at position 4 is the next message, so the deleted message's text must be
		// gone from it.
		assertFalse(((TextView) row(list, 4).findViewById(R.id.tv_msg)).getText().toString().contains("星圖旅人"));
		failedPull(list);
	}

	@Test
	public void settingsOpenFaqAndItsAnswer() throws Exception {
		start();
		AppDriver.logIn(main, "bob@example.com", "bob123");
		SettingActivity settings = AppDriver.open(AppDriver.drawer(main, R.string.menu_set));
		CheckBox wifi = (CheckBox) settings.findViewById(R.id.wifi_checkBox);
		wifi.performClick();
		// The default given to getBoolean is the opposite of the box, so the check fails unless
		// the click stored the new state.
		assertEquals(wifi.isChecked(), settings.getSharedPreferences("setting_tip", 0).getBoolean("wifi_tip", !wifi.isChecked()));
		settings.findViewById(R.id.btn_faq).performClick();
		FAQActivity faq = AppDriver.open(AppDriver.started(settings, 10000));
		final ListView list = (ListView) faq.findViewById(R.id.lv_faq);
		// The FAQ list counts 4 positions, header included.
		AppDriver.waitFor(() -> list.getCount() == 4, 10000);
		list.performItemClick(null, 1, 1);
		Intent answer = AppDriver.started(faq, 10000);
		assertEquals("如何購買書籍？", answer.getStringExtra("title"));
		assertTrue(answer.getStringExtra("textHtml").contains("在書籍詳情頁按「購買」"));

		// Switching to English stores the language and starts the main screen again.
		settings.findViewById(R.id.cb_language_en).performClick();
		assertEquals(Language.ENGLISH.name(), CacheHandler.getInstance().getLocalLanguage(settings));
		assertEquals(MainActivity.class.getName(), AppDriver.started(settings, 10000).getComponent().getClassName());
		failedPull(list);
	}

	@Test
	public void qrPageReceivesScannedCode() throws Exception {
		start();
		// Logged out, the QR item starts nothing and asks the user to log in.
		assertNull(AppDriver.drawer(main, R.string.menu_qrcode));
		assertEquals(main.getString(R.string.please_login), dialogText());
		AppDriver.logIn(main, "bob@example.com", "bob123");
		QrcodeWebActivity qr = AppDriver.open(AppDriver.drawer(main, R.string.menu_qrcode));
		assertEquals(DataLoader.getQrcodeUrl(qr), shadowOf(qr.mWebView).getLastLoadedUrl());

		qr.findViewById(R.id.btn_scan).performClick();
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		MipcaActivityCapture scanner = AppDriver.open(scan);
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("CCL-105-GIFT");
		// The scanner screen's first form child is a text field; tapping OK returns the typed code
		// as its result, which is then delivered to the QR page.
		AppDriver.tap(form, scanner.getString(android.R.string.ok));
		shadowOf(qr).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("javascript:acceptEbookQcode('CCL\\u002d105\\u002dGIFT')", shadowOf(qr.mWebView).getLastLoadedUrl());
	}
}
