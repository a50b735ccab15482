/*
 * Runs the e-book reading screen: it parses the book file named by the launching intent, paginates
 * one chapter at a time into a ReaderView of PageView pages, and shows a slide-out menu listing
 * the catalog, collected pages and notes. startParser parses on a background thread, then on the
 * UI thread installs the page adapter and listeners and moves to the page chosen by an action code
 * (default, size change, search or catalog). Moving past either end of a chapter, or jumping to
 * another chapter, goes through changeChapter, which swaps in a new ReaderView and calls
 * startParser again; callers set mCurrentChapter to the target chapter first. When the intent
 * marks the book as needing purchase, catalog jumps, search jumps and page selections compare the
 * reached page's share of the whole book with mBookPer and offer a purchase dialog past it.
 * Location and notes are saved on pause, every 15 minutes while resumed, and before finishing on
 * back.
 */
package com.lorrazo.cclebook.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.skyepub.SelfSearchResult;
import com.syrevan.epub.SearchResult;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.WebViewActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.reader.data.BaseItem;
import com.lorrazo.cclebook.reader.data.CollectItem;
import com.lorrazo.cclebook.reader.data.LocInfo;
import com.lorrazo.cclebook.reader.data.ReaderCatalog;
import com.lorrazo.cclebook.reader.data.SelectorInfo;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.SelectView;
import com.lorrazo.cclebook.view.SlideView;
import com.lorrazo.cclebook.view.TabBarView;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the bottom bar's SelectView buttons, which onCreate wires to
 * this activity.
 */
public class BookActivity extends ReaderActivity implements View.OnClickListener {
	/**
	 * Sentinel position passed with Action_Catalog when the target comes from a link src rather
	 * than a row of the side list; being negative, it never collides with a list index.
	 */
	public static final int Invalid_Position = -123;
	
	// ui
	View mBtnBack;
	TabBarView mTabBarView;
	String[] mTabNames;
	ListView mListView;
	ReaderView mReaderView;
	BaseAdapter mReaderAdapter, mBaseAdapter;

	/**
	 * mContentW and mContentH are the page text area in pixels, measured in the first layout pass:
	 * for a 1080-pixel-wide layout with 50-pixel left and right margins, mContentW is 1080 - 50 -
	 * 50 = 980.
	 */
	int mContentW, mContentH, mPage = 0;
	/**
	 * Page margins start in dp and are replaced by their pixel values in onCreate, so they must
	 * not be converted again.
	 */
	int mContentL = 25, mContentT = 20, mContentR = 25, mContentB = 51;

	// data
	int mCurrentChapter = 0;
	/**
	 * Fraction of the book's pages readable without purchase. The buy check passes while (pages
	 * before the chapter + page) / total pages is at most this value. The intent extra hassample
	 * overrides it, falling back to 0.1 when absent.
	 */
	float mBookPer = 0.1f;
	String mContent;
	/**
	 * Set once the book file has been parsed and the saved location restored, so later startParser
	 * calls only repaginate a chapter.
	 */
	boolean mParserDocumented = false;
	/**
	 * Row data for the collect and note tabs, rebuilt from mContentHandler when those tabs are
	 * shown or notes are refreshed; null until first built, which getCount treats as empty.
	 */
	ArrayList<CollectItem> mCollectItems;
	ArrayList<SelectorInfo> mSelectorInfos;
	/**
	 * Created after the document is parsed; it restores synced data for the book id, backs up on
	 * the timer and is recycled on finish.
	 */
	AutoSyncHandler mAutoSyncHandler;
	/**
	 * Dictionary list read from CacheHandler in onCreate; when it is null, isShowLabel allows
	 * every label.
	 */
	JSONArray mDictionaryList;
	
	// auto sync data

	final int mPeriod = 15 * 60 * 1000;
	/**
	 * Backup timer, live only between onResume and onPause. It fires UploadTimetask every mPeriod
	 * = 15 * 60 * 1000 = 900000 ms, the first time after one full period.
	 */
	Timer mTimer;
	
	/**
	 * Tags sent to pages through ReaderView notifications. Sent to one child, Tag_Finish refreshes
	 * its page counter; sent to all children, it saves and closes the activity. Tag_Backup
	 * triggers a background backup, and Tag_GoneWin closes a page's word window.
	 */
	final int Tag_Finish = 0; 
	final int Tag_Backup = 1;
	final int Tag_GoneWin = 2;
	/**
	 * Search target location kept across changeChapter, so Action_Search can select its page after
	 * the new chapter is paginated.
	 */
	int mSp = 0;
	int mSloc = 0;
	
	// system style
	boolean mIsFontChange = false;

	/**
	 * Action codes for startParser, telling it how to position the reader once the chapter's pages
	 * exist; Action_Defaut keeps the default page.
	 */
	final int Action_Search = 0;
	final int Action_Size = 1;
	final int Action_Catalog = 2;
	final int Action_Defaut = 3;
	
	BroadcastReceiver mBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDictionaryList = CacheHandler.getInstance().getDictionary(this);

