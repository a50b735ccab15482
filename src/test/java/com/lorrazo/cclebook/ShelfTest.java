package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.BookShelfCache;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.TabBarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/** Shelf jobs, each from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	private MainActivity main;
	private GridView grid;

	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	/** The device is on Wi-Fi. */
	@Before
	public void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** From the launcher to the main screen, logged in as alice through the drawer. */
	private void start() throws Exception {
		main = AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.logIn(main, "alice@example.com", "alice123");
	}

	/** The app's process ended and started again from the launcher (the language is kept, so no picker). */
	private void restart() throws Exception {
		AppDriver.controller(main).pause().stop().destroy();
		AppDriver.newProcess();
		main = AppDriver.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 10000);
	}

	/** The shelf tab, once the server's list is in. */
	private void shelfTab() throws Exception {
		((TabBarView) main.findViewById(R.id.tabBarView)).clickItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		grid = (GridView) main.findViewById(R.id.dragGridView);
		AppDriver.waitFor(() -> !DataLoader.getInstance(main).getTaskMap().containsKey(TaskType.TaskType_Shelf) && grid.getChildCount() > 0, 10000);
	}

	/** The shelf cell showing this title. */
	private View cell(String title) throws Exception {
		AppDriver.idle(100);
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView tv = (TextView) grid.getChildAt(i).findViewById(R.id.textView_title);
			if (tv != null && tv.getText().toString().equals(title)) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	private File bookFile(String name) {
		return new File(CacheHandler.getInstance().getBookDir(main, null), name);
	}

	/** A finger on the view, held for a long press, moved to (x, y) of the grid and let go. */
	static void drag(View grid, View from, float x, float y) {
		float fx = from.getLeft() + from.getWidth() / 2f, fy = from.getTop() + from.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shelfDownloadsOpensUpdatesAndDeletesAnOwnedBook() throws Exception {
		AppDriver.own("alice", "102");
		start();
		shelfTab();
		final String title = "海上燈塔";
		// Not downloaded yet: a tap downloads it, with the progress shown in its cell; a second tap cancels.
		View c = cell(title);
		synchronized (AppDriver.server()) {
			// The server holds the file back until the cell shows the running download.
			c.performClick();
			assertTrue(cell(title).findViewById(R.id.progress).isShown());
			cell(title).performClick();
			AsyncTask<?, ?, ?> download = ReflectionHelpers.<Map<String, AsyncTask<?, ?, ?>>>getField(CCLFileTransfer.getInstance(), "mTaskMap").get("102");
			((AlertDialog) AppDriver.dialog(5000)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The cancelled download has ended before the server answers it, so it writes nothing.
			AppDriver.waitFor(() -> !CCLFileTransfer.getInstance().isTaskRunning("102") && download.getStatus() == AsyncTask.Status.FINISHED, 5000);
		}
		assertFalse(bookFile("102.epub").exists());
		synchronized (AppDriver.server()) {
			cell(title).performClick();
			// A layout with no data change: the grid's measure pass binds the first cell into a view it never shows.
			grid.requestLayout();
			AppDriver.idle(100);
		}
		AppDriver.downloaded(bookFile("102.epub"), "102");
		assertEquals(100, ((ProgressBar) cell(title).findViewById(R.id.progress)).getProgress());
		assertFalse(cell(title).findViewById(R.id.column_view).isShown());

		// Downloaded: a tap unzips it and opens the reader.
		cell(title).performClick();
		Intent reader = nextReader();
		assertEquals(102, reader.getIntExtra("id", 0));
		assertEquals(bookFile("102.epub").getPath(), reader.getStringExtra("bookPath"));
		String old = version();

		// A newer version on the server: after a refresh, a tap offers the update and downloads it.
		AppDriver.server().publishUpdate("102");
		String newer = String.format(java.util.Locale.US, "%.1f", Double.parseDouble(old) + 0.1);
		((com.lorrazo.cclebook.view.DragGridViewSelf) grid).startRefresh();
		AppDriver.waitFor(() -> !DataLoader.getInstance(main).getTaskMap().containsKey(TaskType.TaskType_Shelf), 10000);
		cell(title).performClick();
		AlertDialog update = (AlertDialog) AppDriver.dialog(5000);
		assertEquals(main.getString(R.string.update_download), shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> !CCLFileTransfer.getInstance().isTaskRunning("102"), 10000);
		cell(title).performClick();
		nextReader();
		assertEquals(newer, version());

		// Edit mode (a long press), then the cell's delete button removes the book's files.
		drag(grid, cell(title), cell(title).getLeft() + 5, cell(title).getTop() + 5);
		assertTrue(main.findViewById(R.id.btn_finish).isShown());
		cell(title).findViewById(R.id.delete_view).performClick();
		AppDriver.waitFor(() -> !bookFile("102.epub").exists() && !bookFile("102").exists(), 5000);
		assertTrue(cell(title).findViewById(R.id.column_view).isShown());

		// After a restart the shelf shows its cached copy before the server has answered (the main screen's
		// own requests come back first: the app runs its requests one at a time).
		restart();
		AppDriver.loaded();
		synchronized (AppDriver.server()) {
			((TabBarView) main.findViewById(R.id.tabBarView)).clickItem(2);
			AppDriver.idle(300);
			grid = (GridView) main.findViewById(R.id.dragGridView);
			assertNotNull(cell(title));
		}
	}

	@Test
	public void aDamagedBookFileIsNotOpened() throws Exception {
		start();
		shelfTab();
		cell("山城晨讀").performClick();
		AppDriver.downloaded(bookFile("101.epub"), "101");
		FileOutputStream damage = new FileOutputStream(bookFile("101.epub"));
		damage.write("not a zip".getBytes());
		damage.close();
		shadowOf(main).clearNextStartedActivities();
		cell("山城晨讀").performClick();
		AppDriver.waitFor(() -> main.getString(R.string.message_unzip_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(bookFile("101").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void deletingATrialBookAlsoTakesItOffTheServersShelf() throws Exception {
		main = AppDriver.startToMain(R.id.btn_traditional);
		// Logged out, a try-read on the book's page downloads it onto this device's shelf.
		BookDetailActivity detail = AppDriver.bookDetail("103");
		assertTrue(detail.findViewById(R.id.bd_btn_try_read).isShown());
		detail.findViewById(R.id.bd_btn_try_read).performClick();
		AppDriver.downloaded(bookFile("103.epub"), "103");
		detail.finish();
		shelfTab();
		String title = "星圖旅人";
		assertTrue(cell(title).findViewById(R.id.view_tryread).isShown());

		drag(grid, cell(title), cell(title).getLeft() + 5, cell(title).getTop() + 5);
		cell(title).findViewById(R.id.delete_view).performClick();
		AppDriver.waitFor(() -> !bookFile("103.epub").exists(), 10000);
		assertNull(cell(title));
		((com.lorrazo.cclebook.view.DragGridViewSelf) grid).startRefresh();
		AppDriver.waitFor(() -> !DataLoader.getInstance(main).getTaskMap().containsKey(TaskType.TaskType_Shelf), 10000);
		assertNull(cell(title));
	}

	@Test
	public void foldersAreMadeRenamedAndEmptiedByDragAndKeptOverARestart() throws Exception {
		start();
		shelfTab();
		// A book dropped on a book makes a folder of both.
		drag(grid, grid.getChildAt(0), grid.getChildAt(1).getLeft() + 10, grid.getChildAt(1).getTop() + 10);
		AppDriver.idle(200);
		assertEquals(main.getString(R.string.no_name_folter), title(0));

		// Opened, renamed, and a book dragged out of it.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppDriver.idle(200);
		main.findViewById(R.id.group_folder_name).performClick();
		AlertDialog rename = (AlertDialog) AppDriver.dialog(5000);
		((EditText) shadowOf(rename).getView()).setText("旅行");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GridView folder = (GridView) main.findViewById(R.id.bottom_dragGridView);
		AppDriver.idle(200);
		assertEquals(2, folder.getChildCount());
		String out = ((TextView) folder.getChildAt(1).findViewById(R.id.textView_title)).getText().toString();
		drag(folder, folder.getChildAt(1), 10, folder.getHeight() + 50);
		AppDriver.idle(200);
		assertEquals(1, folder.getChildCount());
		main.findViewById(R.id.folder_layout).performClick();

		// The arrangement is kept over a restart.
		restart();
		shelfTab();
		int last = grid.getChildCount() - 1;
		assertEquals("旅行", title(0));
		assertEquals(out, title(last));

		// A book dropped on the folder goes into it.
		drag(grid, grid.getChildAt(last), grid.getChildAt(0).getLeft() + 10, grid.getChildAt(0).getTop() + 10);
		assertNull(cell(out));
		assertTrue(grid.getChildAt(0).findViewById(R.id.image2).isShown());
	}

	@Test
	public void aBookInAFolderShowsItsDownloadProgressToTheEnd() throws Exception {
		AppDriver.own("alice", "102");
		start();
		shelfTab();
		// Another book dropped on 102 makes a folder with 102 first.
		View c = cell("海上燈塔");
		drag(grid, grid.getChildAt(grid.getChildAt(0) == c ? 1 : 0), c.getLeft() + 10, c.getTop() + 10);
		AppDriver.idle(200);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (title(i).equals(main.getString(R.string.no_name_folter))) {
				grid.performItemClick(grid.getChildAt(i), i, 0);
			}
		}
		AppDriver.idle(200);
		GridView folder = (GridView) main.findViewById(R.id.bottom_dragGridView);
		synchronized (AppDriver.server()) {
			folder.getChildAt(0).performClick();
			// A layout with no data change: the folder grid's measure pass binds its first cell into a view it never shows.
			folder.requestLayout();
			AppDriver.idle(100);
		}
		AppDriver.downloaded(bookFile("102.epub"), "102");
		assertEquals(100, ((ProgressBar) folder.getChildAt(0).findViewById(R.id.progress)).getProgress());
	}

	@Test
	public void shelfSyncBacksUpRestoresOntoAClearedShelfAndAsksWhenBothChanged() throws Exception {
		start();
		shelfTab();
		sync(); // in step with the cloud, whatever an earlier session left there
		String folder = main.getString(R.string.no_name_folter);

		// A local change is backed up.
		drag(grid, grid.getChildAt(0), grid.getChildAt(1).getLeft() + 10, grid.getChildAt(1).getTop() + 10);
		assertTrue(shelfCache().isNSChage());
		sync();
		String backedUp = shelfCache().getModifyTime();
		assertFalse(shelfCache().isNSChage());
		assertFalse(backedUp.isEmpty());

		// A cleared shelf (the app's files gone, as on a new device) gets the folder back from the cloud.
		clearedShelf();
		assertFalse(folder.equals(title(0)));
		sync();
		assertEquals(folder, title(0));
		assertEquals(backedUp, shelfCache().getModifyTime());

		// Changed here and in the cloud: the user is asked, and keeping this shelf backs it up.
		clearedShelf();
		drag(grid, grid.getChildAt(0), grid.getChildAt(1).getLeft() + 10, grid.getChildAt(1).getTop() + 10);
		AppDriver.drawer(main, R.string.menu_bookself);
		AppDriver.loaded(); // the sync's progress dialog stays the latest until the server's answer is in
		AlertDialog ask = (AlertDialog) AppDriver.dialog(10000);
		assertEquals(main.getString(R.string.message_shelf_cloud_new), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		synced();
		assertFalse(shelfCache().isNSChage());
		assertFalse(backedUp.equals(shelfCache().getModifyTime()));

		// alice's unsynced change is hers: after a logout, bob's sync works on his own shelf and asks nothing.
		shelfCache().saveNSChage();
		AppDriver.drawer(main, R.string.loout_slid);
		AppDriver.loaded();
		AppDriver.logIn(main, "bob@example.com", "bob123");
		sync();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // the sync's own, no question after it
	}

	/** The drawer's shelf row, until its sync (and a reload after a restore) has finished. */
	private void sync() throws Exception {
		AppDriver.drawer(main, R.string.menu_bookself);
		synced();
	}

	/** Robolectric's removeDialog only forgets the dialog, so the end shows as its id being gone. */
	private void synced() throws Exception {
		AppDriver.waitFor(() -> shadowOf(main).getDialogById(1002) == null
				&& !DataLoader.getInstance(main).getTaskMap().containsKey(TaskType.TaskType_Shelf), 10000);
		AppDriver.idle(200);
	}

	private BookShelfCache shelfCache() {
		return new BookShelfCache(CacheHandler.getInstance().getBSPath(main), DataLoader.getInstance(main).getUsername());
	}

	/** The app restarted without this user's shelf files. */
	private void clearedShelf() throws Exception {
		CacheHandler.getInstance().deleteDir(CacheHandler.getInstance().getBSPath(main));
		restart();
		shelfTab();
	}

	@Test
	public void dictionaryListShowsTheServersDictionariesKeepsTheDraggedOrderAndBuys() throws Exception {
		start();
		DictionaryListActivity list = dictionaries();
		assertEquals("簡明英漢詞典", row(list, 0));
		assertEquals("英語學習詞典", row(list, 1));

		// In edit mode the second one is dragged by its handle above the first.
		list.onEditClick(null);
		AppDriver.idle(200);
		ListView lv = list.getListView();
		View handle = lv.getChildAt(lv.getHeaderViewsCount() + 1).findViewById(R.id.drag_handle);
		int[] at = new int[2], of = new int[2];
		handle.getLocationInWindow(at);
		lv.getLocationInWindow(of);
		float x = at[0] - of[0] + handle.getWidth() / 2f, y = at[1] - of[1] + handle.getHeight() / 2f;
		float to = lv.getChildAt(lv.getHeaderViewsCount()).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
		AppDriver.idle(200);
		assertEquals("英語學習詞典", row(list, 0));
		list.onEditClick(null);
		list.finish();

		// Opened again, the list keeps that order; only the paid one offers Buy.
		list = dictionaries();
		assertEquals("英語學習詞典", row(list, 0));
		assertEquals("簡明英漢詞典", row(list, 1));
		View[] buy = {rowView(list, 0).findViewById(R.id.btn_buy), rowView(list, 1).findViewById(R.id.btn_buy)};
		assertFalse(buy[1].isShown());
		buy[0].performClick();
		WebViewActivity page = AppDriver.next(list, 10000);
		assertTrue(page.getIntent().getStringExtra("url").contains("buy.do?id=202"));

		// With this login removed elsewhere the buy check fails: its progress dialog closes.
		page.finish();
		AppDriver.endLoginOnServer(list);
		buy[0].performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		AppDriver.loaded();
		assertFalse(progress.isShowing());
	}

	private DictionaryListActivity dictionaries() throws Exception {
		final DictionaryListActivity list = AppDriver.open(AppDriver.drawer(main, R.string.menu_dictionary));
		AppDriver.waitFor(() -> list.getListView().getChildCount() > list.getListView().getHeaderViewsCount() + 1, 10000);
		return list;
	}

	private static View rowView(DictionaryListActivity list, int position) {
		return list.getListView().getChildAt(list.getListView().getHeaderViewsCount() + position);
	}

	private static String row(DictionaryListActivity list, int position) {
		return ((TextView) rowView(list, position).findViewById(R.id.text)).getText().toString();
	}

	/** The title under the shelf cell at this position (a folder's name for a folder). */
	private String title(int position) {
		View cell = grid.getChildAt(position);
		TextView tv = (TextView) cell.findViewById(R.id.textView_title);
		return (tv != null ? tv : (TextView) cell.findViewById(R.id.group_name)).getText().toString();
	}

	private Intent nextReader() throws Exception {
		final Intent[] found = new Intent[1];
		AppDriver.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(main).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals("com.melbeVik.BookViewActivity")) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	private String version() throws Exception {
		return new JSONObject(Utils.readJsonFile(bookFile("102").getPath(), "version.json")).optString("version");
	}
}
