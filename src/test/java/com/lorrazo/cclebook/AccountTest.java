package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.lorrazo.cclebook.data.Config;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Account and drawer jobs, each from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	/** A new app process: the app's process-wide singletons start empty, as after a launch. */
	@Before
	public void newProcess() throws Exception {
		endProcess();
		Config.language = "cn";
		DataLoader.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Leaves no login in the singletons for the test classes that follow. */
	@After
	public void endProcess() throws Exception {
		for (String[] f : new String[][] {{"data.DataLoader", "dataloader"}, {"data.CacheHandler", "cacheHandler"}}) {
			Field field = Class.forName("com.lorrazo.cclebook." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** From the launcher to the main screen, picking traditional Chinese. */
	private void start() throws Exception {
		start(R.id.btn_traditional);
	}

	private void start(int language) throws Exception {
		AppDriver.server();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AppDriver.grantRequestedPermissions(start);
		Dialog picker = AppDriver.dialog(20000);
		picker.findViewById(language).performClick();
		picker.findViewById(R.id.btn_confirm).performClick();
		mainController = Robolectric.buildActivity(MainActivity.class, started(start)).setup();
		main = mainController.get();
		// The answered permission request is still listed among the started activities.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
	}

	private static Intent started(final Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		AppDriver.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
		return intent[0];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The main screen goes to the background while another screen is used, and comes back. */
	private void backToMain() throws Exception {
		mainController.pause().stop().restart().resume();
		AppDriver.idle(300);
	}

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
		return list.getAdapter().getView(menu().indexOf(main.getString(title)), null, list);
	}

	/** Taps a drawer row; returns the Intent it started, if any. */
	private Intent drawer(int title) {
		ListView list = (ListView) main.findViewById(R.id.sild_listview);
		int i = menu().indexOf(main.getString(title));
		assertTrue(main.getString(title), i >= 0);
		list.performItemClick(null, i, i);
		return shadowOf(main).getNextStartedActivity();
	}

	private static void click(View root, String text) {
		for (View v : views(root)) {
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static List<View> views(View v) {
		List<View> out = new ArrayList<View>();
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** Drawer login row, then email login. */
	private LoginActivity loginScreen() throws Exception {
		SocialLoginActivity social = open(drawer(R.string.login_slid));
		social.findViewById(R.id.social_email_login).performClick();
		return open(started(social));
	}

	private static void submit(LoginActivity login, String name, String password, int button) {
		((EditText) login.findViewById(R.id.user_name_editText1)).setText(name);
		((EditText) login.findViewById(R.id.user_pass_editText2)).setText(password);
		click(login.getWindow().getDecorView(), login.getString(button));
	}

	private void logIn(String name, String password) throws Exception {
		final LoginActivity login = loginScreen();
		submit(login, name, password, R.string.login);
		AppDriver.waitFor(() -> login.isFinishing(), 10000);
		backToMain();
	}

	/** A request from outside the app (a web page's form, another device), through the same proxy setting. */
	private static String http(String url, String form, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The view of list position i (position 0 is the pull-to-refresh header). */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String dialogText() throws Exception {
		AppDriver.dialog(10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emailLoginFillsDrawerWithUserRows() throws Exception {
		start();
		assertEquals(main.getString(R.string.login_slid), menu().get(0));
		LoginActivity login = loginScreen();
		submit(login, "carol@example.com", "carol99", R.string.register);
		assertTrue(http(started(login).getStringExtra("url"), null).contains("value=\"carol@example.com\""));
		click(login.getWindow().getDecorView(), login.getString(R.string.forget_pass));
		assertEquals(DataLoader.getForgetpwdUrl(), started(login).getStringExtra("url"));
		click(login.getWindow().getDecorView(), login.getString(R.string.contact_us));
		assertEquals(Utils.getFromAssets(login, "contact.htm"), started(login).getStringExtra("textHtml"));

		submit(login, "alice@example.com", "alice123", R.string.login);
		AppDriver.waitFor(() -> login.isFinishing(), 10000);
		backToMain();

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
		submit(login, "  ", "x", R.string.login);
		assertEquals(login.getString(R.string.login_account_tip), dialogText());
		submit(login, "alice@example.com", " ", R.string.login);
		assertEquals(login.getString(R.string.login_pwd_tip), dialogText());

		submit(login, "alice@example.com", "wrong", R.string.login);
		AppDriver.waitFor(() -> "帳號或密碼錯誤".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
		assertFalse(login.isFinishing());
		assertNull(DataLoader.getInstance(login).getToken());

		// A name the request headers cannot carry is not sent, and the screen stays usable.
		submit(login, "愛麗絲", "alice123", R.string.login);
		AppDriver.idle(1000);
		submit(login, "alice@example.com", "alice123", R.string.login);
		AppDriver.waitFor(() -> login.isFinishing(), 10000);
	}

	@Test
	public void socialLoginFirstTimeRegistersThenLogsIn() throws Exception {
		String id = "tw" + System.nanoTime() % 1000000;
		System.setProperty("sharesdk.user.Twitter", id);
		start();
		SocialLoginActivity social = open(drawer(R.string.login_slid));
		social.findViewById(R.id.twitter).performClick();
		WebViewActivity reg = open(started(social));
		String url = shadowOf(reg.mWebView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(DataLoader.getRegUrl() + "?type=1&token="));

		// The registration page's form, sent as the web view would; the finished page goes to openItem://login.
		Matcher done = Pattern.compile("location.href=\"(openItem://[^\"]*)\"")
				.matcher(http(url, "email=" + id + "%40example.com&name=" + id + "&password=secret1"));
		assertTrue(done.find());
		shadowOf(reg.mWebView).getWebViewClient().shouldOverrideUrlLoading(reg.mWebView, done.group(1));
		assertTrue(reg.isFinishing() && social.isFinishing());
		backToMain();
		assertEquals(id, menu().get(0));

		// Later logins through the platform go straight in.
		drawer(R.string.loout_slid);
		AppDriver.waitFor(() -> menu().get(0).equals(main.getString(R.string.login_slid)), 10000);
		final SocialLoginActivity again = open(drawer(R.string.login_slid));
		again.findViewById(R.id.twitter).performClick();
		AppDriver.waitFor(() -> again.isFinishing(), 10000);
		backToMain();
		assertEquals(id, menu().get(0));
		System.clearProperty("sharesdk.user.Twitter");
	}

	@Test
	public void logoutRebuildsMenuAndEmptiesShelf() throws Exception {
		start();
		logIn("alice@example.com", "alice123");
		main.selectPage(2);
		AppDriver.waitFor(() -> main.findViewById(R.id.dragGridView) != null, 10000);
		final GridView shelf = (GridView) main.findViewById(R.id.dragGridView);
		AppDriver.waitFor(() -> shelf.getAdapter().getCount() > 0, 10000);

		drawer(R.string.loout_slid);
		AppDriver.waitFor(() -> menu().get(0).equals(main.getString(R.string.login_slid)), 10000);
		assertNull(DataLoader.getInstance(main).getToken());
		assertFalse(menu().contains(main.getString(R.string.loout_slid)));
		assertEquals(0, shelf.getAdapter().getCount());
	}

	@Test
	public void drawerPagesChangePasswordAboutAndContact() throws Exception {
		start(R.id.btn_en);
		WebViewActivity about = open(drawer(R.string.menu_about));
		assertEquals(Utils.getFromAssets(main, "about_en.htm"), shadowOf(about.mWebView).getLastLoadDataWithBaseURL().data);
		WebViewActivity contact = open(drawer(R.string.menu_contact));
		assertEquals(Utils.getFromAssets(main, "contact_en.htm"), shadowOf(contact.mWebView).getLastLoadDataWithBaseURL().data);

		logIn("bob@example.com", "bob123");
		WebViewActivity password = open(drawer(R.string.update_pass));
		String url = shadowOf(password.mWebView).getLastLoadedUrl();
		assertTrue(url, url.contains("changepwd.do?token=" + DataLoader.getInstance(main).getToken()));
		assertTrue(http(url, null).contains("name=\"old\""));
	}

	/** Adds a book to the wish list from its detail page, as the user does. */
	private void wish(String id) throws Exception {
		final BookDetailActivity detail = open(new Intent(main, BookDetailActivity.class).putExtra("id", id).putExtra("title", ""));
		AppDriver.waitFor(() -> detail.findViewById(R.id.bd_btn_wish_list) != null, 10000);
		detail.findViewById(R.id.bd_btn_wish_list).performClick();
		AppDriver.idle(500);
	}

	private WishListActivity wishList(final int rows) throws Exception {
		final WishListActivity wishes = open(drawer(R.string.wish_list));
		AppDriver.waitFor(() -> ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount() == rows + 1, 10000);
		return wishes;
	}

	private static void tick(WishListActivity wishes, int i) {
		row((ListView) wishes.findViewById(R.id.wish_list_listview), i).findViewById(R.id.ll_wish_choice).performClick();
	}

	@Test
	public void wishListFromServerTotalsChecksOutAndDeletes() throws Exception {
		start();
		wish("103");
		logIn("bob@example.com", "bob123");
		WishListActivity wishes = wishList(1);
		tick(wishes, 1);
		assertEquals("合計：HK$45.00", ((TextView) wishes.findViewById(R.id.tv_total_price)).getText().toString());
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		Intent buy = started(wishes);
		assertTrue(buy.getStringExtra("url"), buy.getStringExtra("url").contains("book/buy.do?id=103&token="));

		wishes.findViewById(R.id.btn_edit).performClick();
		tick(wishes, 1);
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		AppDriver.waitFor(() -> ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount() == 1, 10000);
		wishList(0);
	}

	@Test
	public void wishListLoggedOutIsLocalAndCheckoutAsksForLogin() throws Exception {
		start();
		wish("103");
		wish("105");
		WishListActivity wishes = wishList(2);
		wishes.findViewById(R.id.ll_all_choice).performClick();
		assertEquals("合計：HK$105.00", ((TextView) wishes.findViewById(R.id.tv_total_price)).getText().toString());
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		assertEquals(SocialLoginActivity.class.getName(), started(wishes).getComponent().getClassName());

		wishes.findViewById(R.id.btn_edit).performClick();
		tick(wishes, 2);
		wishes.findViewById(R.id.tv_cal_or_del).performClick();
		assertEquals(1, CacheHandler.getInstance().getFavJSArr(main).length());
		assertEquals("103", CacheHandler.getInstance().getFavJSArr(main).optJSONObject(0).optString("id"));
		assertEquals(2, ((ListView) wishes.findViewById(R.id.wish_list_listview)).getCount());
	}

	@Test
	public void devicesListAndRemoveAnotherDevice() throws Exception {
		String tablet = "Tablet" + System.nanoTime() % 1000000;
		AppDriver.server();
		http(DataLoader.serverUrl + "user/login.do", "", "XPS-Username", "bob@example.com", "XPS-Logintype", "0",
				"XPS-Password", MD5.getStringMD5String("bob123"), "XPS-ID", tablet, "User-Agent", tablet + "/1.0");
		start();
		logIn("bob@example.com", "bob123");
		DeviceManagerActivity devices = open(drawer(R.string.deviceset));
		final PullToRefreshListView list = (PullToRefreshListView) devices.findViewById(R.id.lv_device_manager);
		AppDriver.waitFor(() -> names(list).contains(tablet), 10000);
		// Every device but this one has a remove button.
		int fixed = 0;
		for (int i = 1; i < list.getCount(); i++) {
			fixed += row(list, i).findViewById(R.id.ll_clear_device).getVisibility() == View.INVISIBLE ? 1 : 0;
		}
		assertEquals(1, fixed);
		row(list, 1 + names(list).indexOf(tablet)).findViewById(R.id.ll_clear_device).performClick();
		AppDriver.waitFor(() -> !names(list).contains(tablet), 10000);
		int left = list.getCount();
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
		main.findViewById(R.id.btn_left).performClick();
		AppDriver.idle(1000);
		TextView badge = (TextView) menuRow(R.string.mymessage).findViewById(R.id.tv_msg);
		return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
	}

	@Test
	public void messagesPageLoadMoreOpenReadAndSwipeDelete() throws Exception {
		start();
		logIn("alice@example.com", "alice123");
		int unread = unread();
		assertTrue(unread > 0);
		MyMessageActivity messages = open(drawer(R.string.mymessage));
		final ListView list = (ListView) messages.findViewById(R.id.lv_message);
		AppDriver.waitFor(() -> list.getCount() == 12, 10000);
		row(list, 11).performClick(); // the load-more footer
		AppDriver.waitFor(() -> list.getCount() > 12, 10000);

		list.performItemClick(null, 4, 4);
		Intent book = started(messages);
		assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("103", book.getStringExtra("id"));
		String text = ((TextView) row(list, 1).findViewById(R.id.tv_msg)).getText().toString();
		list.performItemClick(null, 1, 1);
		Intent page = started(messages);
		assertEquals(text, page.getStringExtra("title"));
		assertTrue(page.getStringExtra("textHtml").contains("則通知"));
		assertEquals(0xFF7B7B7B, ((TextView) row(list, 1).findViewById(R.id.tv_msg)).getCurrentTextColor());
		backToMain();
		assertEquals(unread - 1, unread());

		// Swipe the book message left and tap its delete button.
		final int count = list.getCount();
		View row = row(list, 4);
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		ZSwipeItem swipe = (ZSwipeItem) row.findViewById(R.id.swipe_item);
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
		}
		assertTrue(swipe.isOpen());
		row.findViewById(R.id.ll).performClick();
		AppDriver.waitFor(() -> list.getCount() == count - 1, 10000);
		assertFalse(((TextView) row(list, 4).findViewById(R.id.tv_msg)).getText().toString().contains("星圖旅人"));
	}

	@Test
	public void settingsOpenFaqAndItsAnswer() throws Exception {
		start();
		SettingActivity settings = open(drawer(R.string.menu_set));
		CheckBox wifi = (CheckBox) settings.findViewById(R.id.wifi_checkBox);
		wifi.performClick();
		assertEquals(wifi.isChecked(), settings.getSharedPreferences("setting_tip", 0).getBoolean("wifi_tip", !wifi.isChecked()));
		settings.findViewById(R.id.btn_faq).performClick();
		FAQActivity faq = open(started(settings));
		final ListView list = (ListView) faq.findViewById(R.id.lv_faq);
		AppDriver.waitFor(() -> list.getCount() == 4, 10000);
		list.performItemClick(null, 1, 1);
		Intent answer = started(faq);
		assertEquals("如何購買書籍？", answer.getStringExtra("title"));
		assertTrue(answer.getStringExtra("textHtml").contains("在書籍詳情頁按「購買」"));

		settings.findViewById(R.id.cb_language_en).performClick();
		assertEquals(Language.ENGLISH.name(), CacheHandler.getInstance().getLocalLanguage(settings));
		assertEquals(MainActivity.class.getName(), started(settings).getComponent().getClassName());
	}

	@Test
	public void qrPageReceivesScannedCode() throws Exception {
		start();
		assertNull(drawer(R.string.menu_qrcode));
		assertEquals(main.getString(R.string.please_login), dialogText());
		logIn("bob@example.com", "bob123");
		QrcodeWebActivity qr = open(drawer(R.string.menu_qrcode));
		assertEquals(DataLoader.getQrcodeUrl(qr), shadowOf(qr.mWebView).getLastLoadedUrl());

		qr.findViewById(R.id.btn_scan).performClick();
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		MipcaActivityCapture scanner = open(scan);
		for (View v : views(scanner.getWindow().getDecorView())) {
			if (v instanceof EditText) {
				((EditText) v).setText("CCL-105-GIFT");
			}
		}
		click(scanner.getWindow().getDecorView(), scanner.getString(android.R.string.ok));
		shadowOf(qr).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("javascript:acceptEbookQcode('CCL\\u002d105\\u002dGIFT')", shadowOf(qr.mWebView).getLastLoadedUrl());
	}
}
