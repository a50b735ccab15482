// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: a plain reflowable reader view.
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the book once attached to a window (Book.open: the unzipped folder next to the book file), reads every
 * chapter through the SkyProvider and keeps its text (Book.text); offsets everywhere index that text.
 * Paging is simple: a page holds cols x rows character cells (whitespace runs take one cell), cols and rows being
 * the view size less the gap ratios divided by the font size and the line height (font size x line spacing %).
 * The page's text is drawn on that cell grid, one character a cell (black, or light grey on a dark background colour
 * such as night mode's), with highlights behind it (in front with setDrawingHighlightOnFront); the selection, carets
 * and the bookmark over it. The current chapter is also loaded whole in one WebView, where scripts run (with the
 * ScriptListener's script and style added), scrolled by one view height per page; what the page script changes
 * there does not change the drawn text. Taps: navigation areas, bookmark rect, note icon, highlight, then the link
 * (a href) or picture (img src) in the chapter's markup at the tapped cell, else onClick; a fling turns the page; a
 * long press selects the word (or up to 10 letters either side) and dragging extends it. Licence keys are only stored.
 */
public class ReflowableControl extends RelativeLayout {
	static final String ERROR_PAGE = "This page contains the following errors:";

	public int bookCode;
	public int selectorColor = Color.BLUE;
	public ArrayList<WebView> webViews = new ArrayList<WebView>();

	private final WebView webView;
	private final GestureDetector gestures;
	private String baseDirectory = "", bookName, licenseKey, fontName = "", fontUnit = "px";
	private int fontSize = 20, lineSpacing = 150, selectionColor = 0x4433b5e5;
	private double horizontalGapRatio, verticalGapRatio, startPosition, navigationAreaRatio = 0.1;
	private boolean navigationAreaEnabled = true, globalPagination, customDrawHighlight, customDrawCaret, paging, highlightOnFront;
	private SkyProvider provider;
	private ContentListener contentListener;
	private HighlightListener highlightListener;
	private PageMovedListener pageMovedListener;
	private SelectionListener selectionListener;
	private SearchListener searchListener;
	private StateListener stateListener;
	private BookmarkListener bookmarkListener;
	private ScriptListener scriptListener;
	private PagingListener pagingListener;
	private ClickListener clickListener;

	private Book book;
	private String[] texts;
	private int[][] pages;
	private int chapter = -1, pageIndex, cols = 1, rows = 1, cellWidth = 1, lineHeight = 1, left, top;
	private Highlights highlights = new Highlights();
	private Highlight selection, searchMark;
	private int selectionAnchor;
	private boolean selecting, bookmarked;
	private String searchKey;
	private int searchChapter, searchUnique, searchTotal;

	public ReflowableControl(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webViews.add(webView);
		// Fills its parent unless the caller sets other layout parameters.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					if (e2.getX() < e1.getX()) {
						gotoRight();
					} else {
						gotoLeft();
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				select((int) e.getX(), (int) e.getY());
			}
		});
	}

	// --- setup ---

	public void setBookPath(String path) {
		File file = new File(path);
		baseDirectory = file.getParent();
		bookName = file.getName();
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	/** Only stored: the licence is the vendor's to check. */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setFont(String name, int size) {
		fontName = name;
		fontSize = size;
	}

	public void setFontSize(int size) {
		fontSize = size;
	}

	public void setFontUnit(String unit) {
		fontUnit = unit;
	}

	/** Percent of the font size. */
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setHorizontalGapRatio(double ratio) {
		horizontalGapRatio = ratio;
	}

	public void setVerticalGapRatio(double ratio) {
		verticalGapRatio = ratio;
	}

	/** Where the book opens; below 0 means the start. */
	public void setStartPositionInBook(double position) {
		startPosition = position;
	}

	public void setNavigationAreaWidthRatio(double ratio) {
		navigationAreaRatio = ratio;
	}

	public void setNavigationAreaEnabled(boolean enabled) {
		navigationAreaEnabled = enabled;
	}

	public void setContentProvider(SkyProvider provider) {
		this.provider = provider;
	}

	public void setGlobalPagination(boolean globalPagination) {
		this.globalPagination = globalPagination;
	}

	public void setCustomDrawHighlight(boolean custom) {
		customDrawHighlight = custom;
	}

	public void setCustomDrawCaret(boolean custom) {
		customDrawCaret = custom;
	}

	public void setSelectorColor(int color) {
		selectorColor = color;
	}

	public void setSelectionColor(int color) {
		selectionColor = color;
	}

	public void setDrawingHighlightOnFront(boolean front) {
		highlightOnFront = front;
	}

	public void useSoftwareLayer() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	// Page images, transitions, landscape/rotation, media, iframe and background options: this stand-in shows
	// single pages without animation and no media, so these settings have no effect.
	public void setPagesStackImage(Bitmap image) {}
	public void setPagesCenterImage(Bitmap image) {}
	public void setExtractText(boolean extract) {}
	public void setDoublePagedForLandscape(boolean doublePaged) {}
	public void setRotationLocked(boolean locked) {}
	public void setFullSearch(boolean fullSearch) {}
	public void setRawTextRequired(boolean required) {}
	public void setPageTransition(PageTransition transition) {}
	public void setSequenceBasedForMediaOverlay(boolean sequenceBased) {}
	public void setImmersiveMode(boolean immersive) {}
	public void setMaxSizeForBackground(int size) {}
	public void setSendingEventsToIFrameEnabled(boolean enabled) {}
	public void setSendingEventsToVideoEnabled(boolean enabled) {}
	public void setSendingEventsToAudioEnabled(boolean enabled) {}
	public void setFingerTractionForSlide(boolean traction) {}
	public void setGlobalPaging(boolean globalPaging) {}
	public void setGlobalOffset(boolean globalOffset) {}
	public void setCurlQuality(double quality) {}

	// --- listeners ---

	public void setHighlightListener(HighlightListener listener) {
		highlightListener = listener;
	}

	public void setPageMovedListener(PageMovedListener listener) {
		pageMovedListener = listener;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	public void setContentListener(ContentListener listener) {
		contentListener = listener;
	}

	public void setBookmarkListener(BookmarkListener listener) {
		bookmarkListener = listener;
	}

	public void setScriptListener(ScriptListener listener) {
		scriptListener = listener;
	}

	public void setPagingListener(PagingListener listener) {
		pagingListener = listener;
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	// --- queries ---

	public boolean isGlobalPagination() {
		return globalPagination;
	}

	public boolean isPaging() {
		return paging;
	}

	public boolean isRTL() {
		return book != null && book.rtl;
	}

	public NavPoints getNavPoints() {
		return book == null ? new NavPoints() : book.navPoints;
	}

	public int getNumberOfChapters() {
		return book == null ? 0 : book.spine.size();
	}

	public String getChapterTitle(int chapterIndex) {
		return book == null || chapterIndex < 0 || chapterIndex >= book.titles.length ? null : book.titles[chapterIndex];
	}

	public Book getBook() {
		return book;
	}

	/** The shown page (all zero before the book is open). */
	public PageInformation getPageInformation() {
		PageInformation pi = new PageInformation();
		pi.bookCode = bookCode;
		if (chapter < 0) {
			return pi;
		}
		pi.chapterIndex = chapter;
		pi.pageIndex = pageIndex;
		pi.numberOfPagesInChapter = pages[chapter].length;
		for (int i = 0; i < pages.length; i++) {
			pi.numberOfPagesInBook += pages[i].length;
			if (i < chapter) {
				pi.pageIndexInBook += pages[i].length;
			}
		}
		pi.pageIndexInBook += pageIndex;
		pi.startOffset = pageStart();
		pi.endOffset = pageEnd();
		pi.pagePositionInChapter = (double) pageIndex / pages[chapter].length;
		pi.pagePositionInBook = (chapter + pi.pagePositionInChapter) / pages.length;
		pi.chapterTitle = book.titles[chapter];
		String description = texts[chapter].substring(pi.startOffset, pi.endOffset).replaceAll("\\s+", " ").trim();
		pi.pageDescription = description.length() > 100 ? description.substring(0, 100) : description;
		return pi;
	}

	// --- opening and paging ---

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (book == null) {
			post(new Runnable() {
				@Override
				public void run() {
					open();
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (book != null && w > 0 && h > 0) {
			post(new Runnable() {
				@Override
				public void run() {
					reloadLayout();
				}
			});
		}
	}

	private void open() {
		if (book != null || bookName == null) {
			return;
		}
		state(State.LOADING);
		if (provider == null) {
			provider = new SkyProvider();
		}
		provider.contentListener = contentListener;
		book = Book.open(baseDirectory, bookName, provider);
		texts = new String[book.spine.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = Book.text(chapterHtml(i));
		}
		paginate();
		state(State.NORMAL);
		gotoPageByPagePositionInBook(startPosition);
	}

	/** The chapter as the provider serves it; an error page when it cannot be read. */
	private String chapterHtml(int chapterIndex) {
		String path = book.spine.get(chapterIndex);
		try {
			String html = provider.readText(book.dir.getPath(), path);
			if (html != null) {
				return html;
			}
		} catch (Exception e) {
			Log.w("ReflowableControl", "cannot read " + path, e);
		}
		return "<html><head></head>\n<body><p>" + ERROR_PAGE + "</p>\n<p>" + path + " could not be read.</p></body></html>";
	}

	private void paginate() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		cellWidth = Math.max(1, fontSize);
		lineHeight = Math.max(cellWidth, cellWidth * lineSpacing / 100);
		cols = Math.max(1, (int) (width * (1 - horizontalGapRatio / 2)) / cellWidth);
		rows = Math.max(1, (int) (height * (1 - verticalGapRatio / 2)) / lineHeight);
		left = (width - cols * cellWidth) / 2;
		top = (height - rows * lineHeight) / 2;
		boolean report = globalPagination && pagingListener != null;
		paging = true;
		if (report) {
			pagingListener.onPagingStarted(bookCode);
		}
		int offset = chapter < 0 ? 0 : pageStart();
		pages = new int[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			pages[i] = breakPages(texts[i], cols * rows);
			if (report) {
				PagingInformation info = new PagingInformation();
				info.chapterIndex = i;
				info.width = width;
				info.height = height;
				info.numberOfPagesInChapter = pages[i].length;
				pagingListener.onPaged(info);
			}
		}
		// The shown text stays shown: the page index follows it into the new table before paging is reported.
		pageIndex = chapter < 0 ? 0 : pageOf(chapter, offset);
		paging = false;
		if (report) {
			pagingListener.onPagingFinished(bookCode);
		}
	}

	/** Start offsets of the pages of one chapter text. */
	private static int[] breakPages(String text, int cellsPerPage) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		ArrayList<Integer> starts = new ArrayList<Integer>();
		starts.add(0);
		for (int i = 0, cells = 0; i < end; i++) {
			if (startsCell(text, i, 0)) {
				if (cells == cellsPerPage) {
					starts.add(i);
					cells = 0;
				}
				cells++;
			}
		}
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = starts.get(i);
		}
		return result;
	}

	private static boolean startsCell(String text, int i, int from) {
		return i == from || !(Character.isWhitespace(text.charAt(i)) && Character.isWhitespace(text.charAt(i - 1)));
	}

	private void state(State state) {
		if (stateListener != null) {
			stateListener.onStateChanged(state);
		}
	}

	/** Pages again with the current settings and size, keeping the page start shown. */
	public void reloadLayout() {
		if (book == null) {
			return;
		}
		int ci = chapter, offset = chapter < 0 ? 0 : pageStart();
		state(State.LOADING);
		paginate();
		chapter = -1;
		gotoOffset(ci, offset);
		state(State.NORMAL);
	}

	public void reload() {
		reloadLayout();
	}

	public void changeFont(String name, int size) {
		setFont(name, size);
		reloadLayout();
	}

	public void changeLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
		reloadLayout();
	}

	// Paging runs at once in this stand-in, so there is no task to stop.
	public void stopPagingTask() {}
	public void stopSyncTask() {}

	/** Fetches the chapter's highlights again and redraws. */
	public void repaintAll() {
		if (chapter >= 0) {
			fetchHighlights();
			bookmarked = bookmarkListener != null && bookmarkListener.isBookmarked(getPageInformation());
		}
		invalidate();
	}

	// --- navigation ---

	private void loadChapter(int chapterIndex) {
		chapter = chapterIndex;
		String html = chapterHtml(chapterIndex);
		String style = "body{font-family:'" + fontName + "';font-size:" + fontSize + fontUnit + ";line-height:" + lineSpacing + "%;}";
		String script = null;
		if (scriptListener != null) {
			String extra = scriptListener.getStyleForChapter(chapterIndex);
			style += extra == null ? "" : extra;
			script = scriptListener.getScriptForChapter(chapterIndex);
		}
		html = insertBefore(html, "</head>", "<style>" + style + "</style>");
		if (script != null) {
			html = insertBefore(html, "</body>", "<script>" + script + "</script>");
		}
		webView.loadDataWithBaseURL(chapterUrl(), html, "text/html", "UTF-8", null);
		fetchHighlights();
		if (pageMovedListener != null) {
			pageMovedListener.onChapterLoaded(chapterIndex);
		}
	}

	private static String insertBefore(String html, String tag, String added) {
		int i = html.indexOf(tag);
		return i < 0 ? html + added : html.substring(0, i) + added + html.substring(i);
	}

	private String chapterUrl() {
		return "file://" + new File(book.dir, book.spine.get(chapter)).getAbsolutePath();
	}

	private void fetchHighlights() {
		Highlights fetched = highlightListener == null ? null : highlightListener.getHighlightsForChapter(chapter);
		highlights = fetched == null ? new Highlights() : fetched;
	}

	private void moveTo(int chapterIndex, int page) {
		if (selection != null) {
			cancelSelection();
		}
		if (chapterIndex != chapter) {
			loadChapter(chapterIndex);
		}
		pageIndex = Math.max(0, Math.min(page, pages[chapterIndex].length - 1));
		if (searchMark != null && (searchMark.chapterIndex != chapter || searchMark.endOffset <= pageStart() || searchMark.startOffset >= pageEnd())) {
			searchMark = null;
		}
		webView.scrollTo(0, pageIndex * webView.getHeight());
		PageInformation info = getPageInformation();
		bookmarked = bookmarkListener != null && bookmarkListener.isBookmarked(info);
		invalidate();
		if (pageMovedListener != null) {
			pageMovedListener.onPageMoved(info);
		}
	}

	private void gotoOffset(int chapterIndex, int offset) {
		if (pages == null || chapterIndex < 0 || chapterIndex >= pages.length) {
			return;
		}
		moveTo(chapterIndex, pageOf(chapterIndex, offset));
	}

	/** The page of the chapter that holds offset. */
	private int pageOf(int chapterIndex, int offset) {
		int page = 0;
		while (page + 1 < pages[chapterIndex].length && pages[chapterIndex][page + 1] <= offset) {
			page++;
		}
		return page;
	}

	private void gotoNext(boolean forward) {
		if (chapter < 0) {
			return;
		}
		if (forward && pageIndex + 1 < pages[chapter].length) {
			moveTo(chapter, pageIndex + 1);
		} else if (forward && chapter + 1 < pages.length) {
			moveTo(chapter + 1, 0);
		} else if (!forward && pageIndex > 0) {
			moveTo(chapter, pageIndex - 1);
		} else if (!forward && chapter > 0) {
			moveTo(chapter - 1, pages[chapter - 1].length - 1);
		} else if (pageMovedListener != null) {
			pageMovedListener.onFailedToMove(!forward);
		}
	}

	public void gotoLeft() {
		gotoNext(isRTL());
	}

	public void gotoRight() {
		gotoNext(!isRTL());
	}

	public void gotoPageByPagePositionInBook(double position) {
		if (pages == null || pages.length == 0) {
			return;
		}
		// The small additions absorb rounding, e.g. of a position saved as a float.
		double p = Math.max(0, Math.min(position, 1)) * pages.length;
		int ci = Math.min(pages.length - 1, (int) (p + 1e-4));
		moveTo(ci, (int) ((p - ci) * pages[ci].length + 1e-3));
	}

	/** Fetches the chapter's highlights again (as a chapter load does), then goes to the highlight's page. */
	public void gotoPageByHighlight(Highlight highlight) {
		if (highlight.chapterIndex == chapter) {
			fetchHighlights();
		}
		gotoOffset(highlight.chapterIndex, highlight.startOffset);
	}

	public void gotoPageByNavPoint(NavPoint navPoint) {
		gotoAnchor(navPoint.chapterIndex, navPoint.anchor);
	}

	/** Goes to the hit and marks it in the given colour (a forSearch highlight) while it is on the page. */
	public void gotoPageBySearchResult(SearchResult result, int color) {
		searchMark = new Highlight();
		searchMark.bookCode = bookCode;
		searchMark.chapterIndex = result.chapterIndex;
		searchMark.startOffset = result.startOffset;
		searchMark.endOffset = result.endOffset;
		searchMark.color = color;
		searchMark.forSearch = true;
		gotoOffset(result.chapterIndex, result.startOffset);
	}

	/** The page holding the element with this id (or name) in the chapter, or its first page. */
	private void gotoAnchor(int chapterIndex, String anchor) {
		int offset = 0;
		if (anchor.length() > 0 && pages != null && chapterIndex < pages.length) {
			String html = chapterHtml(chapterIndex);
			int i = html.indexOf("id=\"" + anchor + "\"");
			if (i < 0) {
				i = html.indexOf("name=\"" + anchor + "\"");
			}
			if (i > 0) {
				offset = Book.text(html.substring(0, html.lastIndexOf('<', i) + 1)).length();
			}
		}
		gotoOffset(chapterIndex, offset);
	}

	// --- script ---

	public void executeJavascript(String script) {
		webView.evaluateJavascript(script, null);
	}

	public void executeScript(String script) {
		for (WebView view : webViews) {
			view.evaluateJavascript(script, null);
		}
	}

	// --- highlights and selection ---

	/** Marks the current selection; no selection, no mark. */
	public void markSelection(int color, String note) {
		if (selection == null) {
			return;
		}
		Highlight highlight = selection;
		selection = null;
		selecting = false;
		highlight.color = color;
		highlight.note = note;
		highlight.isNote = note != null && note.length() > 0;
		if (highlightListener != null) {
			highlightListener.onHighlightInserted(highlight);
		}
		repaintAll();
	}

	public void changeHighlightColor(Highlight highlight, int color) {
		highlight.color = color;
		if (highlightListener != null) {
			highlightListener.onHighlightUpdated(highlight);
		}
		repaintAll();
	}

	public void changeHighlightNote(Highlight highlight, String note) {
		highlight.note = note;
		highlight.isNote = note != null && note.length() > 0;
		if (highlightListener != null) {
			highlightListener.onHighlightUpdated(highlight);
		}
		repaintAll();
	}

	public void deleteHighlight(Highlight highlight) {
		if (highlight == searchMark) {
			searchMark = null;
		} else if (highlightListener != null) {
			highlightListener.onHighlightDeleted(highlight);
		}
		repaintAll();
	}

	private Highlight newHighlight(int start, int end) {
		Highlight h = new Highlight();
		h.bookCode = bookCode;
		h.chapterIndex = chapter;
		h.startOffset = start;
		h.endOffset = end;
		h.text = texts[chapter].substring(start, end);
		PageInformation pi = getPageInformation();
		h.pagePositionInBook = pi.pagePositionInBook;
		h.pagePositionInChapter = pi.pagePositionInChapter;
		return h;
	}

	private void select(int x, int y) {
		int offset = offsetAt(x, y);
		String text = chapter < 0 ? "" : texts[chapter];
		if (offset < 0 || !Character.isLetterOrDigit(text.charAt(offset))) {
			return;
		}
		int start = offset, end = offset + 1;
		while (start > Math.max(pageStart(), offset - 10) && Character.isLetterOrDigit(text.charAt(start - 1))) {
			start--;
		}
		while (end < Math.min(pageEnd(), offset + 11) && Character.isLetterOrDigit(text.charAt(end))) {
			end++;
		}
		selection = newHighlight(start, end);
		selectionAnchor = start;
		selecting = true;
		invalidate();
		if (selectionListener != null) {
			ArrayList<Rect> rects = rectsFor(start, end);
			selectionListener.selectionStarted(selection, rects.get(0), rects.get(rects.size() - 1));
		}
	}

	private void cancelSelection() {
		selection = null;
		selecting = false;
		invalidate();
		if (selectionListener != null) {
			selectionListener.selectionCancelled();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (selecting && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
			int offset = offsetAt((int) event.getX(), (int) event.getY());
			if (offset >= 0) {
				Highlight old = selection;
				selection = newHighlight(Math.min(selectionAnchor, offset), Math.max(old.endOffset, offset + 1));
			}
			ArrayList<Rect> rects = rectsFor(selection.startOffset, selection.endOffset);
			invalidate();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				selecting = false;
			}
			if (selectionListener != null && event.getAction() == MotionEvent.ACTION_MOVE) {
				selectionListener.selectionChanged(selection, rects.get(0), rects.get(rects.size() - 1));
			} else if (selectionListener != null) {
				selectionListener.selectionEnded(selection, rects.get(0), rects.get(rects.size() - 1));
			}
			return true;
		}
		gestures.onTouchEvent(event);
		return true;
	}

	private void tap(int x, int y) {
		if (selection != null) {
			cancelSelection();
			return;
		}
		if (navigationAreaEnabled && x < getWidth() * navigationAreaRatio) {
			gotoLeft();
			return;
		}
		if (navigationAreaEnabled && x > getWidth() * (1 - navigationAreaRatio)) {
			gotoRight();
			return;
		}
		if (chapter < 0) {
			return;
		}
		if (bookmarkListener != null) {
			Rect rect = bookmarkListener.getBookmarkRect(bookmarked);
			if (rect != null && rect.contains(x, y)) {
				bookmarkListener.onBookmarkHit(getPageInformation(), bookmarked);
				return;
			}
		}
		for (int i = 0; i < highlights.getSize() && highlightListener != null; i++) {
			Highlight h = highlights.getHighlight(i);
			ArrayList<Rect> rects = h.chapterIndex == chapter ? rectsFor(h.startOffset, h.endOffset) : new ArrayList<Rect>();
			if (rects.isEmpty()) {
				continue;
			}
			if (noteIconRect(h, rects) != null && noteIconRect(h, rects).contains(x, y)) {
				highlightListener.onNoteIconHit(h);
				return;
			}
			for (Rect rect : rects) {
				if (rect.contains(x, y)) {
					highlightListener.onHighlightHit(h, x, y, rects.get(0), rects.get(rects.size() - 1));
					return;
				}
			}
		}
		if (clickListener == null) {
			return;
		}
		Matcher hit = hitAt(offsetAt(x, y));
		if (hit != null && hit.group(1).equals("img")) {
			clickListener.onImageClicked(x, y, "file://" + new File(book.dir, Book.resolve(book.spine.get(chapter), hit.group(2))).getAbsolutePath());
		} else if (hit != null) {
			link(x, y, hit.group(2));
		} else {
			clickListener.onClick(x, y);
		}
	}

	/**
	 * The link or picture at offset in the chapter's markup (group 1 "a" or "img", group 2 its href or src), null
	 * when none: a link by its text, a picture by the cell where it stands.
	 */
	private Matcher hitAt(int offset) {
		String html = chapterHtml(chapter);
		Matcher m = Pattern.compile("<(a|img)\\s[^>]*?(?:href|src)=\"([^\"]*)\"[^>]*>").matcher(html);
		while (offset >= 0 && m.find()) {
			int start = Book.text(html.substring(0, m.start())).length();
			if (m.group(1).equals("img") ? offset <= start && texts[chapter].substring(offset, start).trim().isEmpty()
					: offset >= start && offset < Book.text(html.substring(0, Math.max(m.end(), html.indexOf("</a>", m.end())))).length()) {
				return m;
			}
		}
		return null;
	}

	/** A link inside the book goes to its chapter; any other goes to onLinkClicked, as the markup writes it. */
	private void link(int x, int y, String href) {
		if (clickListener.ignoreLink(x, y, href)) {
			return;
		}
		String path = href.indexOf(':') < 0 ? Book.resolve(book.spine.get(chapter), href) : "";
		int hash = path.indexOf('#');
		int target = book.spine.indexOf(hash < 0 ? path : path.substring(0, hash));
		if (target >= 0) {
			gotoAnchor(target, hash < 0 ? "" : path.substring(hash + 1));
		} else {
			clickListener.onLinkClicked(x, y, href);
		}
	}

	// --- the cell grid ---

	private int pageStart() {
		return pages[chapter][pageIndex];
	}

	private int pageEnd() {
		return pageIndex + 1 < pages[chapter].length ? pages[chapter][pageIndex + 1] : texts[chapter].length();
	}

	/** Cell number on the shown page of the character at offset. */
	private int cellOf(int offset) {
		int cell = -1;
		for (int i = pageStart(); i <= offset; i++) {
			if (startsCell(texts[chapter], i, pageStart())) {
				cell++;
			}
		}
		return Math.max(0, cell);
	}

	/** Offset of the character under (x, y) on the shown page, -1 when none. */
	private int offsetAt(int x, int y) {
		if (chapter < 0 || pageEnd() <= pageStart()) {
			return -1;
		}
		int row = Math.max(0, Math.min(rows - 1, (y - top) / lineHeight));
		int col = Math.max(0, Math.min(cols - 1, (x - left) / cellWidth));
		int target = row * cols + col, cell = -1;
		for (int i = pageStart(); i < pageEnd(); i++) {
			if (startsCell(texts[chapter], i, pageStart()) && ++cell == target) {
				return i;
			}
		}
		return pageEnd() - 1;
	}

	/** One rectangle per line of the part of [start, end) on the shown page. */
	private ArrayList<Rect> rectsFor(int start, int end) {
		ArrayList<Rect> rects = new ArrayList<Rect>();
		start = Math.max(start, pageStart());
		end = Math.min(end, pageEnd());
		if (start >= end) {
			return rects;
		}
		int last = cellOf(end - 1) + 1;
		for (int cell = cellOf(start); cell < last;) {
			int row = cell / cols, stop = Math.min(last, (row + 1) * cols);
			rects.add(new Rect(left + (cell % cols) * cellWidth, top + row * lineHeight, left + ((stop - 1) % cols + 1) * cellWidth, top + (row + 1) * lineHeight));
			cell = stop;
		}
		return rects;
	}

	/** Where a note's icon sits: after the end of its last line. Null for a highlight without a note. */
	private Rect noteIconRect(Highlight h, ArrayList<Rect> rects) {
		if (h.note == null || h.note.length() == 0) {
			return null;
		}
		Rect end = rects.get(rects.size() - 1);
		return new Rect(end.right, end.top, end.right + lineHeight, end.bottom);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (chapter < 0) {
			return;
		}
		if (highlightOnFront) {
			drawText(canvas);
		}
		Paint paint = new Paint();
		for (int i = 0; i <= highlights.getSize(); i++) {
			Highlight h = i < highlights.getSize() ? highlights.getHighlight(i) : searchMark;
			if (h == null || h.chapterIndex != chapter) {
				continue;
			}
			ArrayList<Rect> rects = rectsFor(h.startOffset, h.endOffset);
			for (Rect rect : rects) {
				if (customDrawHighlight && highlightListener != null) {
					highlightListener.onDrawHighlightRect(canvas, h, rect);
				} else {
					paint.setColor(h.color);
					paint.setAlpha(0x60);
					canvas.drawRect(rect, paint);
				}
			}
			Rect icon = rects.isEmpty() || highlightListener == null ? null : noteIconRect(h, rects);
			Bitmap bitmap = icon == null ? null : highlightListener.getNoteIconBitmapForColor(h.color, h.style);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, icon, null);
			}
		}
		if (!highlightOnFront) {
			drawText(canvas);
		}
		if (selection != null) {
			ArrayList<Rect> rects = rectsFor(selection.startOffset, selection.endOffset);
			paint.setColor(selectionColor);
			for (Rect rect : rects) {
				canvas.drawRect(rect, paint);
			}
			for (int i = 0; i < 2 && !rects.isEmpty(); i++) {
				Rect rect = rects.get(i == 0 ? 0 : rects.size() - 1);
				Caret caret = new Caret();
				caret.isFirst = i == 0;
				caret.x = caret.isFirst ? rect.left : rect.right - cellWidth;
				caret.y = rect.centerY();
				caret.width = cellWidth;
				caret.height = lineHeight;
				if (customDrawCaret && highlightListener != null) {
					highlightListener.onDrawCaret(canvas, caret);
				} else {
					paint.setColor(selectorColor);
					int cx = caret.isFirst ? caret.x : caret.x + caret.width;
					canvas.drawRect(cx - 2, rect.top, cx + 2, rect.bottom, paint);
				}
			}
		}
		if (bookmarkListener != null) {
			Bitmap bitmap = bookmarkListener.getBookmarkBitmap(bookmarked);
			Rect rect = bookmarkListener.getBookmarkRect(bookmarked);
			if (bitmap != null && rect != null) {
				canvas.drawBitmap(bitmap, null, rect, null);
			}
		}
	}

	/** The shown page's text, each character in its cell (a white space run leaves its cell blank). */
	private void drawText(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int background = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE;
		paint.setColor(Color.luminance(background) < 0.5f ? Color.LTGRAY : Color.BLACK);
		paint.setTextSize(cellWidth);
		float baseline = (lineHeight - paint.ascent() - paint.descent()) / 2;
		String text = texts[chapter];
		for (int i = pageStart(), cell = 0; i < pageEnd(); i++) {
			if (startsCell(text, i, pageStart())) {
				if (!Character.isWhitespace(text.charAt(i))) {
					canvas.drawText(text, i, i + 1, left + cell % cols * cellWidth, top + cell / cols * lineHeight + baseline, paint);
				}
				cell++;
			}
		}
	}

	// --- search: one chapter per step; the listener calls searchMore() for the next ---

	private final Runnable searchStep = new Runnable() {
		@Override
		public void run() {
			searchChapter();
		}
	};

	/** Searches from the first chapter; onSearchFinishedForChapter follows each chapter. */
	public void searchKey(String key) {
		stopSearch();
		searchKey = key;
		searchChapter = 0;
		searchUnique = 0;
		searchTotal = 0;
		post(searchStep);
	}

	public void searchMore() {
		if (searchKey != null) {
			removeCallbacks(searchStep);
			post(searchStep);
		}
	}

	public void pauseSearch() {
		removeCallbacks(searchStep);
	}

	public void stopSearch() {
		removeCallbacks(searchStep);
		searchKey = null;
	}

	private void searchChapter() {
		if (searchKey == null || texts == null || searchListener == null || searchKey.length() == 0) {
			return;
		}
		SearchResult summary = new SearchResult();
		summary.text = searchKey;
		if (searchChapter >= texts.length) {
			summary.chapterIndex = texts.length - 1;
			summary.numberOfSearchedInChapter = searchTotal;
			searchKey = null;
			searchListener.onSearchFinished(summary);
			return;
		}
		String key = searchKey, text = texts[searchChapter];
		summary.chapterIndex = searchChapter++;
		for (int i = text.indexOf(key); i >= 0 && searchKey != null; i = text.indexOf(key, i + key.length())) {
			SearchResult result = new SearchResult();
			result.chapterIndex = summary.chapterIndex;
			result.startOffset = i;
			result.endOffset = i + key.length();
			result.text = text.substring(Math.max(0, i - 10), Math.min(text.length(), i + key.length() + 10)).replaceAll("\\s+", " ").trim();
			result.uniqueIndex = ++searchUnique;
			result.numberOfSearchedInChapter = ++summary.numberOfSearchedInChapter;
			searchTotal++;
			searchListener.onKeySearched(result);
		}
		if (searchKey != null) {
			searchListener.onSearchFinishedForChapter(summary);
		}
	}
}
