package com.lorrazo.cclebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.utils.JChineseConvertor;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.ZipUtils;
import com.lorrazo.cclebook.view.SlidListViewAdapter;
import com.melbeVik.data.BookSyncManager;
import com.melbeVik.data.SkyDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Server;

/**
 * Test helper: the replacement server, a new app process per test, waiting on the app's background work,
 * following its Intents, and the ways in (start, drawer, login) that several test classes take.
 */
public final class AppDriver {
	private static Server server;
	/** The controllers of the screens started here, to move them through their lifecycle. */
	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

	private AppDriver() {
	}

	/** The replacement server on the port that surefire's http.proxyPort setting names. */
	public static synchronized Server server() throws Exception {
		if (server == null) {
			server = Server.start(Integer.getInteger("http.proxyPort"));
		}
		return server;
	}

	/** A paid book owned by the user and on the user's shelf, as after a purchase: only tests grant one (the seed owns none). */
	public static void own(String login, String id) throws Exception {
		synchronized (server()) {
			server().owned(login).add(id);
			server().shelfOf(login).add(id);
		}
	}

	/**
	 * As a new app process (each test's @Before, and @After for the classes that follow). The last process's
	 * AsyncTask work is let come back first, to the objects that started it: a late callback would otherwise
	 * make the singletons again, for the old app and its login. Then every static the app keeps starts empty
	 * and the record of started screens is cleared.
	 */
	public static void newProcess() throws Exception {
		server();
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 30000);
		ReflectionHelpers.setStaticField(DataLoader.class, "dataloader", null);
		ReflectionHelpers.setStaticField(DataLoader.class, "tipDialog", null);
		ReflectionHelpers.setStaticField(DataLoader.class, "tip_view", null);
		DataLoader.isRefresh = false;
		ReflectionHelpers.setStaticField(CacheHandler.class, "cacheHandler", null);
		ReflectionHelpers.setStaticField(CCLFileTransfer.class, "transfer", null);
		ReflectionHelpers.setStaticField(JChineseConvertor.class, "convertor", null);
		ReflectionHelpers.setStaticField(BookSyncManager.class, "mSyncManager", null);
		SkyDatabase.recycle();
		Config.language = "cn";
		Config.screen_width = 0;
		StringUtil.type = StringUtil.StringType_Complex;
		StringUtil.isChange = false;
		StringUtil.mSimplified = 0;
		ZipUtils.zipPercent = 0;
		controllers.clear();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Runs the main looper until the condition holds (the app's network and AsyncTask work runs on real threads). */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, its clock going on too, letting background work and animations come back. */
	public static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the book file is there and its download (tagged with the book's id) has ended, its finished callback run. */
	public static void downloaded(File file, String id) throws Exception {
		waitFor(() -> file.exists() && !CCLFileTransfer.getInstance().isTaskRunning(id), 10000);
	}

	/** Waits until the app's requests have come back (Robolectric's removeDialog leaves the loading dialog up). */
	public static void loaded() throws Exception {
		waitFor(() -> DataLoader.getInstance(RuntimeEnvironment.getApplication()).getTaskMap().isEmpty(), 10000);
	}

	/**
	 * Answers the system's permission request that the activity made, as a user who grants them all. The request
	 * is taken out of the record of started screens, where Robolectric keeps it beside the ones started for results.
	 */
	public static void grantRequestedPermissions(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).clearNextStartedActivities();
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		shadowOf(activity.getApplication()).grantPermissions(names);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the launcher to the main screen on a first start: permissions granted, the language button picked. */
	public static MainActivity startToMain(int languageButton) throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		grantRequestedPermissions(start);
		Dialog picker = dialog(20000);
		picker.findViewById(languageButton).performClick();
		picker.findViewById(R.id.btn_confirm).performClick();
		return next(start, 10000);
	}

	/** The next Intent the activity starts (the record of started screens is app-wide, newest first). */
	public static Intent started(final Activity from, long millis) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		return started[0];
	}

	/** Starts the screen the Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Waits for the activity to start another one and starts it as the system would. */
	public static <T extends Activity> T next(Activity from, long millis) throws Exception {
		return open(started(from, millis));
	}

	/** The controller of a screen started by open or next. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		return (ActivityController<T>) controllers.get(activity);
	}

	/** The screen goes to the background while another screen is used, and comes back. */
	public static void backToFront(Activity activity) throws Exception {
		controller(activity).pause().stop().restart().resume();
		idle(300);
	}

	/** A tap on the drawer's row with this title; the Intent it started, if any. */
	public static Intent drawer(MainActivity main, int title) {
		ListView list = (ListView) main.findViewById(R.id.sild_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (((SlidListViewAdapter.MenuData) list.getItemAtPosition(i)).titleName.equals(main.getString(title))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no drawer row " + main.getString(title));
	}

	/** The email login screen, through the sign-in screen that the Intent opens. */
	public static LoginActivity loginScreen(Intent signIn) throws Exception {
		SocialLoginActivity social = open(signIn);
		social.findViewById(R.id.social_email_login).performClick();
		return next(social, 5000);
	}

	/** Logs in on the email login screen; returns once it has closed. */
	public static void logIn(final LoginActivity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.user_name_editText1)).setText(name);
		((EditText) login.findViewById(R.id.user_pass_editText2)).setText(password);
		tap(login.getWindow().getDecorView(), login.getString(R.string.login));
		waitFor(() -> login.isFinishing(), 10000);
	}

	/** Logs in on a login screen started by itself, as the last screen of the drawer's way. */
	public static void logIn(String name, String password) throws Exception {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, password);
	}

	/** Logs in by email through the drawer's login row; the main screen is in front again after. */
	public static void logIn(MainActivity main, String name, String password) throws Exception {
		logIn(loginScreen(drawer(main, R.string.login_slid)), name, password);
		backToFront(main);
	}

	/** Ends this device's login on the server, as a log-out elsewhere would; the app still holds its token. */
	public static void endLoginOnServer(Context context) throws Exception {
		http(DataLoader.serverUrl + "user/logout.do", "", "XPS-UserToken", DataLoader.getInstance(context).getToken());
	}

	/** A book's store page opened by its id, as the store's rows open it, once the server's details are shown. */
	public static BookDetailActivity bookDetail(String id) throws Exception {
		final BookDetailActivity detail = open(new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
				.putExtra("id", id).putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.page_title_5)));
		waitFor(() -> detail.findViewById(R.id.bd_book_name) != null, 10000);
		return detail;
	}

	/** A request from outside the app (a web page's form, another device), through the same proxy setting. */
	public static String http(String url, String form, String... headers) throws Exception {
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

	/** The dialog shown last, once one is showing. */
	public static Dialog dialog(long millis) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), millis);
		return ShadowDialog.getLatestDialog();
	}

	/** The visible view showing exactly this text, in tree order, or null. */
	public static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View hit = find(((ViewGroup) view).getChildAt(i), text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	/** Taps the visible view showing exactly this text: the click goes to it or its nearest clickable parent. */
	public static void tap(View root, String text) {
		View hit = find(root, text);
		if (hit == null) {
			throw new AssertionError("no view shows " + text + " in " + texts(root));
		}
		while (!hit.isClickable() && hit.getParent() instanceof View) {
			hit = (View) hit.getParent();
		}
		hit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees in the view tree. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Lays the view out at its window's size and saves what it draws as a PNG. */
	public static File screenshot(View root, File file) throws Exception {
		int w = root.getResources().getDisplayMetrics().widthPixels;
		int h = root.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
