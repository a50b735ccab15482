package com.lorrazo.cclebook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.AppDriver;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.DictionaryListActivity;
import com.lorrazo.cclebook.MainActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.reader.data.BookCache;
import com.lorrazo.cclebook.reader.data.SelectorInfo;
import com.lorrazo.cclebook.reader.data.TableInfo;
import com.lorrazo.cclebook.utils.Des3Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The app's own reader. BookActivity is started by nothing in the tree, so it is started with the
 * extras its code reads, on a book folder made here as the reader's format wants it (an unzipped
 * EPUB: container, OPF, NCX, two chapters with text, a table and an image, and a word-link file).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Before
	@After
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	private static File makeBook(String id, boolean encrypt) throws Exception {
		File root = new File(CacheHandler.getInstance().getBookDir(RuntimeEnvironment.getApplication(), null), id);
		write(root, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		write(root, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"ncx\" href=\"toc.ncx\"/>"
				+ "<item id=\"ch1\" href=\"ch1.html\"/><item id=\"ch2\" href=\"ch2.html\"/></manifest>"
				+ "<spine><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
		write(root, "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章 開始</text></navLabel><content src=\"ch1.html\"/></navPoint>"
				+ "<navPoint><navLabel><text>第二章 結束</text></navLabel><content src=\"ch2.html#s2\"/></navPoint></navMap></ncx>");
		write(root, "OEBPS/style.css", "p.lead { font-weight: bold; color: #aa0000; text-align: center; }");
		StringBuilder ch1 = new StringBuilder("<html><head><link href=\"style.css\"/></head><body><h1>第一章 開始</h1>"
				+ "<p class=\"lead\">這是一本測試書。</p>");
		// Under Robolectric's legacy graphics a character is 1 px wide and a line 10 px high: 40 lines fill a page.
		for (int i = 1; i <= 40; i++) {
			ch1.append("<p>第" + i + "段：我們讀到了<a href=\"wordslink_apple\">apple</a>這個字，下一章是<a href=\"ch2.html#s2\">結束</a>。</p>");
		}
		ch1.append("<table><tr><td><p>水果</p></td><td><p>數量</p></td></tr></table><img src=\"images/pic.png\"/></body></html>");
		String ch2 = "<html><head></head><body><h1 id=\"s2\">第二章 結束</h1><p>書裡的最後一段話。</p></body></html>";
		write(root, "OEBPS/ch1.html", encrypt ? Des3Utils.encode(ch1.toString()) : ch1.toString());
		write(root, "OEBPS/ch2.html", encrypt ? Des3Utils.encode(ch2) : ch2);
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", new File(root, "OEBPS/images/pic.png"));
		write(root, "dict/apple", "{\"name\":\"apple\",\"dicts\":[{\"id\":\"201\",\"dict_name\":\"簡明英漢\",\"content\":\"蘋果\",\"code\":\"apple\"}]}");
		return root;
	}

	private static void write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		new File(f.getParentFile(), "images").mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/** Starts the reader with the extras BookActivity reads and waits for the first chapter's pages. */
	private static BookActivity open(File root, boolean encrypted, String needbuy, double hassample, String fontchange) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("filePath", root + ".epub")
				.putExtra("title", "測試書").putExtra("id", root.getName()).putExtra("needbuy", needbuy)
				.putExtra("hassample", hassample).putExtra("fontchange", fontchange)
				.putExtra("isencryption", encrypted ? "1" : "0");
		BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
		AppDriver.waitFor(() -> book.mReaderAdapter != null && book.mContentHandler.isFinishAllLoad(), 20000);
		return book;
	}

	private static PageView page(BookActivity book) {
		return (PageView) book.mReaderView.getCurrentView();
	}

	/** Draws the current page as the screen would; the canvas keeps what was drawn. */
	private static ShadowCanvas draw(BookActivity book) {
		PageView page = page(book);
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		return shadowOf(canvas);
	}

	/** The texts the current page draws, its page label last. */
	private static String drawn(BookActivity book) {
		ShadowCanvas shadow = draw(book);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			sb.append(shadow.getDrawnTextEvent(i).text).append('\n');
		}
		return sb.toString();
	}

	/** The current page's label; none while the reader is still building the page (a wait goes on). */
	private static String label(BookActivity book) {
		return page(book) == null ? "" : ((TextView) page(book).getChildAt(2)).getText().toString();
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap on the drawn page: on a link it follows it, in the page's right third it turns the page. */
	private static void tap(BookActivity book, int x, int y) throws Exception {
		drawn(book);
		touch(book.mReaderView, MotionEvent.ACTION_DOWN, x, y);
		touch(book.mReaderView, MotionEvent.ACTION_UP, x, y);
		AppDriver.idle(300);
	}

	@Test
	public void bookFolderPaginatesTurnsPagesAndChaptersAndKeepsItsPlace() throws Exception {
		File root = makeBook("9100", false);
		// A picture without a source in chapter two: its parsed content is kept and read back.
		write(root, "OEBPS/ch2.html", "<html><head></head><body><h1 id=\"s2\">第二章 結束</h1><p>書裡的最後一段話。</p><img src=\"\"/></body></html>");
		BookActivity book = open(root, false, "1", 0.1, "0");
		assertEquals("1/3", label(book));
		assertTrue(drawn(book).startsWith("第一章 開始\n這是一本測試書。\n第1段"));

		tap(book, 300, 200);
		assertEquals("2/3", label(book));
		assertTrue(drawn(book).contains("第40段") && drawn(book).contains("水果\n數量"));
		assertTrue(draw(book).getDescription().contains("OEBPS/images/pic.png"));
		// Its table laid out again from the parsed cells keeps one row and its cells' text.
		for (ContentLayout l : page(book).getPagingInfo().layouts) {
			if (l instanceof TableLayout) {
				TableLayout table = (TableLayout) l;
				String cell = table.getLayoutsList().get(0).get(0).getContent();
				table.setContent(book, (TableInfo) book.mContentHandler.getBookCache().getContent(0).infos.get((Integer) l.getTag()),
						new Paint(), page(book).getWidth(), page(book).getHeight());
				assertEquals(-1, table.getLineForVertical(null, table.getHeight() + 1));
				assertEquals(cell, table.getLayoutsList().get(0).get(0).getContent());
			}
		}
		tap(book, 300, 200);
		AppDriver.waitFor(() -> book.mCurrentChapter == 1 && book.mReaderAdapter != null && label(book).equals("3/3"), 10000);
		assertTrue(drawn(book).startsWith("第二章 結束\n書裡的最後一段話。"));

		book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.waitFor(() -> book.isFinishing(), 5000);
		BookActivity again = open(root, false, "1", 0.1, "0");
		assertEquals("3/3", label(again));
	}

	/**
	 * Turns asked for before the first page and after the last one, twice over; a drag of the last
	 * page, which the reader refuses; the pages bound anew after turns; a page given no paging info.
	 */
	@Test
	public void turnsPastTheEndsRefusedDragAndNewBindingLeaveTheReaderTurning() throws Exception {
		File root = makeBook("9107", false);
		StringBuilder ch1 = new StringBuilder("<html><head></head><body>");
		for (int i = 1; i <= 150; i++) {
			ch1.append("<p>第" + i + "段</p>");
		}
		write(root, "OEBPS/ch1.html", ch1.append("</body></html>").toString());
		BookActivity book = open(root, false, "1", 0.1, "0");
		book.mReaderView.moveToPrevious();
		book.mReaderView.moveToPrevious();
		for (int i = 0; i < 3; i++) {
			tap(book, 300, 200);
		}
		assertEquals("4/5", label(book));
		book.mReaderView.setAdapter(book.mReaderAdapter);
		AppDriver.idle(100);
		tap(book, 300, 200);
		tap(book, 300, 200);
		assertEquals("3/5", label(book));
		assertTrue(page(book).isShown());
		tap(book, 300, 200);
		tap(book, 300, 200);
		AppDriver.waitFor(() -> book.mCurrentChapter == 1 && book.mReaderAdapter != null && label(book).equals("5/5"), 10000);

		touch(book.mReaderView, MotionEvent.ACTION_DOWN, 250, 200);
		touch(book.mReaderView, MotionEvent.ACTION_MOVE, 230, 200);
		touch(book.mReaderView, MotionEvent.ACTION_MOVE, 210, 200);
		touch(book.mReaderView, MotionEvent.ACTION_UP, 210, 200);
		AppDriver.idle(300);
		tap(book, 20, 200);
		AppDriver.waitFor(() -> book.mCurrentChapter == 0 && book.mReaderAdapter != null && label(book).equals("4/5"), 10000);
		tap(book, 300, 200);
		AppDriver.waitFor(() -> book.mCurrentChapter == 1 && book.mReaderAdapter != null && label(book).equals("5/5"), 10000);
		book.findViewById(R.id.btn_menu).performClick();
		menu(book, 0);
		book.mReaderView.moveToNext();
		book.mReaderView.moveToNext();
		// No slide is started past the last page: nothing is left to run (a runaway one would stop
		// only once its reader is replaced, as the contents jump below does).
		boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
		book.mListView.performItemClick(null, 0, 0);
		assertTrue(idle);
		AppDriver.waitFor(() -> book.mCurrentChapter == 0 && book.mReaderAdapter != null && label(book).equals("1/5"), 10000);
		page(book).setTextLayout(0, null);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void pictureHigherThanThePageGetsAPageOfItsOwn() throws Exception {
		File root = makeBook("9107", false);
		// Held sideways the page is lower than this picture, which keeps its size.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(root, "OEBPS/images/pic.png"));
		BookActivity book = open(root, false, "1", 0.1, "0");
		assertEquals("1/" + (book.mContentHandler.getCount() + 1), label(book));
	}

	@Test
	public void encryptedUnboughtBookStopsAtItsSample() throws Exception {
		BookActivity book = open(makeBook("9101", true), true, "0", 0.3, "0");
		assertTrue(drawn(book).startsWith("第一章 開始\n這是一本測試書。"));
		assertTrue(book.findViewById(R.id.btn_shopping).isShown());

		tap(book, 300, 200);
		assertEquals("2/3", label(book));
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(book.getString(R.string.message_need_buy), shadowOf(buy).getMessage().toString());
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tap(book, 300, 200);
		assertEquals("2/3", label(book));
	}

	/**
	 * A long press on the page's first paragraph, then the pop-up it opens over the selection. With no
	 * glyph height a line is hit on its baseline: paragraph n of page one at y = 45 + 10n (a link in
	 * it at 40 + 10n, the selection layer sits 5 px lower).
	 */
	private static View select(BookActivity book) throws Exception {
		touch(book.mReaderView, MotionEvent.ACTION_DOWN, 35, 55);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		drawn(book);
		touch(book.mReaderView, MotionEvent.ACTION_UP, 35, 55);
		AppDriver.idle(200);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void clickItem(View root, int barId, int position) throws Exception {
		((ViewGroup) root.findViewById(barId)).getChildAt(position).performClick();
		AppDriver.idle(200);
	}

	@Test
	public void selectionBecomesHighlightAndNoteBookmarkIsListedContentsAndLinksJump() throws Exception {
		BookActivity book = open(makeBook("9102", false), false, "1", 0.1, "0");
		String colour = book.getResources().getStringArray(R.array.tool_color)[1];
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		clickItem(select(book), R.id.layout_tool_color, 1);
		clickItem(select(book), R.id.layout_tool_text, 1);
		View remark = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) remark.findViewById(R.id.edit_content)).setText("一條筆記");
		remark.findViewById(R.id.btn_save).performClick();
		SelectorInfo note = book.mContentHandler.getSelectorInfos().iterator().next();
		assertEquals(colour.substring(1).toLowerCase(), note.c.toLowerCase());
		assertEquals("一條筆記", note.n);

		book.findViewById(R.id.btn_collect).performClick();
		book.findViewById(R.id.btn_menu).performClick();
		assertEquals(Arrays.asList("第1段：我們讀到了apple這個", today, "1"), menu(book, 2));
		assertEquals(Arrays.asList("第一章 開始", today, "1"), menu(book, 1));
		book.mTabBarView.getChildAt(2).performClick();
		book.mSlideView.closeMenu();

		// The link "結束" in the second paragraph leads to chapter two.
		tap(book, 48, 60);
		AppDriver.waitFor(() -> book.mCurrentChapter == 1 && label(book).equals("3/3"), 10000);
		book.findViewById(R.id.btn_menu).performClick();
		menu(book, 0);
		book.mListView.performItemClick(null, 0, 0);
		AppDriver.waitFor(() -> book.mCurrentChapter == 0 && label(book).equals("1/3"), 10000);
		// The open chapter's own entry (no '#') leads to its first page.
		tap(book, 300, 200);
		assertEquals("2/3", label(book));
		book.findViewById(R.id.btn_menu).performClick();
		menu(book, 0);
		book.mListView.performItemClick(null, 0, 0);
		AppDriver.waitFor(() -> label(book).equals("1/3"), 10000);
	}

	@Test
	public void loggedInReaderBacksUpNotesOnItsTimerAndRestoresThemAtOpening() throws Exception {
		AppDriver.logIn("bob@example.com", "bob123");
		File root = makeBook("9106", false);
		BookActivity book = open(root, false, "1", 0.1, "0");
		BookCache cache = book.mContentHandler.getBookCache();
		AppDriver.loaded(); // the restore check at opening
		clickItem(select(book), R.id.layout_tool_color, 1);
		book.new UploadTimetask().run();
		AppDriver.waitFor(() -> !cache.isNSChage() && !cache.getString(BookCache.time).isEmpty(), 10000);

		book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.waitFor(() -> book.isFinishing(), 5000);
		CacheHandler.getInstance().deleteDir(cache.getUserCacheDir(null).getPath());
		BookActivity again = open(root, false, "1", 0.1, "0");
		AppDriver.waitFor(() -> again.mContentHandler.getSelectorInfos().size() == 1, 10000);
	}

	/** The texts of the side menu's list under one of its tabs. */
	private static List<String> menu(BookActivity book, int tab) throws Exception {
		book.mTabBarView.getChildAt(tab).performClick();
		AppDriver.idle(100);
		return AppDriver.texts(book.mListView);
	}

	private static String shown(DictionaryActivity dict) {
		return shadowOf(dict.mWebView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void freeDictionaryDownloadsFromItsPageThenFindsWordsAcrossItsEntryFiles() throws Exception {
		AppDriver.startToMain(R.id.btn_traditional);
		AppDriver.logIn("alice@example.com", "alice123");
		BookDetailActivity detail = AppDriver.bookDetail("201");
		detail.findViewById(R.id.bd_btn_buy).performClick();
		// A free dictionary on mobile data: the download is confirmed first.
		AppDriver.dialog(2000).findViewById(R.id.btn_comfirm).performClick();
		AppDriver.downloaded(dictionaryFile(), "201");
		detail.findViewById(R.id.bd_btn_buy).performClick();
		DictionaryActivity dict = AppDriver.next(detail, 10000);
		assertEquals("簡明英漢", ((TextView) dict.findViewById(R.id.textView_title)).getText().toString());
		assertTrue(shown(dict).contains("<b>apple</b> 蘋果"));

		dict.mEditSearch.setText("light");
		AppDriver.idle(100);
		assertEquals(Arrays.asList("lighthouse"), AppDriver.texts(dict.mListView));
		dict.mListView.performItemClick(null, 0, 0);
		// Word 11 is kept in the second entry file (d_1.json), its link leads to word 12.
		assertTrue(shown(dict).contains("<b>lighthouse</b> 燈塔<br>"));
		shadowOf(dict.mWebView).getWebViewClient().shouldOverrideUrlLoading(dict.mWebView, "example-app://example.co.uk/go_map");
		assertTrue(shown(dict).contains("<b>map</b> 地圖"));

		// A cleared clipboard holds no text; once the screen is gone, a copy stays as it is.
		ClipboardManager clip = (ClipboardManager) dict.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.clearPrimaryClip();
		AppDriver.controller(dict).pause().stop().destroy();
		clip.setPrimaryClip(ClipData.newPlainText("", "apple"));
		assertEquals("apple", clip.getText().toString());

		// Opened without a word code, it starts at its first word: without its page size, then
		// without its index too, it still opens.
		JSONObject js = new JSONObject(dict.getIntent().getStringExtra("js"));
		js.remove("code");
		Intent bare = new Intent(dict.getIntent()).putExtra("js", js.toString());
		File folder = new File(dictionaryFile().getPath().replace(".epub", ""));
		assertTrue(new File(folder, "version.json").delete());
		assertTrue(((DictionaryActivity) AppDriver.open(bare)).mListView.getCount() > 1);
		assertTrue(new File(folder, "index.json").delete());
		assertEquals(0, ((DictionaryActivity) AppDriver.open(bare)).mListView.getCount());
	}

	private static File dictionaryFile() {
		return new File(CacheHandler.getInstance().getBookDir(RuntimeEnvironment.getApplication(), null), "201.epub");
	}

	@Test
	public void wordLinkOpensWordPopupThenTheDictionary() throws Exception {
		AppDriver.logIn("alice@example.com", "alice123");
		// The dictionary list screen fetches the user's dictionaries, which decide where the word pop-up looks.
		ListActivity list = Robolectric.buildActivity(DictionaryListActivity.class).setup().get();
		AppDriver.waitFor(() -> list.getListAdapter().getCount() > 0, 10000);
		BookActivity book = open(makeBook("9103", false), false, "1", 0.1, "0");

		tap(book, 36, 60);
		View word = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View cell = ((ListView) word.findViewById(R.id.list)).getChildAt(0);
		assertEquals(Arrays.asList("apple", "簡明英漢", "蘋果"), AppDriver.texts(word).subList(0, 3));
		cell.findViewById(R.id.btn_more).performClick();
		// Not on Wi-Fi (Robolectric's network is mobile data): the download is confirmed first.
		AppDriver.dialog(2000).findViewById(R.id.btn_comfirm).performClick();
		AppDriver.downloaded(dictionaryFile(), "201");
		cell.findViewById(R.id.btn_more).performClick();
		DictionaryActivity dict = AppDriver.next(book, 10000);
		assertTrue(shadowOf(dict.mWebView).getLastLoadDataWithBaseURL().data.contains("<b>apple</b> 蘋果"));
	}

	@Test
	public void styleChangesTextSizeAndBackgroundAndSearchJumpsToTheResult() throws Exception {
		BookActivity book = open(makeBook("9104", false), false, "1", 0.1, "0");
		float size = draw(book).getDrawnTextEvent(0).paint.getTextSize();
		book.findViewById(R.id.btn_size).performClick();
		View style = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		clickItem(style, R.id.layout_tool_bg, 2);
		assertEquals(Color.parseColor(book.getResources().getStringArray(R.array.reader_bg_colors)[2]),
				((ColorDrawable) page(book).getBackground()).getColor());
		// The right end of the size bar is the largest size: the chapter is laid out again in it.
		View bar = ((ViewGroup) style.findViewById(R.id.textsize_progress_bar)).getChildAt(0);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5);
		AppDriver.waitFor(() -> book.mContentHandler.getCurrentSizePosition() == 6 && book.mReaderAdapter != null, 10000);
		AppDriver.idle(300);
		assertTrue(draw(book).getDrawnTextEvent(0).paint.getTextSize() > size);

		book.findViewById(R.id.btn_search).performClick();
		View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) search.findViewById(R.id.edit_search)).setText("最後");
		search.findViewById(R.id.btn_search).performClick();
		ListView results = (ListView) search.findViewById(R.id.listView);
		AppDriver.waitFor(() -> results.getAdapter().getCount() == 1, 10000);
		results.performItemClick(null, 0, 0);
		AppDriver.waitFor(() -> book.mCurrentChapter == 1 && book.mReaderAdapter != null && label(book).equals("3/3"), 10000);
		assertTrue(drawn(book).startsWith("第二章 結束\n書裡的最後一段話。"));
	}

	@Test
	public void fontTableFromTheServerConvertsStoreAndReaderTextBothWays() throws Exception {
		MainActivity main = AppDriver.startToMain(R.id.btn_simple);
		File table = new File(CacheHandler.getInstance().getSpecifyDir(main, "font"), "ts.tab");
		AppDriver.waitFor(() -> CacheHandler.getInstance().getFontUrl(main) != null, 10000);
		assertTrue(table.length() > 1000);

		assertEquals("简明英汉词典", ((TextView) AppDriver.bookDetail("201").findViewById(R.id.bd_book_name)).getText().toString());

		BookActivity book = open(makeBook("9105", false), false, "1", 0.1, "1");
		assertTrue(drawn(book).startsWith("第一章 開始\n這是一本測試書。"));
		book.findViewById(R.id.btn_size).performClick();
		View style = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		style.findViewById(R.id.btn_simplified).performClick();
		AppDriver.idle(200);
		assertTrue(drawn(book).startsWith("第一章 开始\n这是一本测试书。"));
		style.findViewById(R.id.btn_traditional).performClick();
		AppDriver.idle(200);
		assertTrue(drawn(book).startsWith("第一章 開始\n這是一本測試書。"));
	}
}
