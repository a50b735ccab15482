/*
 * Robolectric tests walk through the store with AppDriver and its test server: the recommend tab's
 * banners and rows, the category grid, book detail, video playback, search with sorting, keywords
 * and history, and buying with login. Small helpers find views by their text, wait with a timeout
 * for a text or for a search list's exact rows, replay a pull-to-refresh drag, and read list rows
 * through the adapter, so rows that are off screen count as well. Each test starts and ends with a
 * new process, and the one test that empties the server's banners restores them in a finally
 * block.
 */
package com.lorrazo.cclebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.view.HorizontalListView;
import com.melbeVik.BookViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The store: recommendations, categories, book grid, book detail, video books, search and buying. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Runs before and after every test so that no test inherits another's process state.
	 */
	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	/**
	 * The decor view is the window's top view, so text searches cover the title bar as well as the
	 * content.
	 */
	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Waits up to 10000 ms for the exact text among the tree's texts; on timeout it rethrows with
	 * the texts that were shown, so the failure says what the screen held.
	 */
	private static void waitForText(final View root, final String text) throws Exception {
		try {
			AppDriver.waitFor(() -> AppDriver.texts(root).contains(text), 10000);
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in " + AppDriver.texts(root));
		}
	}

	/** Logs in by email on the sign-in screen that the activity has just opened. */
	private static void login(Activity from, String name, String password) throws Exception {
		// started must yield, within 5000 ms, the intent that opens the login screen.
		AppDriver.logIn(AppDriver.loginScreen(AppDriver.started(from, 5000)), name, password);
	}

	/** Drags the list down from its top and lets go, as a pull to refresh. */
	private static void pull(ListView list) {
		// All events share the time t. Moves go y = 10, 110, ..., 910 (ten of them, since 1010
		// passes 1000), then the finger lifts at 1000, 990 px below where it went down.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 1000; y += 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	/**
	 * Climbs two parents from the title's view to the view holding the whole row, so the row's
	 * "all" button and book strip can be found inside it, and the row can be passed back as a
	 * recycled view.
	 */
	private static View row(Activity a, String title) {
		return (View) AppDriver.find(root(a), title).getParent().getParent();
	}

	/** The search screen's rows top down (as scrolling through them shows): book names or history terms. */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// Each row is built fresh with a null convertView, so every item counts, not just the
		// visible ones; with no adapter the list is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.book_name_title);
			// Book rows have book_name_title; other rows fall back to the history text view.
			out.add((name != null ? name : (TextView) row.findViewById(R.id.search_hostory_textView1)).getText().toString());
		}
		return out;
	}

	private static void waitForNames(final ListView list, String... expect) throws Exception {
		// Matches only the same names in the same order.
		AppDriver.waitFor(() -> names(list).equals(Arrays.asList(expect)), 10000);
	}

	private static void search(final SearchActivity search, String term, final String expect) throws Exception {
		((EditText) search.findViewById(R.id.edit_search)).setText(term);
		search.findViewById(R.id.btn_search).performClick();
		waitForText(search.findViewById(R.id.listView), expect);
	}

	@Test
	public void recommendShowsBannersAndRowsAndOpensScreens() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		// Waits until the recommend data has loaded before checking the rows.
		waitForText(root(main), "海上燈塔");
		assertTrue(AppDriver.texts(root(main)).containsAll(Arrays.asList("文學", "山城晨讀", "星圖旅人", "影音", "茶道影片")));
		assertTrue(main.findViewById(R.id.layout_banner).isShown());

		// banner 1 is a book, banner 2 a category, banner 3 a web page
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_image_title);
		// Child 0 is the first banner's page; tapping it opens detail for book 103.
		pager.getChildAt(0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("103", detail.getStringExtra("id"));
		pager.getChildAt(1).performClick();
		Intent grid = shadowOf(main).getNextStartedActivity();
		assertEquals(BookGridActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals("2", grid.getStringExtra("id"));
		// Jumps to the third banner without animation; the pager's last child is then taken as
		// that page.
		pager.setCurrentItem(2, false);
		pager.getChildAt(pager.getChildCount() - 1).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(DataLoader.serverUrl + "page/news.do?id=1", web.getStringExtra("url"));

		// a row's "all" opens its category, a book its detail
		AppDriver.tap(row(main, "文學"), main.getString(R.string.all));
		BookGridActivity category = AppDriver.next(main, 5000);
		assertEquals("文學", ((TextView) category.findViewById(R.id.textView_title)).getText().toString());
		waitForText(root(category), "星圖旅人");
		HorizontalListView books = (HorizontalListView) row(main, "文學").findViewById(R.id.horizontalListView);
		// Position 1 of the row's horizontal strip.
		books.performItemClick(books.getChildAt(1), 1, 0);
		BookDetailActivity book = AppDriver.next(main, 5000);
		waitForText(root(book), "海上燈塔");

		// pull to refresh loads the rows again
		pull((ListView) main.findViewById(R.id.listView));
		assertTrue(DataLoader.getInstance(main).getTaskMap().containsKey(TaskType.TaskType_Recommend));
		AppDriver.loaded();
		assertTrue(AppDriver.texts(root(main)).contains("海上燈塔"));

		// A refresh without banners leaves the shown ones, and a tap still opens the one shown.
		List<Map<String, String>> banners = new ArrayList<Map<String, String>>(AppDriver.server().banners());
		try {
			AppDriver.server().banners().clear();
			pull((ListView) main.findViewById(R.id.listView));
			AppDriver.loaded();
			// The page still on screen keeps opening its earlier web link.
			pager.getChildAt(pager.getChildCount() - 1).performClick();
			assertEquals(DataLoader.serverUrl + "page/news.do?id=1", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		} finally {
			AppDriver.server().banners().addAll(banners);
		}
	}

	@Test
	public void classifyTabOpensACategoryGrid() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.tap(main.findViewById(R.id.tabBarView), "分類");
		waitForText(root(main), "學習");
		AppDriver.tap(root(main), "學習");
		BookGridActivity grid = AppDriver.next(main, 5000);
		waitForText(root(grid), "古城筆記");
		// Grid prices appear with an HK$ prefix and one decimal place.
		assertTrue(AppDriver.texts(root(grid)).containsAll(Arrays.asList("學習", "簡明英漢詞典", "英語學習詞典", "HK$60.0")));
	}

	@Test
	public void freeBookInCategoryGridDownloadsAndOpens() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		// Opens the grid directly with category id "1" and its title.
		main.startActivity(new Intent(main, BookGridActivity.class).putExtra("id", "1").putExtra("title", "文學"));
		BookGridActivity grid = AppDriver.next(main, 5000);
		waitForText(root(grid), "山城晨讀");
		AppDriver.tap(root(grid), grid.getString(R.string.free_download));
		// AppDriver.downloaded is given the path that book 101's epub takes in the book directory.
		AppDriver.downloaded(new File(CacheHandler.getInstance().getBookDir(grid, null), "101.epub"), "101");
		waitForText(root(grid), grid.getString(R.string.open));
		AppDriver.tap(root(grid), grid.getString(R.string.open));
		Intent reader = AppDriver.started(grid, 10000);
		assertEquals(BookViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(101, reader.getIntExtra("id", 0));
		assertFalse(reader.getBooleanExtra("needbuy", true));
		assertEquals("山城晨讀", reader.getStringExtra("bookName"));
		// container.xml under folder 101 shows that the epub was unpacked after download.
		assertTrue(new File(CacheHandler.getInstance().getBookDir(grid, null), "101/META-INF/container.xml").exists());

		// Scrolled, the list hands this row's view to the next row: its first cell then shows the paid book 110.
		ListView list = (ListView) grid.findViewById(R.id.listView);
		// Passing the free book's row as convertView for the next position (headers + 1) acts like
		// list recycling.
		ViewGroup recycled = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount() + 1, row(grid, "山城晨讀"), list);
		View cell = recycled.getChildAt(0);
		// The first cell's texts in order: name, price, buy button.
		assertEquals(Arrays.asList("老屋的四季", "HK$28.0", grid.getString(R.string.buy)), AppDriver.texts(cell));
		cell.performClick();
		Intent detail = AppDriver.started(grid, 5000);
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("110", detail.getStringExtra("id"));

		// Bound back to the free book, that view's open button acts on the book it now shows: the reader opens 101.
		list.getAdapter().getView(list.getHeaderViewsCount(), recycled, list);
		cell.findViewById(R.id.btn_free_down).performClick();
		// The reader gets id 101, so the button acts on the book bound now and not on the one
		// bound before.
		assertEquals(101, AppDriver.started(grid, 10000).getIntExtra("id", 0));
	}

	@Test
	public void bookDetailShowsInfoAndLeadsToSearchMoreLikeThisWishListAndTryRead() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		main.startActivity(new Intent(main, BookDetailActivity.class).putExtra("id", "102")
				.putExtra("title", main.getString(R.string.page_title_5)));
		final BookDetailActivity detail = AppDriver.next(main, 5000);
		waitForText(root(detail), "星圖旅人");
		// A purchase's broadcast reloads the info into a new layout; its "more like this" strip is filled and wired too.
		detail.sendBroadcast(new Intent("Broadcast_Update_Needbuy").putExtra("id", "102"));
		AppDriver.loaded();
		assertTrue(AppDriver.texts(root(detail)).containsAll(Arrays.asList("海上燈塔", "藍潮出版社", "陳海音", "小說", "海洋",
				"文學", "HK$30.0", "古城筆記")));
		WebView desc = (WebView) detail.findViewById(R.id.bd_content_text);
		// The description goes into a WebView through loadDataWithBaseURL, so its HTML data is
		// checked.
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("燈塔守護人每天晚上點亮燈火"));

		// Tapping the author opens a search for that name, and the sort bar ll_colation shows with
		// results.
		AppDriver.tap(root(detail), "陳海音");
		SearchActivity search = AppDriver.next(detail, 5000);
		waitForText(search.findViewById(R.id.listView), "海上燈塔");
		assertTrue(search.findViewById(R.id.ll_colation).isShown());

		// "More like this" opens a grid that lists other books with this one.
		AppDriver.tap(root(detail), detail.getString(R.string.hot_introduce_more));
		BookGridActivity more = AppDriver.next(detail, 5000);
		waitForText(root(more), "古城筆記");
		assertTrue(AppDriver.texts(root(more)).contains("星圖旅人"));

		AppDriver.tap(root(detail), detail.getString(R.string.wish_list));
		// Waits for the add_to_fav toast; the saved favourites must then hold id 102.
		AppDriver.waitFor(() -> detail.getString(R.string.add_to_fav).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(CacheHandler.getInstance().getFavJSArr(detail).toString().contains("\"id\":\"102\""));

		// The first tap asks in a dialog and downloads the trial; the second, with the file there,
		// opens the reader with needbuy true.
		AppDriver.tap(root(detail), detail.getString(R.string.try_read));
		AppDriver.dialog(5000).findViewById(R.id.btn_comfirm).performClick();
		AppDriver.downloaded(new File(CacheHandler.getInstance().getBookDir(detail, null), "102.epub"), "102");
		AppDriver.tap(root(detail), detail.getString(R.string.try_read));
		Intent reader = AppDriver.started(detail, 10000);
		assertEquals(BookViewActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("needbuy", false));
	}

	@Test
	public void videoBookPlaysFromItsGridCellAndDetail() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		main.startActivity(new Intent(main, BookGridActivity.class).putExtra("id", "2").putExtra("title", "影音"));
		BookGridActivity grid = AppDriver.next(main, 5000);
		waitForText(root(grid), "茶道影片");
		// In the grid, play leads to the book's detail rather than straight to the video.
		AppDriver.tap(root(grid), grid.getString(R.string.book_play));
		BookDetailActivity detail = AppDriver.next(grid, 5000);
		waitForText(root(detail), "許清");
		AppDriver.tap(root(detail), detail.getString(R.string.book_play));
		// on mobile data the app asks first
		AppDriver.dialog(5000).findViewById(R.id.btn_comfirm).performClick();
		VideoPlayActivity video = AppDriver.next(detail, 5000);
		assertTrue(AppDriver.texts(root(video)).contains("茶道影片"));
		// The video view must be given the media URL for book 104.
		assertEquals("http://reader-books.example/mobile/media/104.mp4",
				shadowOf((VideoView) video.findViewById(R.id.bd_video)).getVideoURIString());
	}

	@Test
	public void searchFindsByNameAndAuthorSortsByPriceAndKeepsLocalHistory() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.tap(root(main), main.getString(R.string.search));
		SearchActivity search = AppDriver.next(main, 5000);
		ListView list = (ListView) search.findViewById(R.id.listView);
		// "&" reaches the server as part of the term: only the book with it in its English name is found.
		search(search, "旅 & Notes", "古城筆記");
		waitForNames(list, "古城筆記");
		search(search, "旅", "海上燈塔");
		waitForNames(list, "海上燈塔", "星圖旅人", "古城筆記");
		// The first tap on the price sort reloads and gives the same order; a second tap reverses
		// it.
		AppDriver.tap(root(search), search.getString(R.string.search_ordertype_price));
		AppDriver.loaded();
		waitForNames(list, "海上燈塔", "星圖旅人", "古城筆記");
		AppDriver.tap(root(search), search.getString(R.string.search_ordertype_price));
		waitForNames(list, "古城筆記", "星圖旅人", "海上燈塔");
		// The keyword entry's pop-up lists the server's keywords; the first, 海洋, narrows the search.
		AppDriver.tap(root(search), search.getString(R.string.search_ordertype_keyword));
		// The keyword list sits in the latest pop-up window the application shows.
		View keywords = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) keywords.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		waitForNames(list, "海上燈塔");
		// Finished so that the next tap opens a fresh search screen.
		search.finish();

		AppDriver.tap(root(main), main.getString(R.string.search));
		search = AppDriver.next(main, 5000);
		// History lists the newest first, "旅" then "旅 & Notes"; the keyword pick 海洋 is absent, so
		// choices from the pop-up are not saved.
		waitForNames((ListView) search.findViewById(R.id.listView), "旅", "旅 & Notes");
		search.finish();

		// Opened with a term (as a book page's author does), the search adds it to the saved history.
		main.startActivity(new Intent(main, SearchActivity.class).putExtra("searchName", "陳海音"));
		waitForText(AppDriver.next(main, 5000).findViewById(R.id.listView), "海上燈塔");
		AppDriver.tap(root(main), main.getString(R.string.search));
		// The term passed in is saved ahead of the earlier two.
		waitForNames((ListView) AppDriver.next(main, 5000).findViewById(R.id.listView), "陳海音", "旅", "旅 & Notes");
	}

	@Test
	public void emptySearchTermIsRefused() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.tap(root(main), main.getString(R.string.search));
		SearchActivity search = AppDriver.next(main, 5000);
		EditText term = (EditText) search.findViewById(R.id.edit_search);
		// A term of spaces only counts as empty, so the please_input toast is shown.
		term.setText("  ");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals(search.getString(R.string.please_input), ShadowToast.getTextOfLatestToast());
		// The keyboard's search action is refused too, giving the second toast.
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(2, ShadowToast.shownToastCount());
		// No search task is queued and the sort bar stays hidden.
		assertFalse(DataLoader.getInstance(search).getTaskMap().containsKey(TaskType.TaskType_Search));
		assertFalse(search.findViewById(R.id.ll_colation).isShown());
	}

	@Test
	public void searchHistoryComesFromTheServerWhenLoggedIn() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.tap(root(main), main.getString(R.string.search));
		SearchActivity search = AppDriver.next(main, 5000);
		search(search, "星圖", "星圖旅人");
		// buy_btn2 on a result row leads to the login screen.
		AppDriver.tap(root(search), search.getString(R.string.buy_btn2));
		login(search, "bob@example.com", "bob123");
		search(search, "海洋", "海上燈塔");
		search.finish();

		AppDriver.tap(root(main), main.getString(R.string.search));
		search = AppDriver.next(main, 5000);
		ListView list = (ListView) search.findViewById(R.id.listView);
		// Once logged in, the history comes from the server: 海洋 is first and 星圖, searched before
		// login, is absent.
		waitForText(list, "海洋");
		assertEquals("海洋", names(list).get(0));
		assertFalse(names(list).contains("星圖"));
		// A purchase's broadcast while the server's history is listed leaves it as it is.
		search.sendBroadcast(new Intent("Broadcast_Update_Needbuy").putExtra("id", "103"));
		// Lets 100 ms of queued work run before checking that the list is unchanged.
		AppDriver.idle(100);
		assertEquals("海洋", names(list).get(0));
	}

	@Test
	public void buyingGoesThroughLoginCheckAndPurchasePageAndStaysUnpaid() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_traditional);
		main.startActivity(new Intent(main, BookGridActivity.class).putExtra("id", "1").putExtra("title", "文學"));
		BookGridActivity grid = AppDriver.next(main, 5000);
		waitForText(root(grid), "星圖旅人");
		// The title's parent is the book's cell, which holds its buy button.
		View book = (View) AppDriver.find(root(grid), "星圖旅人").getParent();
		book.findViewById(R.id.btn_buy).performClick();
		// The first buy, while logged out, goes to the login screen.
		login(grid, "bob@example.com", "bob123");

		// Logged in, buy opens the purchase page with the book id and the session token in its
		// URL.
		book.findViewById(R.id.btn_buy).performClick();
		WebViewActivity page = AppDriver.next(grid, 10000);
		String token = DataLoader.getInstance(grid).getToken();
		assertEquals(grid.getString(R.string.buy), ((TextView) page.findViewById(R.id.textView_title)).getText().toString());
		assertEquals(DataLoader.serverUrl + "book/buy.do?id=103&token=" + token,
				shadowOf((WebView) page.findViewById(R.id.webview_view)).getLastLoadedUrl());
		page.finish();

		// After the page closes, a pull reloads the grid, and the book is still shown with its
		// price.
		pull((ListView) grid.findViewById(R.id.listView));
		AppDriver.loaded();
		assertTrue(AppDriver.texts(root(grid)).containsAll(Arrays.asList("山城晨讀", "星圖旅人", "HK$45.0")));

		// A check that fails (the login has ended on the server) closes its progress dialog; buying logs in again.
		AppDriver.endLoginOnServer(grid);
		book.findViewById(R.id.btn_buy).performClick();
		AppDriver.loaded();
		assertNull(shadowOf(grid).getDialogById(1000));
		book.findViewById(R.id.btn_buy).performClick();
		login(grid, "bob@example.com", "bob123");

		// Owned once paid (granted here: the billing side never pays), the book shows Download after the next pull.
		AppDriver.own("bob@example.com", "103");
		pull((ListView) grid.findViewById(R.id.listView));
		AppDriver.loaded();
		assertTrue(AppDriver.texts(book).contains(grid.getString(R.string.download)));
		assertFalse(AppDriver.texts(book).contains("HK$45.0"));
	}
}