		// The slide view holds both the side menu and the reader. It is inflated before
		// setContentView so the menu widgets can be found on it.
		mSlideView = (SlideView) View.inflate(this, R.layout.activity_reader,
				null);
		mTabBarView = (com.lorrazo.cclebook.view.TabBarView) mSlideView
				.findViewById(R.id.tabBarView);
		mListView = (ListView) mSlideView.findViewById(R.id.listView);
		mTabNames = getResources().getStringArray(R.array.reader_bar);
		setContentView(mSlideView);
		// mMainLayout is the parent in which changeChapter swaps reader views, and its size
		// defines the page area.
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_slide);
		mReaderView = (ReaderView) findViewById(R.id.readerview);
		mBar = (LinearLayout) findViewById(R.id.layout_bar);

		// set bar name
		mIntent = getIntent();
		// The launching intent must carry needbuy, fontchange and isencryption, since
		// equalsIgnoreCase is called on them directly. mNeedbuy becomes true when needbuy is "0".
		if (mIntent != null) {
			((TextView) mSlideView.findViewById(R.id.textView_title))
					.setText(mIntent.getStringExtra("title"));
			mNeedbuy = mIntent.getStringExtra("needbuy")
					.equalsIgnoreCase("0");
			mBookPer = (float) mIntent.getDoubleExtra("hassample", 0.1d);
			mIsFontChange = mIntent.getStringExtra("fontchange").equalsIgnoreCase("1");
			// The font change flag and simplified mode go into StringUtil's static fields, so
			// later StringUtil conversions in the reader see them.
			StringUtil.isChange = mIsFontChange;
			StringUtil.mSimplified = mIntent.getIntExtra("simplified", 0);
		}
		// The two arrays give normal and pressed icons by child index, so the order of the bar's
		// children must match the order of the arrays.
		TypedArray typedNArray = getResources().obtainTypedArray(
				R.array.book_bar_n);
		TypedArray typedPArray = getResources().obtainTypedArray(
				R.array.book_bar_p);
		for (int i = 0; i < mBar.getChildCount(); i++) {
			SelectView v = (SelectView) mBar.getChildAt(i);
			switch (v.getId()) {
			// When no purchase is needed the shopping button is hidden, but it still gets icons
			// and a click listener.
			case R.id.btn_shopping:
				if (!mNeedbuy)
					v.setVisibility(View.GONE);
				break;
			}
			v.setSelect(typedNArray.getResourceId(i, 0),
					typedPArray.getResourceId(i, 0),
					Utils.dipToPixels(this, 30),
					Utils.dipToPixels(this, 30));
			v.setOnClickListener(this);
		}

		// Convert the dp margins to pixels once; the layout listener below subtracts them from the
		// layout size.
		mContentL = Utils.dipToPixels(this, mContentL);
		mContentT = Utils.dipToPixels(this, mContentT);
		mContentR = Utils.dipToPixels(this, mContentR);
		mContentB = Utils.dipToPixels(this, mContentB);

		// start parser
		mReaderView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs on the first layout pass, when the layout has real size. The text
						// area is the layout minus the margins, and the first startParser call
						// starts here. The listener removes itself so later layouts do not
						// reparse.
						mContentW = mMainLayout.getWidth() - mContentL
								- mContentR;
						mContentH = mMainLayout.getHeight() - mContentT
								- mContentB;
						startParser(true, Action_Defaut, -1, null);
						mReaderView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		// bar
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
			@Override
			public int getCount() {
				return mTabNames.length;
			}

			// Selected tabs get a solid gray background with white text; unselected ones below use
			// the tab drawable with gray text.
			@Override
			public View getSeletedView(int position, View view) {
				if (view == null)
					view = View.inflate(BookActivity.this,
							R.layout.item_tab_reader, null);
				((TextView) view).setText(mTabNames[position]);
				((TextView) view).setBackgroundColor(Color.argb(255, 198, 194,
						185));
				((TextView) view).setTextColor(Color.WHITE);
				return view;
			}

			@Override
			public View getNoSeletedView(int position, View view) {
				if (view == null)
					view = View.inflate(BookActivity.this,
							R.layout.item_tab_reader, null);
				((TextView) view).setText(mTabNames[position]);
				((TextView) view).setBackgroundResource(R.drawable.bg_tab_reader);
				((TextView) view).setTextColor(Color.argb(255, 198, 194, 185));
				return view;
			}

			@Override
			public void onFocus(View v, boolean hasFocus) {
			}
		});
		// Switching tabs rebuilds the collect or note list and redraws the side list; the catalog
		// tab reads its rows straight from mContentHandler. The null check matters because
		// selectItem(0) below runs before mBaseAdapter is assigned.
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				if (mBaseAdapter == null)
					return;
				switch (position) {
				case 0:
					break;
				case 1: // 收藏
					mCollectItems = mContentHandler.createCollectItemList();
					break;
				case 2: // 备注
					mSelectorInfos = mContentHandler.createSelectorInfoList();
					break;
				}
				mBaseAdapter.notifyDataSetChanged();
			}
		});
		mTabBarView.selectItem(0);
		
		// Side list adapter: row count and row data both follow the tab selected in mTabBarView,
		// so a tab change needs only notifyDataSetChanged.
		mListView.setAdapter(mBaseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each new row view carries its ListViewCell as its tag, which is how recycled
				// rows get their holder back.
				if (convertView == null) {
					convertView = new ListViewCell().getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					((ListViewCell) convertView.getTag())
							.setData(mContentHandler.getCatalogs().get(position));
					break;
				case 1:
					((ListViewCell) convertView.getTag())
							.setData(mCollectItems.get(position));
					break;
				case 2:
					((ListViewCell) convertView.getTag())
							.setData(mSelectorInfos.get(position));
					break;
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// A tab whose list has not been built yet reports 0 rows.
				int count = 0;
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					if (mContentHandler.getCatalogs() != null)
						count = mContentHandler.getCatalogs().size();
					break;
				case 1:
					if (mCollectItems != null)
						count = mCollectItems.size();
					break;
				case 2:
					if (mSelectorInfos != null)
						count = mSelectorInfos.size();
					break;
				}
				return count;
			}
		});

		// A catalog row is resolved through jumpToPage with its src. A collect or note row in the
		// current chapter selects its page directly. In another chapter, the row index goes to
		// changeChapter, and startParser reads that row again from the same tab once the new
		// chapter is paginated.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					ArrayList<ReaderCatalog> catalogs = mContentHandler.getCatalogs();
					jumpToPage(catalogs.get(position).src, position);
					break;
				case 1:
					BaseItem item = mCollectItems.get(position);
					if (mCurrentChapter == item.chapter) {
						mSlideView.closeMenu();
						mReaderView.setSelection(mContentHandler.getPageFromPI(item.sp, item.sloc));
					} else {
						mCurrentChapter = item.chapter;
						mSlideView.closeMenu();
						changeChapter(true, Action_Catalog, position);
					}
					break;
				case 2:
					if(mCurrentChapter == mSelectorInfos.get(position).chapter) {
						mSlideView.closeMenu();
						mReaderView.setSelection(mContentHandler.getPageFromPI(
								mSelectorInfos.get(position).sp,
								mSelectorInfos.get(position).sloc));
					} else {
						mCurrentChapter = mSelectorInfos.get(position).chapter;
						mSlideView.closeMenu();
						changeChapter(true, Action_Catalog, position);
					}
					break;
				}
			}
		});

		mBtnBack = findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button starts the save-and-finish path: notifying all pages with
				// Tag_Finish reaches onAllNotify.
				mReaderView.notifyAllChlid(Tag_Finish);
			}
		});
		
		// Message_GetPage refreshes the page counter of the current page through onChildNotify.
		mContentHandler.setLinstenHandler(new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case ContentHandler.Message_GetPage:
					mReaderView.notifyChlid(Tag_Finish);
					break;
				}
			}
		});
		
		// Each broadcast first redraws the pages. Broadcast_Update_Needbuy also hides the shopping
		// button, Broadcast_Change_Style applies its action and obj extras through setStyle, and
		// Broadcast_More_10 sends Tag_GoneWin to close a page's word window.
		IntentFilter filter = new IntentFilter();
		filter.addAction("Broadcast_Update_Needbuy");
		filter.addAction("Broadcast_More_10");
		filter.addAction("Broadcast_Change_Style");
		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				mReaderAdapter.notifyDataSetChanged();
				if(intent.getAction().equalsIgnoreCase("Broadcast_Update_Needbuy"))  {
					mBar.findViewById(R.id.btn_shopping).setVisibility(View.GONE);
				}
				else if(intent.getAction().equalsIgnoreCase("Broadcast_Change_Style")) {
					setStyle(intent.getIntExtra("action", -1),
							intent.getIntExtra("obj", 0));
				}
				else if(intent.getAction().equalsIgnoreCase("Broadcast_More_10")) {
					mReaderView.notifyChlid(Tag_GoneWin);
				}
			}
		};
		registerReceiver(mBroadcastReceiver, filter);
		
		// Restores the background color and label flag that setStyle saves in the ReaderSave
		// preferences, defaulting to white and shown.
		SharedPreferences settings = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
		mCurrBgColor = settings.getInt("color", Color.WHITE);
		mIsShowLabel = settings.getBoolean("isShowLabel", true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from the size screen carries the chosen size index in the size extra, where -1
		// means none was chosen. The word window is closed before the size is applied, because
		// applying it rebuilds the reader.
		if(requestCode == Config.RequestCode_Change_Size) {
			if(requestCode == Config.RequestCode_Change_Size) {
				if(data != null) {
					if(data.getIntExtra("size", -1) != -1) {
						mReaderView.notifyChlid(Tag_GoneWin);
						setStyle(StylePopupWindow.Action_Size, data.getIntExtra("size", -1));
					}
				}
			}
		}
	}
	
	/**
	 * Opens a catalog or link target. Targets starting with http open in WebViewActivity. Other
	 * targets are matched to a spine entry by comparing the chapter part of src with that entry's
	 * manifest path; a bare #fragment is first prefixed with the current HTML file name. If no
	 * spine entry matches, nothing happens.
	 */
	public void jumpToPage(String src, int position) {
		if(!src.startsWith("http")) {
			if(src.startsWith("#")) 
				src = mContentHandler.getCurrentHtmlName() + src;
			ArrayList<String> spine = mContentHandler.getSpine();
			for(int i = 0; i < spine.size(); i++) {
				if(mContentHandler.getChapterSrc(src).equalsIgnoreCase(mContentHandler.getManifestMap()
						.get(spine.get(i)))) {
					if(mCurrentChapter == i) {
						// An entry without '#' (-1) is the chapter's first page.
						int p = Math.max(0, mContentHandler.getPageFromSrc(src));
						// Buy check for the target page. With 15 pages before the chapter, p = 6,
						// 200 pages in all and mBookPer 0.1, 21 / 200 = 0.105 exceeds the limit,
						// so the dialog shows instead of the jump. p = 5 gives exactly 0.1 and is
						// allowed.
						if(mNeedbuy && 
								(float)(mContentHandler.getPreChapterCount(i) + p) / 
								mContentHandler.getPageCount() > mBookPer) {
								showBuyDialog(getString(R.string.message_need_buy));
							return;
						} 
							
						mSlideView.closeMenu();
						mReaderView.setSelection(p);
					} else {
						// For another chapter, only its first page is checked here. The page for
						// src is known only after changeChapter repaginates it, so src and
						// position are passed on for Action_Catalog to locate the page.
						if(mNeedbuy && 
								(float)(mContentHandler.getPreChapterCount(i)) / 
								mContentHandler.getPageCount() > mBookPer) {
								showBuyDialog(getString(R.string.message_need_buy));
							return;
						} 
							
						mCurrentChapter = i;
						mSlideView.closeMenu();
						changeChapter(true, Action_Catalog, position, src);
					}
					break;
				}
			}
		} else {
			Intent intent= new Intent(this, WebViewActivity.class);
			intent.putExtra("url", src);
			startActivity(intent);
		}
	}
	
	public AutoSyncHandler getAutoSyncHandler() {
		return mAutoSyncHandler;
	}
	
	/**
	 * Both read the launching intent, so they return null when the extra is absent.
	 */
	public String getBookName() {
		return mIntent.getStringExtra("title");
	}
	
	public String getCoverImgpath() {
		return mIntent.getStringExtra("imgpath");
	}
	
	@Override
	protected void showMsgDialog(String msg) {
		// Null or empty messages show nothing. The dialog has one confirm button, which only
		// closes it.
		if(msg == null || msg.length() <= 0) return;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		AlertDialog alert = alertBuilder.create();
		alert.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		alert.setMessage(msg);
		alert.show();
	}
	
	/**
	 * Purchase prompt. The negative button, labeled go_buy, opens the book detail screen through
	 * gotoDetail; the positive one, labeled cancel, just closes the dialog. Null or empty messages
	 * show nothing.
	 */
	protected void showBuyDialog(String msg) {
		if(msg == null || msg.length() <= 0) return;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		AlertDialog alert = alertBuilder.create();
		alert = alertBuilder.create();
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.go_buy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	gotoDetail();
            }
        });
		alert.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		alert.setMessage(msg);
		alert.show();
	}
	
	/**
	 * Shows or hides the back button and bottom bar together, which is why isToolShown can use the
	 * back button's shown state for both.
	 */
	public void setToolVisible(int visibility) {
		mBtnBack.setVisibility(visibility);
		mBar.setVisibility(visibility);
	}
	
	public boolean isToolShown() {
		return mBtnBack.isShown();
	}
	
	public void movePage(boolean isNext) {
		if(isNext) {
			mReaderView.moveToNext();
		} else {
			mReaderView.moveToPrevious();
		}
	}

	/**
	 * Picks the icon pair for a typeface button from StringUtil.type: type 1 gets the tab_btn_4
	 * icons, and any other value gets the tab_btn_7 icons.
	 */
	private void setTypefaceView(SelectView v){
		if(StringUtil.type == 1) 	 {
			v.setSelect(R.drawable.tab_btn_4, R.drawable.tab_btn_4_press,
					Utils.dipToPixels(this, 30), Utils.dipToPixels(this, 30));
		} else {
			v.setSelect(R.drawable.tab_btn_7, R.drawable.tab_btn_7_press,
					Utils.dipToPixels(this, 30), Utils.dipToPixels(this, 30));
		}
	}

	/**
	 * Paginates mCurrentChapter and rebuilds the reader around it. isEnd false opens the chapter
	 * on its last page, which onStart relies on when moving back; action, position and src then
	 * choose the page. The first call also parses the whole book file and restores the saved
	 * location.
	 */
	public void startParser(final boolean isEnd, final int action, final int position, final String src) {
		showDialog(Dialog_Normal);
		// onCreateDialog stores the new dialog in mDialog. Because removeDialog(Dialog_Normal) discards it
		// after loading, each call gets a fresh dialog here.
		mDialog.setContentView(R.layout.loading);
		new Thread(){
			public void run() {
				// Heavy parsing runs off the UI thread. The file is parsed only once; on failure,
				// the error message is shown and the activity finishes without paginating.
				if(!mParserDocumented) {
					try {
						mContentHandler.parserDocument(new File(
								mIntent.getStringExtra("filePath")));
						mAutoSyncHandler = new AutoSyncHandler(BookActivity.this, mContentHandler.getBookCache());
						mAutoSyncHandler.restore(mIntent.getStringExtra("id"));
						// The chapter to open comes from the content handler after parsing,
						// replacing the initial 0.
						mCurrentChapter = mContentHandler.getChapter();
					} catch (final Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable(){
							public void run() {
								Toast.makeText(BookActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
								finish();
							}
						});
						return;
					}
				}
				
				// An isencryption value of "1" marks the file as encrypted, both here and for
				// search.
				mContentHandler.parser(BookActivity.this, mCurrentChapter,
						mContentW, mContentH,
						mIntent.getStringExtra("isencryption").equalsIgnoreCase("1"));
				// All view work below runs on the UI thread after pagination, with the loading
				// dialog discarded first.
				runOnUiThread(new Runnable() {
						public void run() {
							removeDialog(Dialog_Normal);
							mBaseAdapter.notifyDataSetChanged();
							// On each page selection the page is told it is current. In purchase
							// mode, forward movement is re-enabled and then blocked again while
							// the selected page lies past the sample share, using the same ratio
							// as the jump checks.
							mReaderView
									.setOnItemSelectListener(new com.lorrazo.cclebook.reader.ReaderView.OnItemSelectListener() {
										@Override
										public void onItemSelect(int position, View v) {
											((PageView) v).onCurrent();
											if (mNeedbuy) {
												mReaderView.setCanMoveNext(true);
												if ((float) (mContentHandler
														.getPreChapterCount() + position)
														/ mContentHandler.getPageCount() > mBookPer) {
													showBuyDialog(getString(R.string.message_need_buy));
													mReaderView.setCanMoveNext(false);
												}
											}
										}
									});
							mReaderView
									.setAdapter(mReaderAdapter = new BaseAdapter() {
										@Override
										public View getView(int position,
												View convertView,
												ViewGroup parent) {
											PageView pageView;
											if (convertView == null) {
												pageView = new PageView(
														BookActivity.this);
												pageView.setContentMargin(
														mContentL, mContentT,
														mContentR, mContentB);
											} else {
												pageView = (PageView) convertView;
											}
											pageView.setBackgroundColor(mCurrBgColor);
											if(mCurrBgColor == Color.BLACK)
												pageView.setPageTextColor(Color.WHITE);
											else 
												pageView.setPageTextColor(Color.BLACK);
											
											mContentHandler.drawTextView(pageView, position);
											return pageView;
										}

										@Override
										public long getItemId(int position) {
											return 0;
										}

										@Override
										public Object getItem(int position) {
											return null;
										}

										@Override
										public int getCount() {
											return mContentHandler.getCount();
										}
									});
							// When arriving from the next chapter, open on this chapter's last
							// page.
							if(!isEnd) mReaderView.setSelection(mContentHandler.getCount() - 1);
							// Only the first pagination after parsing restores the saved location;
							// later chapter changes keep their action's position.
							if(!mParserDocumented) {
								LocInfo info = mContentHandler.getLocInfo();
								mReaderView.setSelection(mContentHandler.getPageFromPI(
										info.sp,
										info.sloc));
								mParserDocumented = true;
							}
							
							// Positioning by action happens here, after the chapter's pages exist.
							// Action_Size uses the location stored by saveLoc before the size
							// change. Action_Search uses mSp/mSloc from onSearchResult.
							// Action_Catalog uses the list position of the tab that is now
							// selected, or src for a link (Invalid_Position).
							switch(action) {
							case Action_Defaut:
								break;
							case Action_Size:
								LocInfo info = mContentHandler.getLocInfo();
								mReaderView.setSelection(mContentHandler.getPageFromPI(
										info.sp,
										info.sloc));
								break;
							case Action_Search:
								mReaderView.setSelection(mContentHandler.getPageFromPI(mSp,
										mSloc));
								break;
							case Action_Catalog:
								// Invalid_Position forces the catalog branch whatever tab is
								// selected, because the target is the src string rather than a
								// row.
								switch(position == Invalid_Position ? 0 : mTabBarView.getCurrentPosition()) {
								case 0:
									ArrayList<ReaderCatalog> catalogs  = mContentHandler.getCatalogs();
									if(position == Invalid_Position) {
										mReaderView.setSelection(mContentHandler.getPageFromSrc(src));
									} else 
										mReaderView.setSelection(mContentHandler.getPageFromSrc(catalogs.get(position).src));
									break;
								case 1:
									// Positions outside mCollectItems select nothing.
									if(position >= 0 && position < mCollectItems.size()) {
										BaseItem item = mCollectItems.get(position);
										mReaderView.setSelection(mContentHandler.getPageFromPI(item.sp, item.sloc));
									}
									break;
								case 2:
									mReaderView.setSelection(mContentHandler.getPageFromPI(
											mSelectorInfos.get(position).sp,
											mSelectorInfos.get(position).sloc));
									break;
								}
								break;
							}
							
							// Chapter-edge listeners. Past the last page of the last spine
							// chapter, or before the first page of chapter 0, only a toast is
							// shown. Otherwise the chapter index moves by one and the neighbor is
							// loaded, opening at its start going forward and at its end going
							// back.
							mReaderView
									.setOnPageChangeListener(new ReaderView.OnPageChangeListener() {
										@Override
										public void onEnd() {
											if (mCurrentChapter == mContentHandler
													.getSpine().size() - 1) {
												Toast.makeText(
														BookActivity.this,
														getString(R.string.message_end),
														Toast.LENGTH_LONG)
														.show();
											} else {
												mCurrentChapter++;
												changeChapter(true, Action_Defaut, -1);
											}
										}

										@Override
										public void onStart() {
											if (mCurrentChapter == 0) {
												Toast.makeText(
														BookActivity.this,
														getString(R.string.message_first),
														Toast.LENGTH_LONG)
														.show();
											} else {
												mCurrentChapter--;
												changeChapter(false, Action_Defaut, -1);
											}
										}
									});
							mReaderView.setOnNotifyListener(new ReaderView.OnNotifyListener() {
								// Single-page notifications. Tag_Finish, Tag_Backup and any
								// unknown tag refresh the page counter with the book-wide number
								// and the total: 30 pages before the chapter plus position 4
								// passes 30 + 4 = 34. Tag_GoneWin closes the page's word window.
								public void onChildNotify(int tag, int position, View v) {
									switch(tag) {
									case Tag_Finish:
									case Tag_Backup:
									default:
										PageView pageView = ((PageView) v);
										pageView.showPageText(
												mContentHandler.getPreChapterCount() + position,
												mContentHandler.getPageCount());
										break;
									case Tag_GoneWin:
										((PageView)v).goneWordWin();
										break;
									}
								}
								// All-page notifications act once for the whole reader. Tag_Finish
								// saves the current page location and notes on a worker thread and
								// recycles both handlers after saving, then finishes on the UI
								// thread while the non-cancelable save dialog stays up. Tag_Backup
								// saves the notes and backs them up under the book id without
								// closing.
								public void onAllNotify(int tag, View[] v) {
									switch(tag) {
									case Tag_Finish:
										showDialog(Dialog_Save);
										new Thread(new Runnable() {
											public void run() {
												((PageView) 
														mReaderView.getCurrentView()).saveLoc();
												mContentHandler.saveNS();
												mContentHandler.recycle();
												mAutoSyncHandler.recycle();
												mContentHandler.isChange = false;
												runOnUiThread(new Runnable(){
													public void run(){
														removeDialog(Dialog_Save);
														finish();
													}
												});
											}
										}).start();
										break;
									case Tag_Backup:
										new Thread(new Runnable(){
											public void run() {
												mContentHandler.saveNS();
												mAutoSyncHandler.backup(mIntent.getStringExtra("id"));
												mContentHandler.isChange = false;
											}
										}).start();
										break;
									}
								}
							});
						}
					});
			}
		}.start();
	}
	

	/**
	 * Drops the old ReaderView and adds a fresh full-size one at index 0, below mMainLayout's
	 * other children, then paginates mCurrentChapter into it. The four-argument form also hands
	 * src to startParser for link targets.
	 */
	public void changeChapter(boolean isEnd, int action, int position) {
		mMainLayout.removeView(mReaderView);
		mReaderView = new ReaderView(this);
		mMainLayout
				.addView(mReaderView, 0,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
		startParser(isEnd, action, position, null);
	}
	
	public void changeChapter(boolean isEnd, int action, int position, String src) {
		mMainLayout.removeView(mReaderView);
		mReaderView = new ReaderView(this);
		mMainLayout
				.addView(mReaderView, 0,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
		startParser(isEnd, action, position, src);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each known id builds a non-cancelable progress dialog with its own loading, saving or
		// searching message; any other id falls back to the superclass.
		ProgressDialog dialog = new ProgressDialog(this);
		mDialog = dialog;
		switch(id) {
		case Dialog_Normal:
			dialog.setMessage(getString(R.string.dialog_load));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		case Dialog_Save: 
			dialog.setMessage(getString(R.string.dialog_save));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		case Dialog_Search:
			dialog.setMessage(getString(R.string.dialog_search));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	public void setCollect(boolean isCollect) {
		SelectView sv = ((SelectView) mBar.findViewById(R.id.btn_collect));
		if(isCollect)
			sv.setOn();
		else 
			sv.setUn();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opening the menu rebuilds the collect or note list if that tab is showing, so entries
		// added while reading appear.
		case R.id.btn_menu:
			mSlideView.openMenu();
			if (mTabBarView.getCurrentPosition() == 1) {
				mCollectItems = mContentHandler.createCollectItemList();
				mBaseAdapter.notifyDataSetChanged();
			} else if (mTabBarView.getCurrentPosition() == 2) {
				mSelectorInfos = mContentHandler.createSelectorInfoList();
				mBaseAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.btn_size:
			// The style popup is built once and reused afterwards, so the current size index is
			// given to it only at creation. Both its size changes and its other actions go through
			// setStyle.
			if(mToolWin == null) {
				mToolWin = new StylePopupWindow(this);
				mToolWin.setCanChangeFont(mIsFontChange);
				mToolWin.setTextSize(mContentHandler.getCurrentSizePosition());
				mToolWin.setOnTextSizeChangeListener(new StylePopupWindow.OnTextSizeChangeListener() {
					@Override
					public void onChange(int change, View bigView, View smallView) {
						setStyle(StylePopupWindow.Action_Size, change);
					}
				});
				mToolWin.setOnActionListener(new StylePopupWindow.OnActionListener() {
					
					@Override
					public void onAction(int action, Object obj) {
						// The popup sets StringUtil.type and leaves saving the choice to its listener.
						if(action == StylePopupWindow.Action_Typeface)
							CacheHandler.getInstance().saveSimplifie(BookActivity.this, StringUtil.type == 1);
						setStyle(action, obj);
					}
				});
			}
			mToolWin.showTextSizePopup(v, mReaderView);
			mToolWin.initSimplifiedView();
			break;
		case R.id.btn_shopping:
			gotoDetail();
			break;
		// Toggles the collect state of the current page, keeping the button and the page in step,
		// and redraws the side list if the collect tab is open.
		case R.id.btn_collect:
			SelectView sv = (SelectView) v;
			PageView pageView = (PageView) mReaderView.getCurrentView();
			if (sv.isOn()) {
				sv.setUn();
				pageView.removeCollect();
			} else {
				sv.setOn();
				pageView.collect();
			}
			if (mTabBarView.getCurrentPosition() == 1) {
				mBaseAdapter.notifyDataSetChanged();
			}
			break;
		// Search window sized to the reader's height. Searching runs on a worker thread behind the
		// search dialog. Choosing a result closes the window and hands its chapter index and its
		// start and end offsets to onSearchResult as chapter, sp and sloc.
		case R.id.btn_search:
			LinearLayout layout = (LinearLayout) View.inflate(
					BookActivity.this, R.layout.activity_reader_search, null);
			final ReaderSearchWindow win = new ReaderSearchWindow(BookActivity.this,
					layout, ViewGroup.LayoutParams.MATCH_PARENT, mReaderView
							.getHeight());
			win.setOnStartSearchListener(new ReaderSearchWindow.OnStartSearchListener() {
				@Override
				public void search(final String searchText) {
					showDialog(Dialog_Search);
					new Thread() {
						public void run() {
							final ArrayList<SelfSearchResult> results = mContentHandler.search(searchText,
									mIntent.getStringExtra("isencryption").equalsIgnoreCase("1"));
							runOnUiThread(new Runnable() {
								public void run() {
									removeDialog(Dialog_Search);
									win.setResults(results, true);
								}
							});
						}
					}.start();
				}
			});
			win.setOnListItemClickListener(new ReaderSearchWindow.OnListItemClickListener() {
				@Override
				public void onClick(SearchResult searchResult) {
					win.dismiss();
					onSearchResult(searchResult.chapterIndex, searchResult.startOffset, searchResult.endOffset);
				}
			});
			win.setFocusable(true);
			win.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			win.showAtLocation(mReaderView, Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies a style choice from the popup, a broadcast or the size screen. For a size, obj must
	 * be an index into getSizes(), and out-of-range values are ignored. The location is saved
	 * before the new size is set, so Action_Size can restore it after repagination.
	 */
	public void setStyle(int action, Object obj) {
		switch(action) {
		case StylePopupWindow.Action_Size: // size
			if((Integer)obj < 0 || (Integer)obj >= mContentHandler.getSizes().length)
				break;
			((PageView)mReaderView.getCurrentView()).saveLoc();
			mContentHandler.setTextSizePosition(((Integer)obj));
			changeChapter(true, Action_Size, -1);
			// Stored page numbers of collect and note rows depend on pagination, so they are reset
			// to -1 and recomputed later by ListViewCell.
			if(mCollectItems != null) {
				for(CollectItem item : mCollectItems) item.page = -1;
			}
			if(mSelectorInfos != null) {
				for(SelectorInfo item : mSelectorInfos) item.page = -1;
			}
			break;
		case StylePopupWindow.Action_Typeface: // type
			((TextView)mSlideView.findViewById(R.id.textView_title)).setText(StringUtil.getString(mIntent.getStringExtra("title")));
			mReaderAdapter.notifyDataSetChanged();
			mBaseAdapter.notifyDataSetChanged();
			break;
		case StylePopupWindow.Action_ChangeBg: // color
			// obj is the index of the chosen entry of reader_bg_colors, which the popup reads back.
			mCurrBgColor = Color.parseColor(getResources().getStringArray(R.array.reader_bg_colors)[(Integer) obj]);
			// The chosen color index is saved through AutoSyncHandler, and the color value is
			// saved in ReaderSave, which onCreate reads back.
			com.melbeVik.data.AutoSyncHandler.saveReaderBgColor(this, (Integer) obj);
			mReaderAdapter.notifyDataSetChanged();
			SharedPreferences settings = getSharedPreferences(
					"ReaderSave", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("color", mCurrBgColor);
			editor.commit();
			break;
		case StylePopupWindow.Action_IsShowLabel:
			// obj must be a Boolean here; the flag is saved for the next onCreate.
			mIsShowLabel = (Boolean) obj;
			mReaderAdapter.notifyDataSetChanged();
			SharedPreferences settings1 = getSharedPreferences(
					"ReaderSave", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = settings1.edit();
			editor1.putBoolean("isShowLabel", mIsShowLabel);
			editor1.commit();
			break;
		}
	}
	
	/**
	 * Row holder for the side list. It inflates the catalog cell layout and tags the view with
	 * itself. One layout serves all three tabs, and each setData overload shows or hides the date
	 * and count fields.
	 */
	class ListViewCell {
		ViewGroup group;

		public ListViewCell() {
			group = (ViewGroup) View.inflate(BookActivity.this,
					R.layout.listviewcell_reader_catalog, null);
			group.setTag(this);
		}

		public View getView() {
			return group;
		}

		/**
		 * Catalog rows show only the title.
		 */
		public void setData(ReaderCatalog item) {
			((TextView) group.findViewById(R.id.textView_title)).setText(StringUtil.getString(item.title));
			((TextView) group.findViewById(R.id.textView_date))
					.setVisibility(View.GONE);
			((TextView) group.findViewById(R.id.textView_count))
					.setVisibility(View.GONE);
		}

		/**
		 * The date field shows t when present. The page number is computed once all chapters are
		 * loaded and cached in item.page: 30 pages before the chapter plus page 4 gives 34, shown
		 * as 35 since the count starts at 1. Until loading finishes, the count stays hidden and -1
		 * is kept so a later bind retries.
		 */
		public void setData(CollectItem item) {
			((TextView) group.findViewById(R.id.textView_title)).setText(StringUtil.getString(item.title));
			if (item.t == null) {
				((TextView) group.findViewById(R.id.textView_date))
						.setVisibility(View.GONE);
			} else {
				((TextView) group.findViewById(R.id.textView_date))
						.setVisibility(View.VISIBLE);
				((TextView) group.findViewById(R.id.textView_date))
						.setText(item.t);
			}
			if (item.page == -1) {
				if (mContentHandler.isFinishAllLoad()) {
					item.page = mContentHandler.getPreChapterCount(item.chapter)
							+ mContentHandler.getPageFromPI(item.sp, item.sloc);
					item.page++;
					((TextView) group.findViewById(R.id.textView_count))
							.setVisibility(View.VISIBLE);
					((TextView) group.findViewById(R.id.textView_count))
							.setText(item.page + "");
				} else {
					((TextView) group.findViewById(R.id.textView_count))
							.setVisibility(View.GONE);
				}
			} else {
				((TextView) group.findViewById(R.id.textView_count))
						.setVisibility(View.VISIBLE);
				((TextView) group.findViewById(R.id.textView_count))
						.setText(item.page + "");
			}
		}

		/**
		 * Same display and page caching rules as collect rows, applied to notes.
		 */
		public void setData(SelectorInfo item) {
			((TextView) group.findViewById(R.id.textView_title)).setText(StringUtil.getString(item.title));
			if (item.t == null) {
				((TextView) group.findViewById(R.id.textView_date))
						.setVisibility(View.GONE);
			} else {
				((TextView) group.findViewById(R.id.textView_date))
						.setVisibility(View.VISIBLE);
				((TextView) group.findViewById(R.id.textView_date))
						.setText(item.t);
			}
			if (item.page == -1) {
				if (mContentHandler.isFinishAllLoad()) {
					item.page = mContentHandler.getPreChapterCount(item.chapter)
							+ mContentHandler.getPageFromPI(item.sp, item.sloc);
					item.page++;
					((TextView) group.findViewById(R.id.textView_count))
							.setVisibility(View.VISIBLE);
					((TextView) group.findViewById(R.id.textView_count))
							.setText(item.page + "");
				} else {
					((TextView) group.findViewById(R.id.textView_count))
							.setVisibility(View.GONE);
				}
			} else {
				((TextView) group.findViewById(R.id.textView_count))
						.setVisibility(View.VISIBLE);
				((TextView) group.findViewById(R.id.textView_count))
						.setText(item.page + "");
			}
		}
	}

	/**
	 * Opens the book detail screen for the current book id; the shopping button and the buy dialog
	 * both come here.
	 */
	public void gotoDetail() {
		Intent intent = new Intent(BookActivity.this, BookDetailActivity.class);
		intent.putExtra("id", mIntent.getStringExtra("id"));
		intent.putExtra("hasTryRead", false);
		intent.putExtra("title", BookActivity.this.getString(R.string.page_title_5));
		startActivity(intent);
	}
	
	// key down
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key press starts the same save-and-finish path as the back button, and the key
		// down event is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			mReaderView.notifyAllChlid(Tag_Finish);
			return true;
		} else 
			return super.dispatchKeyEvent(event);
	}
	

	// auto sync
	private void startTimer(){
		// Starting always reschedules: an existing timer is cancelled and replaced, so the first
		// backup comes a full period after the latest call.
		if(mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new UploadTimetask(), mPeriod, mPeriod);
		} else {
			mTimer.cancel();
			mTimer = null;
			startTimer();
		}
	}
	private void cancelTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timer stops while paused. When a page is shown, its location and the notes are saved
		// on a worker thread, and onPause does not wait for that save to finish.
		cancelTimer();
		if(mReaderView != null && mReaderView.getCurrentView() != null) {
			new Thread(new Runnable(){
				public void run() {
					((PageView) 
							mReaderView.getCurrentView()).saveLoc();
					mContentHandler.saveNS();
					mContentHandler.isChange = false;
				}
			}).start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Runs on the Timer's own thread and asks all pages for Tag_Backup, which saves and backs up
	 * through onAllNotify.
	 */
	class UploadTimetask extends TimerTask {
		@Override
		public void run() {
			System.out.println("UploadTimetask");
			if(mReaderView != null)
				mReaderView.notifyAllChlid(Tag_Backup);
		}
	}
	
	/**
	 * Moves to a search hit given as a chapter plus a location sp, sloc. The buy check uses the
	 * current chapter's preceding page count for hits in this chapter and the hit chapter's count
	 * otherwise; a hit past the sample share only shows the buy dialog. For hits in another
	 * chapter, sp and sloc are stored for Action_Search before changeChapter.
	 */
	protected void onSearchResult(int chapter, int sp, int sloc) {
		if (mCurrentChapter == chapter) {
			if(mNeedbuy && 
					(float)(mContentHandler.getPreChapterCount() + mContentHandler.getPageFromPI(sp, sloc)) / 
					mContentHandler.getPageCount() > mBookPer) {
					showBuyDialog(getString(R.string.message_need_buy));
			} else {
				mSlideView.closeMenu();
				mReaderView.setSelection(mContentHandler.getPageFromPI(sp, sloc));
			}
		} else {
			if(mNeedbuy && 
					(float)(mContentHandler.getPreChapterCount(chapter) + mContentHandler.getPageFromPI(sp, sloc)) / 
					mContentHandler.getPageCount() > mBookPer) {
					showBuyDialog(getString(R.string.message_need_buy));
			} else {
				mSp = sp;
				mSloc = sloc;
				mCurrentChapter = chapter;
				mSlideView.closeMenu();
				changeChapter(true, Action_Search, -1);
			}
		}
	}
	// is show label
	public boolean isShowLabel(String link) {
		// Returns true when there is no dictionary list, and false when link has no dictionary
		// intro. Otherwise it returns true only if an id in the intro's dicts array matches a list
		// entry not flagged is_gone, and that id has no use record or fewer than 10 uses. Every
		// other case gives false.
		boolean result = true;
		if(mDictionaryList == null) {
			return result;
		} else {
			JSONObject json = mContentHandler.getBookCache().getDictIntro(link);
			if(json != null) {
				JSONArray jsArr = json.optJSONArray("dicts");
				JSONObject info = CacheHandler.getInstance().getDictUseInfo(this);
				for(int i=0; i<jsArr.length();  i++) {
					for(int j = 0; j < mDictionaryList.length(); j++) {
						if(mDictionaryList.optJSONObject(j).optBoolean("is_gone")) 
							continue;
						
						if(jsArr.optJSONObject(i).optString("id")
								.equalsIgnoreCase(mDictionaryList.optJSONObject(j).optString("id"))) {
							if(info == null || !info.has(jsArr.optJSONObject(i).optString("id")) || info.optInt(jsArr.optJSONObject(i).optString("id")) < 10) 
								return result;
						}
					}
				}
			} else 
				return false;
		}
		return false;
	}

	// finish async
	public void finishAsync() {
		// Reloads notes from storage on a worker thread and rebuilds the collect and note lists.
		// It then redraws whichever adapters exist on the UI thread, skipping any that are still
		// null, as they are before the first pagination.
		new Thread(new Runnable(){
			public void run() {
				mContentHandler.refreshNS();
				mSelectorInfos = mContentHandler.createSelectorInfoList();
				mCollectItems = mContentHandler.createCollectItemList();
				runOnUiThread(new Runnable() {
					public void run() {
						if(mReaderAdapter != null)
							mReaderAdapter.notifyDataSetChanged();
						if(mBaseAdapter != null)
							mBaseAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
}
