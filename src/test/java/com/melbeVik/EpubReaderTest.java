package com.melbeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.AppDriver;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.MainActivity;
import com.lorrazo.cclebook.StartActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.reader.DictionaryActivity;
import com.lorrazo.cclebook.utils.ZipUtils;
import com.lorrazo.cclebook.view.TabBarView;
import com.melbeVik.data.Highlight;
import com.melbeVik.data.SkyDatabase;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.ReflowableControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The EPUB reader (BookViewActivity), reached as a user reaches it: the app started from its launcher, a book's
 * details opened as its store row opens them, the book downloaded from the replacement server and opened with the
 * details' button, which sends DataLoader.openBook's Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
	private MainActivity main;
	private BookDetailActivity detail;
	private int button;

	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	/** StartActivity as the launcher starts it, followed to MainActivity (Traditional Chinese chosen). */
	private void startApp() throws Exception {
		main = AppDriver.startToMain(R.id.btn_traditional);
	}

	/**
	 * The book's details; their button (bd_btn_buy for a free or owned book, bd_btn_try_read for a sample)
	 * downloads the book after the mobile-data prompt, and a second tap opens it.
	 */
	private BookViewActivity open(String id, int detailButton) throws Exception {
		button = detailButton;
		detail = AppDriver.bookDetail(id);
		final File file = new File(CacheHandler.getInstance().getBookDir(detail, null), id + ".epub");
		detail.findViewById(button).performClick();
		confirmDownload();
		AppDriver.downloaded(file, id);
		return reopen();
	}

	/** Answers the prompt before a download on mobile data, when there is one. */
	private static void confirmDownload() throws Exception {
		AppDriver.idle(200);
		Dialog prompt = ShadowDialog.getLatestDialog();
		if (prompt != null && prompt.isShowing() && prompt.findViewById(R.id.btn_comfirm) != null) {
			prompt.findViewById(R.id.btn_comfirm).performClick();
		}
	}

	/** Opens the downloaded book again from its details, once its first page is shown. */
	private BookViewActivity reopen() throws Exception {
		detail.findViewById(button).performClick();
		final BookViewActivity book = AppDriver.next(detail, 15000);
		AppDriver.waitFor(() -> book.mTVPageNo.getText().length() > 0, 10000);
		AppDriver.idle(300);
		return book;
	}

	/** Leaves the reader with its back button. */
	private static void close(BookViewActivity book) throws Exception {
		book.findViewById(R.id.btn_back).performClick();
		assertTrue(book.isFinishing());
		AppDriver.controller(book).pause().stop().destroy();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static WebView page(BookViewActivity book) {
		return book.mEpubCore.webViews.get(0);
	}

	private static void touch(View v, int action, long down, long at, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	/** A finger swipe across the page from fromX to toX: right to left turns forward. */
	private static void swipe(BookViewActivity book, int fromX, int toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		int y = book.mEpubCore.getHeight() / 2;
		touch(book.mEpubCore, MotionEvent.ACTION_DOWN, t, t, fromX, y);
		touch(book.mEpubCore, MotionEvent.ACTION_MOVE, t, t + 20, (fromX + toX) / 2, y);
		touch(book.mEpubCore, MotionEvent.ACTION_UP, t, t + 40, toX, y);
		AppDriver.idle(100);
	}

	private static void tap(View v, int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 50, x, y);
		// Past the double-tap time, so that a next tap is a tap of its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * Where the first character of text sits on the shown page. The page is a grid of character cells (a run of
	 * white space takes one cell), so cell k holds character k of the page text with its white space runs
	 * collapsed, as the page description gives it.
	 */
	private static Point cell(BookViewActivity book, String text) {
		View rv = book.mEpubCore;
		int font = book.getResources().getIntArray(R.array.size_bar)[book.mSkySetting.fontSize];
		int line = Math.max(font, font * book.getResources().getIntArray(R.array.linespace_value)[CacheHandler.getInstance().getLineSpace(book)] / 100);
		int cols = (int) (rv.getWidth() * (1 - 0.3 / 2)) / font;
		int rows = (int) (rv.getHeight() * (1 - 0.22 / 2)) / line;
		int k = book.mEpubCore.getPageInformation().pageDescription.indexOf(text);
		assertTrue(text, k >= 0);
		return new Point((rv.getWidth() - cols * font) / 2 + (k % cols) * font + font / 2, (rv.getHeight() - rows * line) / 2 + (k / cols) * line + line / 2);
	}

	/** Long-press on text, optionally drag to other text, and let go: the selection and its toolbar. */
	private static void select(BookViewActivity book, String from, String to) throws Exception {
		Point a = cell(book, from), b = cell(book, to);
		long t = SystemClock.uptimeMillis();
		touch(book.mEpubCore, MotionEvent.ACTION_DOWN, t, t, a.x, a.y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(book.mEpubCore, MotionEvent.ACTION_MOVE, t, t + 900, b.x, b.y);
		touch(book.mEpubCore, MotionEvent.ACTION_UP, t, t + 950, b.x, b.y);
		AppDriver.idle(100);
		assertTrue(book.mToolBarWindow.isShown());
	}

	/** A tap on one of the selection toolbar's items: 0 underline, 1 note, 2 copy, 3 share, 4 dictionary. */
	private static void toolbar(BookViewActivity book, int item) throws Exception {
		AdapterView<?> items = (AdapterView<?>) book.mToolBarWindow.findViewById(R.id.toolbar_listview);
		items.performItemClick(null, item, 0);
		AppDriver.idle(100);
	}

	/** A tap on the selection toolbar's colour swatch, then on the palette's second colour (#9BE08A). */
	private static void highlight(BookViewActivity book) {
		book.mToolBarWindow.findViewById(R.id.view_color).performClick();
		((AdapterView<?>) book.mToolBarWindow.findViewById(R.id.colorSelectTab)).performItemClick(null, 1, 0);
	}

	/** A tap on the bottom bar: 0 contents, 1 bookmark, 2 search, 3 style, 4 buy. */
	private static void bar(BookViewActivity book, int item) throws Exception {
		AdapterView<?> bar = (AdapterView<?>) book.findViewById(R.id.bottomTabBarView);
		bar.performItemClick(bar.getChildAt(item), item, 0);
		frames(book);
	}

	/** Half a second of display frames, in which the drawer slides (it moves as the window draws). */
	private static void frames(Activity a) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	/** The drawer's tab (0 contents, 1 bookmarks, 2 notes) and the texts of its list rows. */
	private static List<String> menu(BookViewActivity book, int tab) throws Exception {
		bar(book, 0);
		((TabBarView) book.findViewById(R.id.tabBarView)).getChildAt(tab).performClick();
		AppDriver.idle(100);
		return AppDriver.texts(menuList(book));
	}

	private static ListView menuList(BookViewActivity book) {
		ListView list = (ListView) book.findViewById(R.id.layout_menu).findViewById(R.id.listView);
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 2000);
		return list;
	}

	/** In the drawer's edit mode, selects every row and deletes them after the confirmation. */
	private static void deleteAll(BookViewActivity book) throws Exception {
		book.findViewById(R.id.tv_menu_edit).performClick();
		book.findViewById(R.id.tv_all_choice).performClick();
		book.findViewById(R.id.tv_del).performClick();
		AppDriver.dialog(2000).findViewById(R.id.btn_comfirm).performClick();
		AppDriver.idle(100);
	}

	@Test
	public void freeBookOpensAtItsFirstPageTurnsAndKeepsItsPlace() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		assertEquals("第一章 Chapter 1", text(book, R.id.tvChapterName));
		assertEquals("1/15", text(book, R.id.tvPageNo));
		// The chapter the page shows is the decrypted one.
		assertTrue(shadowOf(page(book)).getLastLoadDataWithBaseURL().data.contains("清晨的山城很安靜"));
		swipe(book, 250, 50);
		swipe(book, 250, 50);
		swipe(book, 50, 250);
		assertEquals("2/15", text(book, R.id.tvPageNo));
		assertFalse(book.mTryReadView.isShown());
		close(book);
		book = reopen();
		assertEquals("2/15", text(book, R.id.tvPageNo));
	}

	@Test
	public void unboughtBookStopsAtItsSampleWithTheBuyOverlay() throws Exception {
		startApp();
		BookViewActivity book = open("102", R.id.bd_btn_try_read);
		// A fifth of 15 pages is the sample: pages 1 to 3.
		swipe(book, 250, 50);
		swipe(book, 250, 50);
		assertEquals("3/15", text(book, R.id.tvPageNo));
		assertFalse(book.mTryReadView.isShown());
		swipe(book, 250, 50);
		assertTrue(book.mTryReadView.isShown());
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		BookDetailActivity details = AppDriver.next(book, 15000);
		assertEquals("102", details.getIntent().getStringExtra("id"));
	}

	@Test
	public void contentsTreeJumpsToAChapter() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		bar(book, 0);
		View tree = book.findViewById(R.id.rl_container);
		assertTrue(tree.isShown());
		assertTrue(AppDriver.texts(tree).contains("第五章 Chapter 5"));
		AppDriver.tap(tree, "第三章 Chapter 3");
		frames(book);
		assertEquals("第三章 Chapter 3", text(book, R.id.tvChapterName));
		assertTrue(shadowOf(page(book)).getLastLoadDataWithBaseURL().data.contains("第3章第1段"));
	}

	private static int bookmarkIcon(BookViewActivity book) {
		ImageView icon = (ImageView) ((ViewGroup) book.findViewById(R.id.bottomTabBarView)).getChildAt(1).findViewById(R.id.viewIcon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void bookmarkIsToggledListedJumpedToAndDeleted() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		swipe(book, 250, 50);
		String page = book.mEpubCore.getPageInformation().pageDescription;
		bar(book, 1);
		assertEquals(R.drawable.tab_btn_2_press, bookmarkIcon(book));
		close(book);
		book = reopen();
		assertEquals(R.drawable.tab_btn_2_press, bookmarkIcon(book));
		swipe(book, 250, 50);
		swipe(book, 250, 50);
		List<String> rows = menu(book, 1);
		assertEquals(1, book.mPageInformations.size());
		assertTrue(rows.toString(), rows.contains(page));
		menuList(book).performItemClick(null, 0, 0);
		frames(book);
		assertEquals("2/15", text(book, R.id.tvPageNo));
		assertTrue(book.mIsBookmark);
		menu(book, 1);
		deleteAll(book);
		assertEquals(0, menuList(book).getCount());
		assertEquals(0, SkyDatabase.getInstance(book).fetchBookmarks(101).size());
	}

	@Test
	public void selectionBecomesHighlightUnderlineAndNoteThatSurviveReopening() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		// A highlight in the second colour and an underline on the first page, a note on the second.
		select(book, "花園裡的老人", "花園裡的老人");
		highlight(book);
		select(book, "清晨的山城", "清晨的山城");
		toolbar(book, 0);
		swipe(book, 250, 50);
		select(book, "外的雲", "外的雲");
		toolbar(book, 1);
		View remark = book.mRemarkWin.getContentView();
		((EditText) remark.findViewById(R.id.edit_content)).setText("像河一樣");
		remark.findViewById(R.id.btn_save).performClick();
		assertFalse(book.mRemarkWin.isShowing());
		close(book);

		book = reopen();
		assertEquals("2/15", text(book, R.id.tvPageNo));
		assertEquals(3, book.mHighlights.getSize());
		assertEquals(List.of("第一章 Chapter 1", "花園裡的老人在澆花", "第一章 Chapter 1", "清晨的山城很安靜", "第一章 Chapter 1", "窗外的雲像一條白色的河"),
				menu(book, 2));
		Highlights stored = SkyDatabase.getInstance(book).fetchAllTitleNotes(101);
		assertEquals(Color.parseColor("#9BE08A"), stored.getHighlight(0).color);
		assertEquals("{#overlapType:0}花園裡的老人在澆花", stored.getHighlight(0).text);
		assertEquals("{#overlapType:1}清晨的山城很安靜", stored.getHighlight(1).text);
		assertEquals("像河一樣", stored.getHighlight(2).note);
		deleteAll(book);
		assertEquals(0, SkyDatabase.getInstance(book).fetchAllTitleNotes(101).getSize());

		// The same word marked in two places of the chapter: two rows, and the first keeps its colour.
		for (String place : List.of("裡提到 cloud", "裡提到 mountain")) {
			select(book, place, place);
			highlight(book);
		}
		stored = SkyDatabase.getInstance(book).fetchAllTitleNotes(101);
		assertEquals(2, stored.getSize());
		assertEquals("{#overlapType:0}這裡提到", stored.getHighlight(1).text);
		assertEquals(Color.parseColor("#9BE08A"), stored.getHighlight(0).color);
	}

	@Test
	public void copyIsCappedShareOffersPlatformsAndAWordLinkOpensTheDictionary() throws Exception {
		startApp();
		AppDriver.logIn("alice@example.com", "alice123");
		BookViewActivity book = open("106", R.id.bd_btn_buy);
		// Copy: 50 characters at most, then the book's name.
		select(book, "第一章", "星期六早上");
		String selected = book.mCurrentHighlight.text;
		assertTrue(selected.length() > 50);
		toolbar(book, 2);
		ClipboardManager clipboard = (ClipboardManager) book.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(selected.substring(0, 50) + "（摘自《小貓的週末》）", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(book.getString(R.string.message_text_copy_outof_tip), ShadowToast.getTextOfLatestToast());
		// Share: the platforms panel; Facebook shares the text and the reader says so.
		select(book, "甜甜的夢", "甜甜的夢");
		toolbar(book, 3);
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		AppDriver.tap(panel.getWindow().getDecorView(), "Facebook");
		AppDriver.idle(200);
		assertEquals(book.getString(R.string.ssdk_oks_share_completed), ShadowToast.getTextOfLatestToast());
		// A word link: the dictionary pop-up with the word's entries, and "more" opens the dictionary.
		Point link = cell(book, "cloud");
		tap(book.mEpubCore, link.x, link.y); // ends the selection that share left
		tap(book.mEpubCore, link.x, link.y);
		View pane = book.mToolBarWindow.findViewById(R.id.view_dictionary);
		assertTrue(pane.isShown());
		List<String> texts = AppDriver.texts(pane);
		assertTrue(texts.toString(), texts.containsAll(List.of("cloud", "簡明英漢", "雲")));
		View more = ((ViewGroup) pane.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.dictionaryBtnMore);
		more.performClick();
		confirmDownload();
		final File file = new File(CacheHandler.getInstance().getBookDir(book, null), "201.epub");
		AppDriver.downloaded(file, "201");
		shadowOf(book).clearNextStartedActivities(); // the screens asked for before, to see what "more" starts
		more.performClick();
		DictionaryActivity dictionary = AppDriver.next(book, 15000);
		AppDriver.idle(1000);
		assertTrue(AppDriver.texts(dictionary.getWindow().getDecorView()).containsAll(List.of("簡明英漢", "cloud")));
	}

	@Test
	public void searchListsHitsAndJumpsToOne() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		ListView results = search(book, "第3章第2段");
		assertEquals(List.of("cloud（第3章第2段）。花園裡的", String.format(book.getString(R.string.reader_search_finished), "1")), AppDriver.texts(results));
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppDriver.idle(200);
		assertFalse(book.mSearchWin.isShowing());
		assertEquals("第三章 Chapter 3", text(book, R.id.tvChapterName));
		PageInformation pi = book.mEpubCore.getPageInformation();
		assertTrue(pi.startOffset <= book.mCurrentSearchResult.startOffset && book.mCurrentSearchResult.endOffset <= pi.endOffset);
		assertTrue(shadowOf(page(book)).getLastEvaluatedJavascript().contains("highlightWord(\"第3章第2段\""));
		// The found words are drawn as a search mark (orange); a tap on it opens no selection toolbar.
		Rect mark = searchMarks(book).get(0);
		tap(book.mEpubCore, mark.centerX(), mark.centerY());
		assertFalse(book.mToolBarWindow.isShown());

		// A second search's hit in the chapter shown is marked too, and a highlight made exactly on it is stored.
		results = search(book, "window");
		for (int i = 0; i < book.mSearchResults.size(); i++) {
			if (book.mSearchResults.get(i).text.contains("第3章第1段")) {
				results.performItemClick(results.getChildAt(i), i, 0);
			}
		}
		AppDriver.idle(200);
		Point hit = cell(book, "window（第3章第1段");
		assertTrue(searchMarks(book).stream().anyMatch(r -> r.contains(hit.x, hit.y)));
		select(book, "window（第3章第1段", "window（第3章第1段");
		highlight(book);
		assertEquals("{#overlapType:0}window", SkyDatabase.getInstance(book).fetchAllTitleNotes(101).getHighlight(0).text);
	}

	/** Searches the book from its search window: the results list, laid out, once the search has finished. */
	private static ListView search(BookViewActivity book, String term) throws Exception {
		bar(book, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		View window = book.mSearchWin.getContentView();
		assertTrue(book.mSearchWin.isShowing());
		((EditText) window.findViewById(R.id.edit_search)).setText(term);
		window.findViewById(R.id.btn_search).performClick();
		final String finished = book.getString(R.string.reader_search_finished);
		AppDriver.waitFor(() -> {
			int n = book.mSearchResults.size() - 1;
			return n >= 0 && book.mSearchResults.get(n).text.equals(String.format(finished, n + ""));
		}, 10000);
		ListView results = (ListView) window.findViewById(R.id.listView);
		results.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		results.layout(0, 0, 320, 2000);
		return results;
	}

	/** The search marks (orange) drawn on the shown page. */
	private static List<Rect> searchMarks(BookViewActivity book) {
		final List<Rect> marks = new java.util.ArrayList<Rect>();
		book.mEpubCore.draw(new Canvas(Bitmap.createBitmap(book.mEpubCore.getWidth(), book.mEpubCore.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect r, Paint paint) {
				if (paint.getColor() == Color.parseColor("#ff6518")) {
					marks.add(new Rect(r));
				}
			}
		});
		return marks;
	}

	@Test
	public void styleChangesFontSizeBackgroundScriptLineSpacingAndLabels() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		bar(book, 3);
		View style = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The largest text (a tap at the right end of the size bar): more pages.
		View sizes = style.findViewById(R.id.textsize_progress_bar);
		sizes.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		sizes.layout(0, 0, 300, 40);
		long t = SystemClock.uptimeMillis();
		((ViewGroup) sizes).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 295, 20, 0));
		AppDriver.idle(200);
		assertEquals("1/25", text(book, R.id.tvPageNo));
		// Night background.
		((TabBarView) style.findViewById(R.id.layout_tool_bg)).getChildAt(2).performClick();
		AppDriver.idle(200);
		assertEquals(Color.parseColor("#121212"), ((ColorDrawable) book.mMainLayout.getBackground()).getColor());
		// Simplified script, by the page's script.
		style.findViewById(R.id.btn_simplified).performClick();
		AppDriver.idle(200);
		assertEquals("window.toSimpleChinese();", shadowOf(page(book)).getLastEvaluatedJavascript());
		// Widest line spacing: more pages again.
		((TabBarView) style.findViewById(R.id.layout_linespace_bg)).getChildAt(2).performClick();
		AppDriver.idle(200);
		assertEquals("1/35", text(book, R.id.tvPageNo));
		// Dictionary labels off, kept in each dictionary's entry.
		style.findViewById(R.id.btn_label).performClick();
		AppDriver.idle(200);
		assertFalse(CacheHandler.getInstance().isShowDicLable(book));
		// Back to traditional: this book is traditional, so its page is opened anew, once.
		style.findViewById(R.id.btn_traditional).performClick();
		AppDriver.idle(500);
		assertEquals(1, count(book.mEPubView, ReflowableControl.class));
		assertEquals("1/35", text(book, R.id.tvPageNo));
		// The smallest text on page 4 (a tap at the left end): fewer pages, the same text still shown.
		swipe(book, 250, 50);
		swipe(book, 250, 50);
		swipe(book, 250, 50);
		assertEquals("4/35", text(book, R.id.tvPageNo));
		int shown = book.mEpubCore.getPageInformation().startOffset;
		t = SystemClock.uptimeMillis();
		((ViewGroup) sizes).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 20, 0));
		AppDriver.idle(200);
		PageInformation pi = book.mEpubCore.getPageInformation();
		assertTrue(pi.startOffset <= shown && shown < pi.endOffset);
		close(book);
		assertEquals(0, SkyDatabase.getInstance(book).fetchSetting().fontSize);
	}

	@Test
	public void notesAndBookmarksBackUpAndComeBackOnAFreshInstall() throws Exception {
		startApp();
		AppDriver.logIn("bob@example.com", "bob123");
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		select(book, "花園裡的老人", "花園裡的老人");
		toolbar(book, 1);
		View remark = book.mRemarkWin.getContentView();
		((EditText) remark.findViewById(R.id.edit_content)).setText("早上的花園");
		remark.findViewById(R.id.btn_save).performClick();
		swipe(book, 250, 50);
		bar(book, 1);
		close(book);
		// Opened again with local changes: they are backed up to the server.
		book = reopen();
		final Context app = book.getApplicationContext();
		AppDriver.waitFor(() -> CacheHandler.getInstance().getBSBackupDate(app, 101).length() > 0, 10000);
		close(book);
		// The book's notes, bookmarks and sync state are gone from the device, as on a new install.
		SkyDatabase.recycle();
		app.deleteDatabase("skyepub.db");
		app.getSharedPreferences("reader_101", 0).edit().clear().commit();
		deleteTree(new File(CacheHandler.getInstance().getUserDir(app), "101"));
		book = reopen();
		AppDriver.waitFor(() -> SkyDatabase.getInstance(app).fetchAllTitleNotes(101).getSize() == 1, 10000);
		AppDriver.idle(200);
		assertEquals(List.of("第一章 Chapter 1", "花園裡的老人在澆花"), menu(book, 2));
		Highlight note = (Highlight) SkyDatabase.getInstance(app).fetchAllTitleNotes(101).getHighlight(0);
		assertEquals("早上的花園", note.note);
		assertEquals(Color.parseColor("#FFE066"), note.color);
		assertEquals(1, book.mPageInformations.size());
		assertEquals(1, book.mPageInformations.get(0).pageIndex);
		assertEquals(1, book.mHighlights.getSize());

		// The cloud newer than this device's last sync, and a local change: the question closed with back acts as
		// Cancel, and the page can be selected again.
		bar(book, 1);
		close(book);
		CacheHandler.getInstance().saveBSBackupDate(app, 101, "2000-01-01 00:00:00");
		book = reopen();
		AppDriver.dialog(5000).onBackPressed();
		AppDriver.idle(100);
		select(book, "清晨的山城", "清晨的山城");

		// A newer cloud backup and no local change: cut short, it fails to restore and says so; with empty note and
		// bookmark files, it restores. Either way this device keeps its notes and bookmarks.
		close(book);
		int marks = SkyDatabase.getInstance(app).fetchBookmarks(101).size();
		File user = new File(CacheHandler.getInstance().getUserDir(app), "101");
		new File(user, "change").delete();
		byte[] archive = Files.readAllBytes(new File(user, "restore.zip").toPath());
		backUp(app, Arrays.copyOf(archive, archive.length / 2));
		book = reopen();
		assertEquals(book.getString(R.string.message_sync_fail), shadowOf((AlertDialog) AppDriver.dialog(5000)).getMessage().toString());
		assertEquals("2000-01-01 00:00:00", CacheHandler.getInstance().getBSBackupDate(app, 101));
		close(book);
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(empty);
		for (String name : List.of("nsfoler/note", "nsfoler/collection")) {
			zip.putNextEntry(new ZipEntry(name));
			zip.closeEntry();
		}
		zip.close();
		backUp(app, empty.toByteArray());
		book = reopen();
		AppDriver.waitFor(() -> !CacheHandler.getInstance().getBSBackupDate(app, 101).startsWith("2000"), 10000);
		assertEquals(1, SkyDatabase.getInstance(app).fetchAllTitleNotes(101).getSize());
		assertTrue(marks > 0);
		assertEquals(marks, SkyDatabase.getInstance(app).fetchBookmarks(101).size());
	}

	/** Uploads this archive as the logged-in user's backup of book 101, as another device's backup would. */
	private static void backUp(Context app, byte[] archive) throws Exception {
		RequestBody file = RequestBody.create(MediaType.parse("zip/*"), archive);
		Request request = new Request.Builder().url("http://sync.reader.example/mobile/sync/backup.do?id=101")
				.post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("id", "101", file).build())
				.header("XPS-UserToken", DataLoader.getInstance(app).getToken()).build();
		assertTrue(new OkHttpClient().newCall(request).execute().isSuccessful());
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	@Test
	public void developerReadersOpenABook() throws Exception {
		startApp();
		BookViewActivity book = open("101", R.id.bd_btn_buy);
		Intent sent = book.getIntent();
		close(book);
		// TestActivity, as DataLoader.tryRead(BaseActivity) starts it, opens its fixed test book 1299.epub: a
		// downloaded book unzipped there, as the app unzips one.
		File books = CacheHandler.getInstance().getBookDir(main, null);
		ZipUtils.upZipFile(new File(books, "101.epub").getPath(), new File(books, "1299").getPath());
		DataLoader.tryRead(main);
		final TestActivity test = AppDriver.next(main, 15000);
		AppDriver.waitFor(() -> test.rv.getPageInformation().numberOfPagesInBook > 0, 10000);
		assertTrue(shadowOf(test.rv.webViews.get(0)).getLastLoadDataWithBaseURL().data.contains("清晨的山城很安靜"));
		// A word pressed long (the page's first) and marked is stored.
		long t = SystemClock.uptimeMillis();
		touch(test.rv, MotionEvent.ACTION_DOWN, t, t, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(test.rv, MotionEvent.ACTION_UP, t, t + 900, 1, 1);
		test.rv.markSelection(Color.YELLOW, "");
		assertEquals(1, SkyDatabase.getInstance(test).fetchAllTitleNotes(1116).getSize());
		// The developer copy of the reader, given the Intent that DataLoader.openBook sends.
		final com.melbeVik.test.BookViewActivity copy = Robolectric.buildActivity(com.melbeVik.test.BookViewActivity.class,
				new Intent(sent).setClass(main, com.melbeVik.test.BookViewActivity.class)).setup().get();
		AppDriver.waitFor(() -> text(copy, R.id.tvPageNo).length() > 0, 10000);
		assertEquals("1/15", text(copy, R.id.tvPageNo));
		assertEquals("第一章 Chapter 1", text(copy, R.id.tvChapterName));
		// Its bottom bar's contents and bookmark cells: the page is bookmarked.
		AdapterView<?> cells = (AdapterView<?>) copy.findViewById(R.id.bottomTabBarView);
		cells.performItemClick(null, 0, 0);
		cells.performItemClick(null, 1, 0);
		assertEquals(1, SkyDatabase.getInstance(copy).fetchBookmarks(101).size());
	}

	private static int count(ViewGroup group, Class<?> type) {
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			n += type.isInstance(group.getChildAt(i)) ? 1 : 0;
		}
		return n;
	}
}
