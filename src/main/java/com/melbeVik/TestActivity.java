/*
 * Test reader screen built on ReflowableControl, the EPUB view, with a keyword search panel.
 * onCreate loads the database and the setting and reads the book id and path from the intent.
 * makeLayout then builds the reader and sets it as the content view, and initListView adds a
 * result list and a Search button over it. Search results arrive through a SearchListener into
 * searchResults, which backs the list adapter. Inner delegates store highlights in SkyDatabase and
 * draw highlights and caret handles; for the second reader built by makeLayout1 they also handle
 * paging, clicks and decryption keys.
 */
package com.melbeVik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.data.SkyDatabase;
import com.melbeVik.skyepub.EpubContentProvider;
import com.melbeVik.skyepub.SkySetting;
import com.syrevan.epub.Book;
import com.syrevan.epub.Caret;
import com.syrevan.epub.ClickListener;
import com.syrevan.epub.Highlight;
import com.syrevan.epub.HighlightListener;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.KeyListener;
import com.syrevan.epub.PageTransition;
import com.syrevan.epub.PagingInformation;
import com.syrevan.epub.PagingListener;
import com.syrevan.epub.ReflowableControl;
import com.syrevan.epub.SearchListener;
import com.syrevan.epub.SearchResult;
import com.syrevan.epub.SkyProvider;
import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class TestActivity extends Activity{
	/**
	 * Book code from the bookCode extra, used when fetching highlights; the reader's own bookCode
	 * comes from mBookCode instead.
	 */
	int bookCode;
	SkyDatabase sd;
	/**
	 * Reader created by makeLayout; searching, caret drawing and list clicks all go through it.
	 */
	ReflowableControl rv;
		 
	RelativeLayout mEPubView;
	/**
	 * Second reader, set only by makeLayout1. The paging and key delegates read it, so they need
	 * that method to have run.
	 */
	ReflowableControl mEpubCore;
	File mBookFile;
	int mBookCode;
	
	String title;
	String author;  
	SkySetting setting;
	String fileName;
	int themeIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sd = SkyDatabase.getInstance(this);
		// setting must be loaded before makeLayout, which reads its theme and font name.
		setting = sd.fetchSetting();
		mBookCode = getIntent().getIntExtra("id", -1);
		// A missing bookPath extra gives a null string, and File throws here.
		mBookFile = new File(getIntent().getStringExtra("bookPath"));
		mEPubView=new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mEPubView.setLayoutParams(rlp);
		// Order matters: makeLayout replaces mEPubView and sets it as the content view, and
		// initListView then adds its views to that same layout, where they are drawn above the
		// reader.
		makeLayout();
		initListView();
	}

	ListView listView;
	BaseAdapter listAdapter;
	/**
	 * Shared by the search listener, which appends, and the adapter, which reads. The list
	 * refreshes only through notifyDataSetChanged after each change.
	 */
	ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
	private void initListView() {
		listView = new ListView(this);
		listView.setAdapter(listAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// The row count tracks searchResults directly.
				return searchResults.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Builds a new TextView for every row, without reusing convertView, and shows the
				// result's text.
				TextView textView = new TextView(TestActivity.this);
				textView.setText(searchResults.get(position).text);
				textView.setTextColor(Color.GREEN);
				textView.setTextSize(25);
				textView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// position is captured when the row is built, so a click jumps to that
						// result and marks it in yellow.
						rv.gotoPageBySearchResult(searchResults.get(position), Color.YELLOW);
					}
				});
				return textView;
			}
		});
		// The list is a fixed 400 by 500 pixel box at the layout's top-left, since no placement
		// rules are added.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(400, 500);
		mEPubView.addView(listView, params);
		
		Button button = new Button(this);
		button.setText("Search");
		button.setBackgroundColor(Color.parseColor("#50cccccc"));
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a search for a fixed key; results come back through the SearchListener
				// registered in makeLayout.
				rv.searchKey("张三");
			}
		});
		mEPubView.addView(button);
	}
	
	
  
	public void makeLayout() {
		// The intent must carry extras; a null bundle throws on the first getString.
		Bundle bundle = getIntent().getExtras();
		fileName = bundle.getString("BOOKNAME");
		author = bundle.getString("AUTHOR");
		title=bundle.getString("TITLE");
		bookCode = bundle.getInt("bookCode");
		themeIndex = setting.theme;
	 
		mEPubView=new RelativeLayout(this);
		// The reader's params are widened to fill the parent further down.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mEPubView.setLayoutParams(rlp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rv = new ReflowableControl(this);  
		rv.setDrawingHighlightOnFront(false); 
		// The reader uses the id extra as its book code, not the bookCode extra read above.
		rv.bookCode = mBookCode;
 
		rv.setMaxSizeForBackground(1024);
		  
		String path = getIntent().getStringExtra("bookPath"); 
		rv.setBookPath(path);    
		rv.setDoublePagedForLandscape(false);
		rv.setFont(setting.fontName, 27); 
		rv.setLineSpacing(150);
		rv.setHorizontalGapRatio(0.3);
		rv.setVerticalGapRatio(0.22);
		// Highlights are stored and loaded through HighlightDelegate, which uses this activity's
		// database.
		rv.setHighlightListener(new HighlightDelegate());
		rv.useSoftwareLayer();
		rv.setFullSearch(true);
		rv.setRawTextRequired(false);
		rv.setContentProvider(new EpubContentProvider(getApplicationContext()));
		rv.setStartPositionInBook(-1);  
		rv.setGlobalPagination(false);
		rv.setNavigationAreaWidthRatio(0.1f);
		rv.setRotationLocked(false);
		rv.setSequenceBasedForMediaOverlay(false);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.width=RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		rv.setLayoutParams(params);
		rv.setLicenseKey("0000-0000-0000-0000");
		// Values 0, 1 and 2 select None, Slide and Curl; a missing extra reads as 0. Any other
		// value sets no transition and leaves the reader's default.
		int transitionType = bundle.getInt("transitionType");
		if(transitionType == 0) {
			rv.setPageTransition(PageTransition.None);
		}
		else if(transitionType == 1) {
			rv.setPageTransition(PageTransition.Slide);
		} 
		else if(transitionType == 2) { 
			rv.setPageTransition(PageTransition.Curl);
		}

		// With custom drawing on, highlight and caret painting is expected from the delegate's
		// onDrawHighlightRect and onDrawCaret.
		rv.setCustomDrawHighlight(true);  
		rv.setCustomDrawCaret(true);
		rv.setSelectorColor(Color.RED);
		rv.setSelectionColor(Color.CYAN);
		rv.setFontUnit("px");
		rv.setFingerTractionForSlide(true);
		rv.setSendingEventsToIFrameEnabled(false);
		rv.setSendingEventsToVideoEnabled(true);
		rv.setSendingEventsToAudioEnabled(true);
		rv.setGlobalOffset(true);
		rv.setExtractText(true);
		rv.setFullSearch(true);
		rv.setSearchListener(new SearchListener() {
			
			@Override
			public void onKeySearched(SearchResult searchResult) {
				searchResults.add(searchResult);
				listAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onSearchFinishedForChapter(SearchResult searchResult) {
				// A chapter with hits adds its summary and pauses, so results arrive one chapter
				// at a time. A chapter without hits continues at once with searchMore.
				if (searchResult.numberOfSearchedInChapter != 0) {
					searchResults.add(searchResult);
					rv.pauseSearch();
				} else {
					rv.searchMore();
				}
				listAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onSearchFinished(SearchResult searchResult) {
				// The final result is appended as well, so it ends the list after the hit rows.
				searchResults.add(searchResult);
				listAdapter.notifyDataSetChanged();
			}
		});
		mEPubView.addView(rv);
		// The reader is added first, so the screen shows the fully built layout.
		setContentView(mEPubView);
	}
	

	//This class provides highlights for chapter.
	class HighlightDelegate implements HighlightListener {

		/**
		 * Removes the highlight from the database when the reader deletes it.
		 */
		public void onHighlightDeleted(Highlight highlight) {
			sd.deleteHighlight(highlight);
		}

		public void onHighlightInserted(Highlight highlight) {
			// Takes the chapter title from mEpubCore when makeLayout1 has built it, and from rv
			// otherwise.
			sd.insertHighlight(highlight, (mEpubCore != null ? mEpubCore : rv).getPageInformation().chapterTitle);
		}

		public void onHighlightHit(Highlight highlight, int x, int y,
				Rect startRect, Rect endRect) {
		}

		public Highlights getHighlightsForChapter(int chapterIndex) {
			Highlights highlights = new Highlights();
			Highlight highlight = new Highlight();
			highlights.addHighlight(highlight);
			// Returns the database's highlights for bookCode and this chapter index.
			return sd.fetchHighlights(bookCode, chapterIndex);
		}

		public void onHighlightUpdated(Highlight highlight) {
			sd.updateHighlight(highlight);
		}

		/**
		 * Returning null supplies no note icon bitmap, and getNoteIconRect below likewise supplies
		 * no rect.
		 */
		public Bitmap getNoteIconBitmapForColor(int color, int style) {
			return null;
		}

		public void onNoteIconHit(Highlight highlight) {
		}

		public Rect getNoteIconRect(int color, int style) {
			return null;
		}

		public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect) {
			// Fills the rect dark gray, then draws the highlight's own color over the same rect; a
			// translucent color lets the gray show through.
			ColorDrawable marker = new ColorDrawable(Color.DKGRAY);
			marker.setBounds(highlightRect);
			marker.draw(canvas);

			Paint paint = new Paint();
			paint.setColor(highlight.color);
			canvas.drawRect(highlightRect, paint);
		}

		public void onDrawCaret(Canvas canvas, Caret caret) {
			if (caret == null)
				return;
			Paint paint = new Paint();
			paint.setColor(rv.selectorColor);
			paint.setStrokeWidth(2);

			// Picks the caret edge. In left-to-right text the first caret sits on its left edge
			// and the other on its right edge, and this is mirrored in right-to-left text. For
			// example, x 100 and width 10, not first, left-to-right, gives 110.
			int caretWidth = caret.width;
			float x, y1, y2;
			if (!rv.isRTL()) {
				if (caret.isFirst) {
					x = caret.x;
				} else {
					x = caret.x + caretWidth;
				}
			} else {
				if (caret.isFirst) {
					x = caret.x + caretWidth;
				} else {
					x = caret.x;
				}
			}
			// The line runs 0.7 of the caret height above and below y; y 200 with height 40 gives
			// 172 to 228.
			y1 = caret.y - caret.height * 0.7f;
			y2 = caret.y + caret.height * 0.7f;

			canvas.drawLine(x, y1, x, y2, paint);

			// Each end gets three stacked circles: radius 7 light gray, then 6 white, then 5
			// colored, forming a ringed dot.
			paint.setColor(Color.LTGRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y - caret.height * 0.7f, 7, paint);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y - caret.height * 0.7f, 6, paint);

			// The top dot is red for the first caret and black otherwise; the bottom dot below
			// uses the reverse.
			if (caret.isFirst) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.BLACK);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y - caret.height * 0.7f, 5, paint);

			paint.setColor(Color.LTGRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y + caret.height * 0.7f, 7, paint);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y + caret.height * 0.7f, 6, paint);
			if (caret.isFirst) {
				paint.setColor(Color.BLACK);
			} else {
				paint.setColor(Color.RED);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, caret.y + caret.height * 0.7f, 5, paint);
		}

	}
	
	class PagingDelegate implements PagingListener {

		public void onPagingStarted(int bookCode) {
		}

		public void onPaged(PagingInformation pagingInformation) {
			int ci = pagingInformation.chapterIndex;
			int cn = mEpubCore.getNumberOfChapters();
			// Gives the percent of chapters reached: chapter 3 of 12 gives 25. Float division
			// keeps the fraction before the int cast; with zero chapters and index 0, the NaN
			// result casts to 0.
			int value = (int) (ci*100.0f/cn);
			System.out.println("分页中onPaged===="+":"+value+"%");
		}
		public int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation) {
			return 0;
		}

		public void onPagingFinished(int bookCode) {
			// Logs the book's total page count once paging ends.
			int value = mEpubCore.getPageInformation().numberOfPagesInBook;
			LogUtil.v("onPagingFinished===="+":"+value);
		}

	}
	
	class KeyDelegate implements KeyListener {
		//Take back decryption key of Data using Chapter's UUID and selected rendition's UUID.
		public String getKeyForEncryptedData(String chapterUUID,String contentType, String renditionUUID) {
			// Gets the key from the application's keyManager by chapter and rendition UUID,
			// ignoring contentType. The application must be a CCLebookApp, or the cast throws.
			return ((CCLebookApp) getApplication()).keyManager.getKey(chapterUUID, renditionUUID);
		}
	
		public Book getBook() {
			// Reads mEpubCore, so this delegate works only with the reader built by makeLayout1.
			return mEpubCore.getBook();
		}
	}
	
	class ClickDelegate implements ClickListener {

		public void onClick(int xInPage, int yInPage) {
			LogUtil.v("x="+xInPage + ",y===" + yInPage);
		}

		public void onLinkClicked(int xInPage, int yInPage, String href) {
			LogUtil.v("===EPub", "Link Clicked at " + xInPage + ":" + yInPage
					+ " href:" + href);
			// A null or empty href returns early, before the toast.
			if (href == null || href.equalsIgnoreCase(""))
				return;

			Toast.makeText(TestActivity.this,"click:"+href,Toast.LENGTH_SHORT).show();
			if (href.startsWith("wordslink_")) {
				
			}
		}


		public void onImageClicked(int x, int y, String src) {
			// Only logs the image source.
			File f = new File(src);
			String name = f.getName();
			LogUtil.v("src>>>>"+src);
		}

		public void onIFrameClicked(int x, int y, String src) {
		}
		
		public void onVideoClicked(int x, int y, String src) {
		}

		public void onAudioClicked(int x, int y, String src) {
		}

		public boolean ignoreLink(int xInPage, int yInPage, String href) {
			// Returning false lets every link be handled.
			return false;
		}

		public void onLinkForLinearNoClicked(int xInPage, int yInPage, String href) {
		}
	}
	
	
	public void makeLayout1() {
		// Fetches the database instance again; mBookFile and mEPubView from onCreate must already
		// be set.
		sd = SkyDatabase.getInstance(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mEpubCore = new ReflowableControl(this);  
		mEpubCore.setDrawingHighlightOnFront(false);
		mEpubCore.bookCode = mBookCode;
 
		mEpubCore.setMaxSizeForBackground(1024); 
		// The path is the cached book directory plus the file name of the bookPath extra, not the
		// extra's path itself.
		String path = CacheHandler.getInstance().getBookDir(this,	null).getPath() + "/" + mBookFile.getName();
		mEpubCore.setBookPath(path);    
		mEpubCore.setDoublePagedForLandscape(false);
		mEpubCore.setFont("TimesRoman", 22); 
		mEpubCore.setLineSpacing(1);
		mEpubCore.setFontSize(16);
		mEpubCore.setHorizontalGapRatio(0.3); //左右边距离
		mEpubCore.setVerticalGapRatio(0.22);  //上下边距离 
		mEpubCore.setHighlightListener(new HighlightDelegate());
		// Unlike makeLayout, this reader registers paging and click delegates, plus a SkyProvider
		// whose key listener supplies decryption keys.
		mEpubCore.setPagingListener(new PagingDelegate());
		mEpubCore.setClickListener(new ClickDelegate());
		mEpubCore.useSoftwareLayer();
		mEpubCore.setFullSearch(true);
		mEpubCore.setRawTextRequired(false);
		SkyProvider skyProvider = new SkyProvider();
		skyProvider.setKeyListener(new KeyDelegate());
		mEpubCore.setContentProvider(skyProvider);
		mEpubCore.setStartPositionInBook(0);  //设置加载第一页
		// Global pagination is on here, unlike the reader built in makeLayout.
		mEpubCore.setGlobalPagination(true);
		mEpubCore.setNavigationAreaWidthRatio(0.1f);     //在屏幕宽度百分之十的地方点击后  是 继续翻页
		mEpubCore.setRotationLocked(false);     //不锁定屏幕旋转
		mEpubCore.setSequenceBasedForMediaOverlay(false);
		
		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);//对齐
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.width=RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		mEpubCore.setLayoutParams(params);
		mEpubCore.setLicenseKey("0000-0000-0000-0000");
		//设置翻页效果
		mEpubCore.setPageTransition(PageTransition.None);
		mEpubCore.setCurlQuality(0.2f);
		//进行自定义高亮
		mEpubCore.setCustomDrawHighlight(true);
		//进行自定义标尺
		mEpubCore.setCustomDrawCaret(true);
		
		mEpubCore.setFontUnit("px");
		mEpubCore.setFingerTractionForSlide(true);
		mEpubCore.setSendingEventsToIFrameEnabled(false);
		mEpubCore.setSendingEventsToVideoEnabled(true);
		mEpubCore.setSendingEventsToAudioEnabled(true);
		mEpubCore.setGlobalOffset(true);
		mEpubCore.setExtractText(true);
		
		// Attached and shown the same way rv is in makeLayout.
		mEPubView.addView(mEpubCore);
		setContentView(mEPubView);
	}
	
	
}
