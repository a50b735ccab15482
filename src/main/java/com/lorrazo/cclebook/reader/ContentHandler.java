/*
 * Loads an EPUB-style book unpacked next to its file, splits each spine chapter into pages that
 * fit a given width and height, and serves those pages, notes, collected items and search results
 * to the reader screens. parserDocument must run first: it reads the saved color and size choice,
 * opens the per-user BookCache, and reads the container, package and ncx files into the manifest
 * map, spine list and catalog. parser then lays out the current chapter, from cached page
 * structure when one exists for the text size or through parserNew otherwise, and starts one
 * background thread that paginates the other chapters. The foreground and background paths share
 * mPageMap, mPageCount and mBackgroundChapter, coordinated through mlock and the cancel flag
 * mIsCanleBackground.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;

import com.lorrazo.cclebook.data.DataLoader;
import com.melbeVik.skyepub.SelfSearchResult;
import com.lorrazo.cclebook.reader.data.BookCache;
import com.lorrazo.cclebook.reader.data.BookInfo;
import com.lorrazo.cclebook.reader.data.CollectItem;
import com.lorrazo.cclebook.reader.data.ContentInfo;
import com.lorrazo.cclebook.reader.data.HtmlParser;
import com.lorrazo.cclebook.reader.data.ImageInfo;
import com.lorrazo.cclebook.reader.data.LocInfo;
import com.lorrazo.cclebook.reader.data.PageInfo;
import com.lorrazo.cclebook.reader.data.PagingInfo;
import com.lorrazo.cclebook.reader.data.PullXMLReader;
import com.lorrazo.cclebook.reader.data.ReaderCatalog;
import com.lorrazo.cclebook.reader.data.SelectorInfo;
import com.lorrazo.cclebook.reader.data.TableInfo;
import com.lorrazo.cclebook.reader.data.TextInfo;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ContentHandler {

	/**
	 * Notes keyed by chapter index. mSelectorInfos is the set for the current chapter, and
	 * getSelectorInfos puts a newly created set into this map, so additions to it are included
	 * when the map is saved.
	 */
	private HashMap<Integer, HashSet<SelectorInfo>> mSelectorInfoMap;
	private HashSet<SelectorInfo> mSelectorInfos;
	/**
	 * Collected items keyed by chapter index, kept the same way as the notes: getCollectItems
	 * registers the current chapter's set in this map.
	 */
	private HashMap<Integer, HashSet<CollectItem>> mCollectItemMap;
	private HashSet<CollectItem> mCollectItems;
	private LocInfo mLocInfo;
	private Paint mSelectLinePaint ;
	private Paint mSelectPaint;
	/**
	 * Alpha for the highlight paint, out of 255; 77 is about 30 percent opacity.
	 */
	private int mAlpha = 77;

	/**
	 * A chapter file is found as mContentPath plus mManifestMap.get(mSpineList.get(index)), so the
	 * spine gives reading order and the manifest gives the path; the manifest entry "ncx" gives
	 * the catalog file.
	 */
	private HashMap<String, String> mManifestMap = null;
	private ArrayList<String> mSpineList = null;
	private ArrayList<ReaderCatalog> mCatalogs;
	/**
	 * mRootPath is the book file path without its extension, used as the unpacked folder;
	 * mContentPath is that folder plus the directory of the package file named in container.xml.
	 */
	private String mRootPath = null;
	private String mContentPath = null;

	/**
	 * Pages of the current chapter only; each PagingInfo lists the layouts on one page and the y
	 * bounds where a split layout starts and ends.
	 */
	private ArrayList<PagingInfo> mContentLayoutsList;
	/**
	 * Zero-based spine index of the chapter on screen, replaced by the saved reading location in
	 * parserDocument.
	 */
	private int mCurrentChapter = 1;
	/**
	 * Spine index the background thread is paginating, or -1 when none; parser waits on mlock
	 * while it equals the chapter being opened.
	 */
	private int mBackgroundChapter = -1;
	private Handler mHandler;
	public boolean isChange = false;
	/**
	 * Chapter index to page count for the current text size, loaded from BookCache; mPageCount
	 * starts as the sum of its values and grows as pages are built.
	 */
	private HashMap<Integer, Integer> mPageMap = null;
	private int mPageCount = 0;
	/**
	 * Cached result of getPreChapterCount(); 0 means not yet computed, and parser resets it
	 * whenever a chapter is opened.
	 */
	private int mPreChapterCount = 0;
	/**
	 * Returned when a preceding chapter's page count is not known yet.
	 */
	public static final int Invalib_Position = 9999999;
	public static final int Message_GetPage = 1;
	private BookCache mBookCache;
	/**
	 * Set by a text-size change or recycle(); parserNew, the background loop and parser() stop
	 * when they see it.
	 */
	private boolean mIsCanleBackground = false;
	/**
	 * Set by setTextSizePosition so the next parser() call waits for the old background thread and
	 * recounts pages for the new size.
	 */
	private boolean mIsChageSize = false;
	private Thread mBackgroupThread;

	/**
	 * Text size in dip, taken from mSizeBarValues; createPaint and mTextPaint convert it to
	 * pixels.
	 */
	private int mTextSize = 10;
	private Context mContext;
	private String mCoverPath = null;
	private Paint mTextPaint;
	private String[] mColorStrs;
	private int[] mSizeBarValues;
	private BookInfo mBookInfo;

	/**
	 * Color and size lists come from app resources, and mBookInfo holds the saved indexes into
	 * them. mBookCache stays null until parserDocument, so the methods that use it need that call
	 * first.
	 */
	public ContentHandler(Context context) {
		mContext = context;
		mTextPaint = new Paint();
		mColorStrs = mContext.getResources().getStringArray(R.array.tool_color);
		mSizeBarValues = mContext.getResources().getIntArray(R.array.size_bar);
		mBookInfo = getBookInfo(mContext);
	}

	public String[] getColors() {
		return mColorStrs;
	}

	public int getAlpha()
	{
		return mAlpha;
	}

	public int[] getSizes() {
		return mSizeBarValues;
	}

	/**
	 * Created on first use and kept, so every caller gets the same red paint.
	 */
	public Paint getSelectLinePaint() {
		if (mSelectLinePaint == null) {
			mSelectLinePaint = new Paint();
			mSelectLinePaint.setColor(Color.RED);
		}
		return mSelectLinePaint;
	}

	public Paint getSelectPaint() {
		// Null until setCurrentColorPosition runs, which parserDocument does.
		return mSelectPaint;
	}

	public int getCurrentColorPosition() {
		return mBookInfo.colorPosition;
	}

	public int getCurrentSizePosition() {
		return mBookInfo.textSizePosition;
	}

	/**
	 * The saved textSizePosition must be a valid index into the size_bar array.
	 */
	public int getCurrentSize() {
		return mSizeBarValues[mBookInfo.textSizePosition];
	}

	/**
	 * Adds a leading # when missing and compares case-insensitively, so "ff0000" matches an entry
	 * "#FF0000". Null gives -1, while a color not in the list gives 0, the first entry.
	 */
	public int getColorPosition(String colorstr) {
		if (colorstr == null) {
			return -1;
		}
		if (!colorstr.contains("#")) {
			colorstr = "#" + colorstr;
		}
		for (int i = 0; i < mColorStrs.length; i++) {
			if (colorstr.equalsIgnoreCase(mColorStrs[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Falls back to white only when the color array is missing; position must be in range.
	 */
	public String getColorString(int position) {
		return mColorStrs != null ? mColorStrs[position] : "#ffffff";
	}

	/**
	 * Both flags are raised: running background pagination stops at its next check, and the next
	 * parser() waits for that thread, clears stale counts and loads the page map for the new size.
	 * The choice is saved to preferences at once.
	 */
	public void setTextSizePosition(int position) {
		mIsChageSize = true;
		mIsCanleBackground = true;
		mBookInfo.textSizePosition = position;
		saveBookInfo(mContext, mBookInfo);
		mTextSize = mSizeBarValues[position];
		mTextPaint.setTextSize(Utils.dipToPixels(mContext, mTextSize));
	}

	/**
	 * A new paint per layout, so layouts never share one Paint object; its size follows the
	 * current mTextSize.
	 */
	private Paint createPaint() {
		Paint pt = new Paint();
		pt.setAntiAlias(true);
		pt.setColor(Color.BLACK);
		pt.setTypeface(Typeface.DEFAULT);
		pt.setTextSize(Utils.dipToPixels(mContext, mTextSize));
		return pt;
	}

	/**
	 * Rebuilds the highlight paint from the chosen color with mAlpha, so highlights stay
	 * translucent.
	 */
	public void setCurrentColorPosition(int position) {
		mBookInfo.colorPosition = position;
		saveBookInfo(mContext, mBookInfo);
		mSelectPaint = new Paint();
		mSelectPaint.setColor(Color.parseColor(mColorStrs[mBookInfo.colorPosition]));
		mSelectPaint.setAlpha(mAlpha);
	}

	public LocInfo getLocInfo() {
		if (mLocInfo == null) {
			mLocInfo = new LocInfo();
		}
		return mLocInfo;
	}

	/**
	 * The reading location is saved on every call; notes and collections only when isChange is
	 * set. Needs mBookCache from parserDocument.
	 */
	public void saveNS() {
		mBookCache.saveReadLoc(mLocInfo);
		if (isChange) {
			mBookCache.saveNote(mSelectorInfoMap);
			mBookCache.saveCollect(mCollectItemMap);
		}
	}

	/**
	 * Returns the cached value once it is nonzero, and returns 0 while no pages are counted. A
	 * result of Invalib_Position is not cached, so the sum is retried on the next call.
	 */
	public int getPreChapterCount() {
		if (mPreChapterCount != 0 || mPageCount == 0) {
			return mPreChapterCount;
		}
		if (mPageMap == null) {
			return 0;
		}
		// This sums the page counts of chapters 0 to current-1; for example, {0:12, 1:30} gives 42
		// before chapter 2. A chapter not yet paginated yields Invalib_Position.
		int index = 0;
		for (int i = 0; i < mCurrentChapter; i++) {
			if (mCurrentChapter == i) {
				return Invalib_Position;
			} else {
				if (mPageMap.containsKey(i)) {
					index += mPageMap.get(i);
				} else {
					return Invalib_Position;
				}
			}
		}
		mPreChapterCount = index;
		return mPreChapterCount;
	}

	/**
	 * Same sum for any chapter, without caching; chapter 0 gives 0.
	 */
	public int getPreChapterCount(int chapter) {
		if (mPageMap == null) {
			return 0;
		}
		int index = 0;
		for (int i = 0; i < chapter; i++) {
			if (chapter == i) {
				return Invalib_Position;
			} else {
				if (mPageMap.containsKey(i)) {
					index += mPageMap.get(i);
				} else {
					return Invalib_Position;
				}
			}
		}
		return index;
	}

	public int getPageCount() {
		return mPageCount;
	}

	/**
	 * Flattens the collected items of all chapters; returns null, not an empty list, when there
	 * are none.
	 */
	public ArrayList<CollectItem> createCollectItemList() {
		ArrayList<CollectItem> items = null;
		if (mCollectItemMap == null) {
			return items;
		}
		for (HashSet<CollectItem> set : mCollectItemMap.values()) {
			for (CollectItem osi : set) {
				if (items == null) {
					items = new ArrayList<CollectItem>();
				}
				items.add(osi);
			}
		}
		return items;
	}

	/**
	 * Creates the current chapter's set on first use and registers it in the map under
	 * mCurrentChapter, so callers can add to it directly.
	 */
	public HashSet<CollectItem> getCollectItems() {
		if (mCollectItemMap == null) {
			mCollectItemMap = new HashMap<Integer, HashSet<CollectItem>>();
		}
		if (mCollectItems == null) {
			mCollectItems = new HashSet<CollectItem>();
			mCollectItemMap.put(mCurrentChapter, mCollectItems);
		}
		return mCollectItems;
	}

	/**
	 * Flattens the notes of all chapters; null when there are none.
	 */
	public ArrayList<SelectorInfo> createSelectorInfoList() {
		ArrayList<SelectorInfo> items = null;
		if (mSelectorInfoMap == null) {
			return items;
		}
		for (HashSet<SelectorInfo> set : mSelectorInfoMap.values()) {
			for (SelectorInfo osi : set) {
				if (items == null) {
					items = new ArrayList<SelectorInfo>();
				}
				items.add(osi);
			}
		}
		return items;
	}

	public HashSet<SelectorInfo> getSelectorInfos() {
		if (mSelectorInfoMap == null) {
			mSelectorInfoMap = new HashMap<Integer, HashSet<SelectorInfo>>();
		}
		if (mSelectorInfos == null) {
			mSelectorInfos = new HashSet<SelectorInfo>();
			mSelectorInfoMap.put(mCurrentChapter, mSelectorInfos);
		}
		return mSelectorInfos;
	}

	/**
	 * Width in pixels of one character with the body paint, rounded up, so 7.2 becomes 8.
	 */
	public int getCharWidth(char c) {
		float[] widths = new float[1];
		mTextPaint.getTextWidths(String.valueOf(c), widths);
		return (int) Math.ceil(widths[0]);
	}

	public ArrayList<ReaderCatalog> getCatalogs() {
		return mCatalogs;
	}

	public int getChapter() {
		return mCurrentChapter;
	}

	/**
	 * Finds the page showing a character index of a paragraph. A non-text layout matches on
	 * paragraph alone. A text layout that is first or last on a split page is clipped to that
	 * page's y range before its first and last positions are compared, so a paragraph spread over
	 * two pages is found on the page that holds the index. Returns 0 when nothing matches.
	 */
	public int getPageFromPI(int paragraph, int index) {
		for (int j = 0; j < mContentLayoutsList.size(); j++) {
			PagingInfo pi = mContentLayoutsList.get(j);
			for (int i = 0; i < pi.layouts.size(); i++) {
				ContentLayout cl = pi.layouts.get(i);
				if ((Integer) cl.getTag() == paragraph) {
					if (!(cl instanceof TextLayout)) {
						return j;
					}

					if (i == 0 && pi.seY != pi.ssY) {
						((TextLayout) cl).clipContent(null, pi.ssY, pi.seY);
					} else if (i == pi.layouts.size() - 1 && pi.eeY != pi.esY) {
						((TextLayout) cl).clipContent(null, pi.esY, pi.eeY);
					}

					if (((TextLayout) cl).getFirstPosition(null) <= index && index <= ((TextLayout) cl).getEndPosition(null)) {
						return j;
					}
				}
			}
		}
		return 0;

	}

	/**
	 * True once a page count is stored for as many chapters as the spine has.
	 */
	public boolean isFinishAllLoad() {
		return (mPageMap.size() >= mSpineList.size());
	}

	/**
	 * Takes the fragment after the last #, so "ch1.html#note3" looks for "note3", among layout ids
	 * and then link ids of text layouts on the current chapter's pages, case-insensitively.
	 * Returns the page index, or -1 when src has no fragment or nothing matches.
	 */
	public int getPageFromSrc(String src) {
		if (src.contains("#")) {
			String id = src.substring(src.lastIndexOf("#") + 1);
			for (int j = 0; j < mContentLayoutsList.size(); j++) {
				PagingInfo pi = mContentLayoutsList.get(j);
				for (ContentLayout cl : pi.layouts) {
					if (cl.getId() != null && id.equalsIgnoreCase(cl.getId())) {
						return j;
					}
					if (cl instanceof TextLayout) {
						if (((TextLayout) cl).getLinkInfos() == null) {
							continue;
						}
						for (TextInfo.LinkInfo lk : ((TextLayout) cl).getLinkInfos()) {
							if (lk.id == null) {
								continue;
							}
							if (id.equalsIgnoreCase(lk.id)) {
								System.out.println("getPageFromSrc");
								((TextLayout) cl).getContent();
								return j;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	public BookCache getBookCache() {
		return mBookCache;
	}

	/**
	 * A null item clears every key in the "BookInfo" preferences; commit writes synchronously.
	 */
	public static void saveBookInfo(Context context, BookInfo item) {
		SharedPreferences settings = context.getSharedPreferences("BookInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (item == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putInt("colorPosition", item.colorPosition);
			editor.putInt("textSizePosition", item.textSizePosition);

			editor.commit();
		}
	}

	/**
	 * Defaults are color index 0 and size index 2 when nothing is saved.
	 */
	public static BookInfo getBookInfo(Context context) {

		SharedPreferences settings = context.getSharedPreferences("BookInfo", Context.MODE_PRIVATE);
		BookInfo item = new BookInfo();

		item.colorPosition = settings.getInt("colorPosition", 0);
		item.textSizePosition = settings.getInt("textSizePosition", 2);

		return item;
	}

	/**
	 * Must run before parser(). It applies the saved size and color, then clears the two flags
	 * that setTextSizePosition raised, so the first parser() does not treat loading as a size
	 * change.
	 */
	@SuppressWarnings("unchecked")
	public void parserDocument(File file) throws Exception {
		mBookInfo = getBookInfo(mContext);
		setTextSizePosition(mBookInfo.textSizePosition);
		mIsChageSize = false;
		mIsCanleBackground = false;
		setCurrentColorPosition(mBookInfo.colorPosition);
		String fullPath = file.getAbsolutePath();
		// The book folder is the file path minus its extension, so /x/book.epub gives /x/book.
		mRootPath = fullPath.substring(0, fullPath.lastIndexOf("."));

		mBookCache = new BookCache(mRootPath, DataLoader.getInstance(mContext).getUsername());
		mSelectorInfoMap = mBookCache.getNote();
		mCollectItemMap = mBookCache.getCollect();
		mLocInfo = mBookCache.getReadLoc();
		if (mLocInfo != null) {
			mCurrentChapter = mLocInfo.chapter;
		}
		String fbPath = PullXMLReader.readFullPath(Utils.readFile(mRootPath + "/META-INF/container.xml"));
		// If container.xml names "OEBPS/content.opf", the content path becomes /x/book/OEBPS; a
		// name without a slash leaves it equal to the root path.
		mContentPath = mRootPath + (fbPath.contains("/") ? "/" + fbPath.substring(0, fbPath.lastIndexOf("/")) : "");
		Object[] objs = PullXMLReader.readDocumentInfo(Utils.readFile(mRootPath + "/" + fbPath));
		mManifestMap = (HashMap<String, String>) objs[0];
		mSpineList = (ArrayList<String>) objs[1];

		// Needs mBookCache and the size index, so it runs after both are set.
		resetPageCount();
		mCatalogs = PullXMLReader.readCatalog(Utils.readFile(mContentPath + "/" + mManifestMap.get("ncx")));
	}

	/**
	 * Loads the chapter counts saved for the current size and sums them; for example, {0:12, 1:30}
	 * gives 42.
	 */
	private void resetPageCount() {
		mPageCount = 0;
		mPageMap = mBookCache.getPageNum(mSizeBarValues[mBookInfo.textSizePosition]);
		for (int i : mPageMap.values()) {
			mPageCount += i;
		}
	}

	/**
	 * Reads the file as UTF-8 and joins lines without separators. With decode true, only a file
	 * whose extension contains "htm" passes through Des3Utils.decode, and a path without a dot
	 * keeps decode true. Any failure prints the trace and returns null.
	 */
	public String getContent(File txtfiles, boolean decode) {
		try {
			if (decode) {
				String path = txtfiles.getAbsolutePath();
				if (path.contains(".")) {
					decode = path.substring(path.lastIndexOf(".")).contains("htm");
				}
			}
			FileInputStream fis = new FileInputStream(txtfiles);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			fis.close();
			return decode ? Des3Utils.decode(sb.toString()) : sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * This handler receives Message_GetPage when background pagination reaches the last spine
	 * entry.
	 */
	public void setLinstenHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Builds the pages of one chapter into list. postion selects the spine file and chapter keys
	 * the caches; both callers pass the same value. Parsed content and CSS come from cache when
	 * present, else they are parsed and saved. Layouts are stacked by height h; when h passes the
	 * page height the page closes, text is cut at a line and tables at a y offset, and the rest
	 * carries to the next page.
	 */
	private void parserNew(ArrayList<PagingInfo> list, int chapter, int postion, int width, int height, boolean decode) {
		if (chapter == -1) {
			return;
		}
		
		int h = 0;
		File file = new File(mContentPath + "/" + mManifestMap.get(mSpineList.get(postion)));
		// Its presence decides both where the content comes from and whether saveContent runs at
		// the end.
		File contentCacheFile = new File(mBookCache.getBookCacheDir("content"), "" + chapter);
		ArrayList<ContentInfo> infos =  null;
		
		HashMap<String, HashMap<String, Object>> cssmap = null;
		PageInfo pageInfo = null;
		if (contentCacheFile.exists()) {
			pageInfo = mBookCache.getContent(chapter);
			infos = pageInfo.infos;
			String path = pageInfo.path;
			if (path != null) {
				// CSS caches are named by the MD5 of the stylesheet path, so chapters sharing one
				// sheet reuse one cache file.
				String fileName = MD5.optStringMD5String(path);
				File cssCacheFile = new File(mBookCache.getBookCacheDir("css"), fileName);

				if (cssmap == null && cssCacheFile.exists()) {
					cssmap = mBookCache.getCss(fileName);
				}
			}
		} else {
			pageInfo = HtmlParser.html2Str(getContent(file, decode));
			infos = pageInfo.infos;
			String path = pageInfo.path;
			if (path != null) {
				String fileName = MD5.optStringMD5String(path);
				File cssCacheFile = new File(mBookCache.getBookCacheDir("css"), fileName);
				if (cssCacheFile.exists()) {
					cssmap = mBookCache.getCss(fileName);
				} else {
					// A path with a leading slash is appended to the content path as is; otherwise
					// a slash is put between them.
					if (!path.startsWith("/"))
						cssmap = HtmlParser.cssParse(mContentPath + "/" + path);
					else
						cssmap = HtmlParser.cssParse(mContentPath + path);
					mBookCache.saveCss(cssmap, fileName);
				}
			}
		}
		System.out.println("reader parser mid1");
		
		PagingInfo currentPage = null, splitPage = null;
		// i advances only when the current layout, or what is left of it, has been placed on a
		// page.
		contents: for (int i = 0; i < infos.size();) {

			// Returns without storing the page count or the page structure for this chapter.
			if (mIsCanleBackground) {
				return;
			}
			ContentInfo info = infos.get(i);
			if (info == null) {
				i++;
				// A table's placeholders can end the chapter; the open page is then closed here.
				if (i == infos.size() && currentPage != null) {
					list.add(currentPage);
					synchronized (mlock) { mPageCount++; }
				}
				continue;
			}
			ContentLayout cl = null;
			String content;

			if (info instanceof TextInfo) {
				TextInfo txtInfo = (TextInfo) info;
				// Uses the paragraph style keyed "p." plus its cssId, or no style when the chapter
				// has no CSS.
				content = txtInfo.content;
				cl = new TextLayout(mContext, content, createPaint(), width, 10, cssmap == null ? null : cssmap.get("p." + txtInfo.cssId),
						false);
				if (txtInfo.linkInfos != null) {
					for (TextInfo.LinkInfo lkInfo : txtInfo.linkInfos) {
						((TextLayout) cl).addLinkInfo(lkInfo);
						if (h + ((TextLayout) cl).mLine * ((TextLayout) cl).mFontHeight <= height) {

						}
						if (lkInfo == null || lkInfo.id == null) {
							continue;
						}
						if (!lkInfo.id.startsWith("footnote-4227-4")) {
							continue;
						}

						System.out.println("====h>" + h + ",,l>" + ((TextLayout) cl).mLine * ((TextLayout) cl).mFontHeight);
						System.out.println("====h>" + h + ",,l>" + ((TextLayout) cl).mLine);
					}
				}

				// The paragraph index stored as tag is what getPageFromPI and parser() use to map
				// a layout back to its ContentInfo.
				cl.setId(txtInfo.id);
				((TextLayout) cl).setMaxHeight(height);
				cl.setTag(txtInfo.paragraph);
			} else if (info instanceof ImageInfo) {
				ImageInfo imgInfo = (ImageInfo) info;
				content = mContentPath + "/" + imgInfo.imagePath;
				// The first image met while parsing becomes the cover path, URL-decoded so %20
				// becomes a space, and is saved in the cache.
				if (mCoverPath == null) {
					mCoverPath = content;
					try {
						mCoverPath = URLDecoder.decode(mCoverPath, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mBookCache.saveCoverPath(mCoverPath);
				}
				cl = new ImageLayout(mContext, content, width);
				cl.setId(imgInfo.id);
				cl.setTag(imgInfo.paragraph);
			} else if (info instanceof TableInfo) {
				cl = new TableLayout(mContext, (TableInfo) info, createPaint(), width, height, 10);
				cl.setTag(info.paragraph);
			}
			
			// An image higher than the page counts as one page high: it gets a page of its own.
			h += cl instanceof ImageLayout ? Math.min(cl.getHeight(), height) : cl.getHeight();
			
			// split the layout across pages until the rest fits on the current page
			int hOld = 0;
			while (!mIsCanleBackground) {

				if (currentPage == null) {
					currentPage = new PagingInfo();
				}

				// A page after a split starts at the y where the previous page cut the layout; an
				// unset eeY of -1 is taken as 0.
				if (splitPage != null) {
					currentPage.ssY = splitPage.eeY == -1 ? 0 : splitPage.eeY;
				}

				// Example with height 1000: the page holds 700 px and a 500 px paragraph arrives,
				// so h is 1200. The cut falls at y = 500 - 200 = 300; lines before the line at 300
				// stay on this page, eeY marks where they end, and h becomes the paragraph height
				// left for the next page.
				if (h > height) {
					if (cl instanceof TextLayout) {
						int y = cl.getHeight() - (h - height);
						int line = ((TextLayout) cl).getLineForVertical(null, y);
						if (line > 0) {
							h = cl.getHeight() - ((TextLayout) cl).getHeight(line - 1);
							currentPage.esY = hOld;
							currentPage.eeY = ((TextLayout) cl).getHeight(line - 1);
							currentPage.layouts.add(cl);
							splitPage = currentPage;
							// hOld adds up the y of cuts made in this layout so the next page's
							// esY starts there; it restarts from this cut while seY is still 0.
							if (currentPage.seY == 0) {
								hOld =  ((TextLayout) cl).getHeight(line - 1);
							} else {
								hOld += ((TextLayout) cl).getHeight(line - 1);
							}

						} else {
							// When even the first line does not fit, nothing of the paragraph
							// stays and it starts the next page whole.
							hOld = 0;
							h = cl.getHeight();
						}
					} else if (cl instanceof ImageLayout) {
						// An image is never cut: the page closes without it, and the image,
						// counted as at most one page high, opens the next page.
						h = Math.min(cl.getHeight(), height);
					} else if (cl instanceof TableLayout) {
						// A table is cut at its height minus the overflow; a 400 px table with 150
						// px overflow keeps 250 px here and carries 150 px.
						int y = cl.getHeight() - (h - height);
						if (y > 0) {
							h = cl.getHeight() - y;
							if (splitPage != null) {
								currentPage.esY = splitPage.eeY;
							}
							currentPage.eeY = y;
							currentPage.layouts.add(cl);
							splitPage = currentPage;
							hOld += y;
						} else {
							hOld = 0;
							h = cl.getHeight();
						}
					}
					
					// The filled page is closed and the loop goes on with the same layout and the
					// carried h on a new page.
					list.add(currentPage);
					synchronized (mlock) { mPageCount++; }
					currentPage = null;

				} else {
					// The rest of a split layout lands here, so the page's start range runs from
					// ssY to the layout's full height, which getPageFromPI clips to.
					if (splitPage != null) {
						currentPage.seY = cl.getHeight();
						splitPage = null;
					}

					currentPage.layouts.add(cl);
					// A page filled exactly closes at once; otherwise only the chapter's last item
					// closes the open page.
					if (h == height) {
						h = 0;
						list.add(currentPage);
						synchronized (mlock) { mPageCount++; }
						currentPage = null;
					} else if (i == infos.size() - 1) {
						list.add(currentPage);
						synchronized (mlock) { mPageCount++; }
					}
					i++;
					continue contents;
				}
			}
			return;
		}
		// The page count for this chapter is stored in a map that is saved per text size. Counts
		// from another size are never mixed in.
		// The foreground parser and the background thread both count pages, so under mlock.
		synchronized (mlock) {
			mPageMap.put(chapter, list.size());
			mBookCache.savePageNum(mPageMap, mSizeBarValues[mBookInfo.textSizePosition]);
		}
        
		System.out.println("chapter==="+chapter);
		// parser() reads this back with getContentConstruction for the same size and chapter.
		mBookCache.saveContentConstruction(list, mSizeBarValues[mBookInfo.textSizePosition], chapter);
		if (!contentCacheFile.exists()) {
			mBookCache.saveContent(pageInfo, chapter);
		}

	}

	/**
	 * Paginates one chapter unless it is on screen or a file for it already exists in the cache
	 * folder named by the text size. On cancel it returns early and leaves mBackgroundChapter set;
	 * parser() resets it after a size change.
	 */
	public void parserInBackground(int postion, int width, int height, boolean decode) {
		mBackgroundChapter = postion;
		if (mCurrentChapter == mBackgroundChapter) {
			return;
		}
		File file = new File(mBookCache.getBookCacheDir("" + mSizeBarValues[mBookInfo.textSizePosition]), "" + mBackgroundChapter);
		if (!file.exists()) {
			parserNew(new ArrayList<PagingInfo>(), mBackgroundChapter, postion, width, height, decode);
			if (mIsCanleBackground) {
				return;
			}
		}
		// This wakes parser() if it is waiting for this chapter, which is then no longer in work.
		synchronized (mlock) {
			mBackgroundChapter = -1;
			mlock.notifyAll();
		}
	}
	
	/**
	 * Guards the page counts, the page map save, and the waits in parser() on the background
	 * thread and chapter.
	 */
	private final Object mlock = new Object();

	/**
	 * Reloads notes and collections from cache and points the current-chapter sets at this
	 * chapter's entries, which stay null until getSelectorInfos or getCollectItems creates them.
	 */
	public void refreshNS() {
		mSelectorInfoMap = mBookCache.getNote();
		mCollectItemMap = mBookCache.getCollect();
		if (mCollectItemMap != null) {
			mCollectItems = mCollectItemMap.get(mCurrentChapter);
		}
		if (mSelectorInfoMap != null) {
			mSelectorInfos = mSelectorInfoMap.get(mCurrentChapter);
		}
	}

	/**
	 * Opens chapter postion for display on the calling thread. After a size change it first waits
	 * for the background thread to end. If the background thread is paginating this same chapter,
	 * it waits for that instead of parsing twice. Pages then come from the cached structure for
	 * this size, refilled with text, or from parserNew. Finally a background thread starts if some
	 * chapters lack a count.
	 */
	public void parser(final Context context, final int postion, final int width, final int height, final boolean decode) {
		System.out.println("parser postion==="+postion);
		if (mCoverPath == null) {
			mCoverPath = mBookCache.getCoverPath();
		}
		mCurrentChapter = postion;
		
		if (mIsChageSize) {
			if (mBackgroupThread != null) {
				try {
					synchronized (mlock) {
						while (mBackgroupThread != null) mlock.wait();
						mIsChageSize = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// resetPageCount loads the counts saved for the new size, so counts from the old size
			// are dropped.
			mPageCount = 0;
			mPreChapterCount = 0;
			mBackgroundChapter = -1;
			mIsCanleBackground = false;
			resetPageCount();
		}
		// After recycle() with no pending size change, nothing is parsed.
		if (mIsCanleBackground) {
			return;
		}
		if (mCurrentChapter == mBackgroundChapter) {
			try {
				synchronized (mlock) {
					while (mCurrentChapter == mBackgroundChapter && mBackgroupThread != null) mlock.wait();
					if (mIsCanleBackground) {
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Cleared so getPreChapterCount() recomputes for the new chapter.
		mPreChapterCount = 0;
		
		if (mCollectItemMap != null) {
			mCollectItems = mCollectItemMap.get(mCurrentChapter);
		}
		if (mSelectorInfoMap != null) {
			mSelectorInfos = mSelectorInfoMap.get(mCurrentChapter);
		}
		
		System.out.println("reader parser start");
		if (mContentLayoutsList != null) {
			mContentLayoutsList.clear();
		}
		

		mContentLayoutsList = mBookCache.getContentConstruction(mSizeBarValues[mBookInfo.textSizePosition], mCurrentChapter);
		if (mContentLayoutsList == null) {
			mContentLayoutsList = new ArrayList<PagingInfo>();
			parserNew(mContentLayoutsList, mCurrentChapter, postion, width, height, decode);
		} else {
			// The cached structure holds layouts without content; each layout's tag is its
			// paragraph index into the cached parsed content, which refills it.
			File file = new File(mBookCache.getBookCacheDir("content"), "" + mCurrentChapter);
			if (file.exists()) {
				PageInfo pageInfo = mBookCache.getContent(mCurrentChapter);
				ArrayList<ContentInfo> arr = pageInfo.infos;
				System.out.println("reader parser mid");
				int lastParagraph = -1;
				ContentLayout lastLayout = null;
				String fileName = MD5.optStringMD5String(pageInfo.path);
				File cssCacheFile = new File(mBookCache.getBookCacheDir("css"), fileName);
				HashMap<String, HashMap<String, Object>> cssmap = null;
				if (cssCacheFile.exists()) {
					cssmap = mBookCache.getCss(fileName);
				}

				// When a text layout has the same paragraph as the last text layout seen, as with
				// a paragraph split over pages, it is replaced by that layout object, so the
				// paragraph gets its content set once.
				for (PagingInfo pi : mContentLayoutsList) {
					for (int i = 0; i < pi.layouts.size(); i++) {
						if (mIsCanleBackground) {
							return;
						}
						ContentLayout l = pi.layouts.get(i);
						int p = ((Integer) l.getTag());
						l.setId(arr.get(p).id);

						if (l instanceof TextLayout) {
							if (lastParagraph != -1 && p == lastParagraph) {
								pi.layouts.set(i, lastLayout);
							} else {
								TextInfo txtInfo = (TextInfo) arr.get(p);
								((TextLayout) l).setPaint(createPaint());
								((TextLayout) l).setContent(context, width, txtInfo.content, cssmap == null ? null : cssmap.get("p."
										+ txtInfo.cssId));
								((TextLayout) l).setMaxHeight(height);
								if (txtInfo.linkInfos != null) {
									for (TextInfo.LinkInfo lkInfo : txtInfo.linkInfos) {
										((TextLayout) l).addLinkInfo(lkInfo);
									}
								}
							}
							lastParagraph = p;
							lastLayout = pi.layouts.get(i);
						} else if (l instanceof ImageLayout) {
							((ImageLayout) l).setInfo(mContext, mContentPath + "/" + ((ImageInfo) arr.get(p)).imagePath, width);
						} else if (l instanceof TableLayout) {
							((TableLayout) l).setContent(context, (TableInfo) arr.get(p), createPaint(), width, height);
						}
					}
				}
			}
		}
		// At most one thread runs at a time. It walks the whole spine, skipping the open chapter
		// and chapters with cached structure, and posts Message_GetPage to the handler after the
		// last entry, so setLinstenHandler must have been called.
		if (mBackgroupThread == null && mPageMap.size()<mSpineList.size()) {
			mBackgroupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < mSpineList.size(); i++) {
						parserInBackground(i, width, height, decode);
						if (mIsCanleBackground) {
							break;
						}

						// Reached only when the loop gets to the last spine entry without a
						// cancel.
						if (i + 1 >= mSpineList.size()) {
							mBackgroundChapter = -1;
							mHandler.sendMessage(mHandler.obtainMessage(Message_GetPage));
							break;
						}
					}
					// This releases a parser() call that is waiting after a text-size change
					// cancelled this thread, or for a chapter the cancelled thread left.
					synchronized (mlock) {
						mBackgroupThread = null;
						mlock.notifyAll();
					}
				}
			});
			mBackgroupThread.start();
		}
		System.out.println("reader parser end");
	}

	/**
	 * Page indexes outside the current chapter are ignored.
	 */
	public void drawTextView(PageView view, int index) {
		if (index < 0 || index >= mContentLayoutsList.size()) {
			return;
		}
		PagingInfo pagingInfo = mContentLayoutsList.get(index);
		view.setTextLayout(index, pagingInfo);
	}

	public String getCoverPath() {
		return mCoverPath;
	}

	/**
	 * Page count of the current chapter only; getPageCount covers the whole book.
	 */
	public int getCount() {
		return mContentLayoutsList.size();
	}

	public ArrayList<String> getSpine() {
		return mSpineList;
	}

	public String getCurrentHtmlName() {
		return mManifestMap.get(mSpineList.get(mCurrentChapter));
	}

	/**
	 * Strips the fragment, so "ch2.html#p4" gives "ch2.html"; a src without # is returned as is.
	 */
	public String getChapterSrc(String src) {
		return src.contains("#") ? src.substring(0, src.lastIndexOf("#")) : src;
	}

	public HashMap<String, String> getManifestMap() {
		return mManifestMap;
	}

	/**
	 * Finds key in the paragraphs of every spine chapter, read from the parsed-content cache or
	 * else parsed from the chapter file, as shown (StringUtil). A result's startOffset holds the
	 * paragraph and endOffset the index in it: the sp and sloc that BookActivity.onSearchResult
	 * takes. uniqueIndex counts from 1, because 0 marks a status row in ReaderSearchWindow.
	 */
	public ArrayList<SelfSearchResult> search(String key, boolean decode) {
		ArrayList<SelfSearchResult> results = new ArrayList<SelfSearchResult>();
		for (int i = 0; i < mSpineList.size(); i++) {
			PageInfo pageInfo = new File(mBookCache.getBookCacheDir("content"), "" + i).exists() ? mBookCache.getContent(i)
					: HtmlParser.html2Str(getContent(new File(mContentPath + "/" + mManifestMap.get(mSpineList.get(i))), decode));
			if (pageInfo == null) {
				continue;
			}
			for (ContentInfo info : pageInfo.infos) {
				if (!(info instanceof TextInfo)) {
					continue;
				}
				String text = StringUtil.getString(((TextInfo) info).content);
				// Only the first match in each paragraph is reported.
				int index = text.indexOf(key);
				if (index >= 0) {
					SelfSearchResult result = new SelfSearchResult();
					// Up to 20 characters either side, clipped to the text: a 3-character key at
					// index 5 in a 100-character text gives characters 0 to 28.
					result.text = text.substring(Math.max(0, index - 20), Math.min(text.length(), index + key.length() + 20));
					result.searchKey = key;
					result.chapterIndex = i;
					result.startOffset = info.paragraph;
					result.endOffset = index;
					result.uniqueIndex = results.size() + 1;
					results.add(result);
				}
			}
		}
		return results;
	}

	/**
	 * Only sets the cancel flag: running parsing stops at its next check, and later parser() calls
	 * return early unless a size change is pending.
	 */
	public void recycle() {
		mIsCanleBackground = true;
	}
}
