/*
 * Runs an EPUB reader screen on top of ReflowableControl and keeps the user's marks and notes in
 * SkyDatabase. onCreate reads the screen size and the intent extras, and initView builds the page
 * view, registers the listener delegates and the selection toolbar; it reads mMainLayout, so that
 * field has to be set before initView runs. Selecting text or tapping a mark opens the toolbar,
 * whose actions go through updateOrInsertHighline and updateOrInsertLine to the core.
 * HighlightDelegate stores the results and keeps mHighlights in step, using a "{#overlapType:n}"
 * prefix on the highlight text to record the drawing style. Search results collect in
 * mSearchResults for ReaderSearchWindow, and note sync starts once the book reaches State.NORMAL,
 * then repeats on a 15-minute timer.
 */
package com.melbeVik;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.Share;

import com.melbeVik.data.AutoSyncHandler;
import com.melbeVik.data.SearchType;
import com.melbeVik.data.SkyDatabase;
import com.melbeVik.skyepub.EpubContentProvider;
import com.melbeVik.skyepub.SelfSearchResult;
import com.melbeVik.skyepub.SkySetting;
import com.melbeVik.utils.ReadUtils;
import com.melbeVik.utils.SkyUtils;
import com.melbeVik.view.EpubWindow;
import com.melbeVik.view.PhotoShowView;
import com.syrevan.epub.Book;
import com.syrevan.epub.BookmarkListener;
import com.syrevan.epub.Caret;
import com.syrevan.epub.ClickListener;
import com.syrevan.epub.ContentListener;
import com.syrevan.epub.Highlight;
import com.syrevan.epub.HighlightListener;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.KeyListener;
import com.syrevan.epub.NavPoint;
import com.syrevan.epub.NavPoints;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PageMovedListener;
import com.syrevan.epub.PageTransition;
import com.syrevan.epub.PagingInformation;
import com.syrevan.epub.PagingListener;
import com.syrevan.epub.ReflowableControl;
import com.syrevan.epub.ScriptListener;
import com.syrevan.epub.SearchListener;
import com.syrevan.epub.SearchResult;
import com.syrevan.epub.SelectionListener;
import com.syrevan.epub.State;
import com.syrevan.epub.StateListener;
import com.widget.HorizontalListView;
import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.reader.ReaderSearchWindow;
import com.lorrazo.cclebook.reader.ReaderSearchWindow.OnListItemClickListener;
import com.lorrazo.cclebook.utils.BookSearchUtil;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.SkyUtility;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the reader and implements every core callback through inner delegate classes that share
 * this activity's fields. mCurrentHighlight, mCurrentColor and the mDrawHighlight/mDrawLine flags
 * carry state from the toolbar to the highlight callbacks, so the order in which these calls
 * happen matters.
 */
public class ReaderActivity extends BaseActivity implements OnClickListener {

	public static final String ACTION_UPDATE_NOTE = "action.update.note";

	/**
	 * Page area size in pixels; the size stored by the paging callback is reused on later launches
	 * so stored paging rows still match.
	 */
	public static class Screen {
		public int width;
		public int height;
	}

	CCLebookApp app;

	protected DrawerLayout mSlideView;

	protected boolean mNeedBuy;
	boolean mIsShowing;
	Handler timerHandler;
	BaseAdapter mColorSelectAdapter;
	EpubWindow mToolBarWindow;
	GridView mColorSelectTabBarView;
	ReaderSearchWindow mSearchWin;
	Toast textToast;

	BookSearchUtil bookSearchUtil;
	
	boolean shouldShowSearch, hasRemoveSearchJS;

	protected ReflowableControl mEpubCore;
	RelativeLayout mEPubView;
	protected SkyDatabase mDatabase;
	PhotoShowView mPhotoShowView;
	SearchResult mCurrentSearchResult;
	PopupWindow mRemarkWin;
	protected JSONObject mBookInfo;
	JSONArray mDictionaryList;

	View mTryReadView, mNoneView;

	Highlight mCurrentHighlight;
	Highlights mHighlights;
	protected PageInformation mCurrentPageInformation;

	SkySetting mSkySetting;

	int mCurrentColor;

	protected int mBookCode;

	boolean mOnHighlightHit;

	float mStartX, mMoveX;

	Screen readerScreen;
	Screen mScreen;

	int mColorTabClickPosition;
	int[] mFontsSize;
	String[] mHighlightColors;

	/**
	 * Underlines are painted in this color, and a highlight whose color equals it counts as a
	 * plain underline in the toolbar logic. onHighlightInserted tests Color.RED directly, so the
	 * two have to change together.
	 */
	int mLineColor = Color.RED;// 筆劃行的顏色

	protected View mMainLayout;
	/**
	 * When true, updateOrInsertHighline recolors a double-line or tagged mark instead of toggling
	 * it; onHighlightInserted resets it to false.
	 */
	boolean mResDrawOnError; ;
	String Imgpath;
	/**
	 * onPageMoved shows mNoneView when a page description begins with this text.
	 */
	String PAGE_ERROR_MESSAGE = "This page contains the following errors:";
	/**
	 * Style prefix stored at the start of highlight text, with a single digit after the colon: 0
	 * fill, 1 underline, 2 fill plus underline, for example "{#overlapType:1}word". It is 15
	 * characters long, so the prefix with its digit takes 16.
	 */
	String SPECIAL_LINE_TAG = "{#overlapType:}";
	/**
	 * Works out to "{#overlapType", the part before the colon; it tests whether a text carries a
	 * prefix whatever digit follows.
	 */
	String SPECIAL_LINE_TAG_START = SPECIAL_LINE_TAG.substring(0, SPECIAL_LINE_TAG.indexOf(":"));
	
	ArrayList<SelfSearchResult> mSearchResults = new ArrayList<SelfSearchResult>();
	TextView mTVPageNo;
	File mBookFile;
	protected ArrayList<PageInformation> mPageInformations;
	NavPoints mCatalogNavPoints;
	/**
	 * Share of the screen width, measured from the left edge, where a tap on the try-read overlay
	 * turns back a page.
	 */
	double Horizontal_Margin_Percent = 0.2;

	/**
	 * clickRect keeps the last wordslink tap in left and top only, and the dictionary popup is
	 * centred on it. bookmarkRect stays empty and is handed to the core as the bookmark area.
	 */
	Rect clickRect = new Rect(0, 0, 0, 0);
	Rect bookmarkRect = new Rect(0, 0, 0, 0);

	/**
	 * The screen size is read before initData so that paging lookups use the cached size from the
	 * first callback onward.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CCLebookApp) getApplication();
		initScreenParams();
		initData();
	}

	/**
	 * Prefers the size cached by onPaged over the raw display metrics, because stored paging rows
	 * are keyed by the size the core reported. On the first launch the display size is used until
	 * paging reports its own.
	 */
	protected void initScreenParams() {
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		mScreen = new Screen();
		
		Screen cacheScreen = CacheHandler.getInstance().getReaderScreen(mContext);

		if (cacheScreen != null) {
			mScreen.width = cacheScreen.width;
			mScreen.height = cacheScreen.height;
		} else {
			mScreen.width = dm.widthPixels;
			mScreen.height = dm.heightPixels;

		}
	}

	protected void initView() {
		mEPubView = (RelativeLayout) findViewById(R.id.epubView);
		mTVPageNo = (TextView) findViewById(R.id.tvPageNo);
		mTryReadView = mMainLayout.findViewById(R.id.noPayView);
		mNoneView = mMainLayout.findViewById(R.id.noneView);
		initEpubView();
		initToolBarWindow();

		mTryReadView.setOnClickListener(this);
		// On the try-read overlay, a right swipe longer than a quarter of the window width, or a
		// tap in the left 20%, turns back a page. With a width of 1080 px, the swipe has to pass
		// 270 px and the tap has to land below x = 216.
		mTryReadView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean result = false;
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartX = motionEvent.getX();
					// Resetting mMoveX here means a tap without movement gives a negative
					// difference, so it can never count as a swipe.
					mMoveX = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					// Returning true during a move consumes the gesture, so the overlay keeps
					// getting events until ACTION_UP.
					result = true;
					mMoveX = motionEvent.getX();
					break;
				case MotionEvent.ACTION_UP:
					// For interactive books the release is not consumed and no page turn happens,
					// leaving the gesture to the views underneath.
					if (mBookInfo != null && mBookInfo.optInt("interactive") == 1) {
						return false;
					}
					int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
					if (mMoveX - mStartX > screenWidth / 4) {
						mEpubCore.gotoLeft();
					} else if (motionEvent.getX() < screenWidth * Horizontal_Margin_Percent) {
						mEpubCore.gotoLeft();
					}
					break;
				}
				return result;
			}
		});
	}

	/**
	 * Book id defaults to -1 and needbuy defaults to true when the extras are absent. If bookInfo
	 * does not parse, mBookInfo stays null and the print path continues with the remaining values.
	 */
	protected void initData() {
		mBookCode = getIntent().getIntExtra("id", -1);
		mNeedBuy = getIntent().getBooleanExtra("needbuy", true);
		Intent intent = getIntent();
		mBookFile = new File(intent.getStringExtra("bookPath"));
		try {
			mBookInfo = new JSONObject(getIntent().getStringExtra("bookInfo"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHighlightColors = mContext.getResources().getStringArray(R.array.tool_color);
	}
	
	protected AutoSyncHandler mAutoSyncHandler;

	/**
	 * Runs at most once per activity, when the core reports State.NORMAL. Without a login token
	 * the handler is still created, but no sync starts. When the local cache has unsaved changes
	 * the notes are pushed as a backup (true); otherwise they are pulled as a plain sync (false).
	 */
	protected void initSyncHandler() {
		if (mAutoSyncHandler == null) {
			mAutoSyncHandler = new AutoSyncHandler(ReaderActivity.this, mBookCode);
			if (DataLoader.getInstance(ReaderActivity.this).getToken() != null) {
				if (mAutoSyncHandler.getBookCache().isNSChage()) {
					LogUtil.v("sync>>>本地有修改，備份");
					mAutoSyncHandler.syncNote(true);
				}else{
					LogUtil.v("sync>>>本地無修改，同步");
					mAutoSyncHandler.syncNote(false);
				}
			}
		}
	}
	
	/**
	 * Callback used when a sync completes. It starts the periodic timer and, when the notes
	 * changed, reloads the book so the new highlights are drawn.
	 */
	public void finishAsync(boolean needReload){
		if (mEpubCore != null) {
			startTimer();
			if (needReload) {
				mEpubCore.reload();
			}
		}
	}

	/**
	 * Starts the timer at most once, because timerHandler is created only when null. Every 15 × 60
	 * × 1000 = 900000 ms it pushes the notes and schedules itself again. onDestroy removes the
	 * pending callbacks.
	 */
	protected void startTimer() {
		if (timerHandler == null) {
			timerHandler = new Handler();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					mAutoSyncHandler.syncNote(true);
					timerHandler.postDelayed(this, 15 * 60 * 1000);
				}
			};
			timerHandler.postDelayed(runnable, 15 * 60 * 1000);
		}

	}

	/**
	 * A stored color of 0 means none has been chosen yet, so the first palette entry stands in for
	 * it.
	 */
	private int getCurrentColor() {
		return mCurrentColor == 0 ? Color.parseColor(mHighlightColors[0]) : mCurrentColor;
	}

	/**
	 * Matches on start and end offsets only, and only within the current chapter's list. Search
	 * highlights are passed over, as onHighlightHit does. The first match wins. A null argument or
	 * an empty list gives null.
	 */
	private Highlight existHighlightForChapter(Highlight highlight) {
		Highlight result = null;
		if (highlight == null) {
			result = null;
		} else {
			if (mHighlights != null && mHighlights.getSize() > 0) {
				for (int i = 0; i < mHighlights.getSize(); i++) {
					Highlight iHighlight = mHighlights.getHighlight(i);
					if (iHighlight != null && !iHighlight.forSearch && iHighlight.startOffset == highlight.startOffset && iHighlight.endOffset == highlight.endOffset) {
						result = iHighlight;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * True only when a stored highlight has the same offsets and its text begins with the complete
	 * tag, brace included, meaning the colon is followed directly by "}" with no digit.
	 */
	private boolean isHighlightType3(Highlight highlight) {
		boolean result = false;

		if (highlight == null) {
			result = false;
		} else {
			if (mHighlights != null && mHighlights.getSize() > 0) {
				for (int i = 0; i < mHighlights.getSize(); i++) {
					Highlight iHighlight = mHighlights.getHighlight(i);
					if (iHighlight != null && iHighlight.startOffset == highlight.startOffset && iHighlight.endOffset == highlight.endOffset && iHighlight.text != null && iHighlight.text.startsWith(SPECIAL_LINE_TAG)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Applies palette entry position to the current selection or mark. Picking the color a filled
	 * mark already has removes the mark. An underline becomes a double line in the chosen color. A
	 * double line picked again in its own color goes back to a red underline. A fresh selection is
	 * marked in mCurrentColor with an empty note.
	 */
	private void updateOrInsertHighline(int position) {
		// These flags tell onHighlightInserted to send a newly inserted, already existing mark
		// back through this method rather than updateOrInsertLine.
		mDrawHighlight = true;
		mDrawLine = false;
		mColorTabClickPosition = position;
		// A color chosen in the grid arrives through mCurrentColor first, and the palette value is
		// used only when none is set.
		if (mCurrentColor == 0) {
			mCurrentColor = Color.parseColor(mHighlightColors[position]);
		}

		Highlight taggetHighlight = existHighlightForChapter(mCurrentHighlight);
		if (taggetHighlight != null) {
			if (!existDoubleLineTag(mCurrentHighlight.text) && !isHighlightType3(mCurrentHighlight)) {
				if (mCurrentHighlight.color != mLineColor) {
					if (mCurrentHighlight.color == Color.parseColor(mHighlightColors[position])) {
						mEpubCore.deleteHighlight(mCurrentHighlight);
					} else {
						mEpubCore.changeHighlightColor(mCurrentHighlight, Color.parseColor(mHighlightColors[position]));
					}
					// After a recolor or removal the color choice is cleared, so the next toolbar
					// opening starts from the mark's own color.
					mCurrentColor = 0;
				} else {
					// The text gets the double-line digit and the red color is swapped for the
					// chosen one; onDrawHighlightRect then paints both fill and underline.
					mCurrentHighlight.text = formatTextByType(LineType.TYPE_DOUBLE_LINE, mCurrentHighlight.text);
					mEpubCore.changeHighlightColor(mCurrentHighlight, mCurrentColor);
				}
			} else {
				if (mResDrawOnError) {
					mEpubCore.changeHighlightColor(mCurrentHighlight, Color.parseColor(mHighlightColors[position]));
				} else {
					if (mCurrentHighlight.color == mCurrentColor) {
						mCurrentHighlight.text = formatTextByType(LineType.TYPE_LINE, mCurrentHighlight.text);
						mEpubCore.changeHighlightColor(mCurrentHighlight, mLineColor);
					} else {
						mCurrentHighlight.text = formatTextByType(LineType.TYPE_DOUBLE_LINE, mCurrentHighlight.text);
						mEpubCore.changeHighlightColor(mCurrentHighlight, Color.parseColor(mHighlightColors[position]));
					}
				}
			}
		} else {
			// markSelection hands the result back through onHighlightInserted, which saves it.
			// mCurrentColor then picks up the color of the current highlight.
			mEpubCore.markSelection(mCurrentColor, "");
			mCurrentColor = mCurrentHighlight.color;
		}
		showToolBarWindow(View.GONE);
	}

	/**
	 * Set by updateOrInsertHighline and updateOrInsertLine respectively, and read once and cleared
	 * in onHighlightInserted.
	 */
	boolean mDrawHighlight, mDrawLine;

	/**
	 * Toggles the underline on the current selection. A plain underline is deleted, a fill becomes
	 * fill plus underline in its own color, and a double-line or tagged mark goes back to a fill.
	 * Without a stored match, the selection is marked with the red line color and
	 * onHighlightInserted tags it as an underline.
	 */
	private void updateOrInsertLine() {
		mDrawLine = true;
		mDrawHighlight = false;
		Highlight targetHighlight = existHighlightForChapter(mCurrentHighlight);
		if (targetHighlight != null) {
			if (!existDoubleLineTag(targetHighlight.text) && !isHighlightType3(targetHighlight)) {
				if (getHighlightType(targetHighlight.text) == LineType.TYPE_LINE) {
					mEpubCore.deleteHighlight(mCurrentHighlight);
				} else {
					mCurrentHighlight.text = formatTextByType(LineType.TYPE_DOUBLE_LINE, targetHighlight.text);
					// Both the stored entry and the current object get the new text, so
					// mHighlights agrees with what changeHighlightColor sends to
					// onHighlightUpdated.
					targetHighlight.text = mCurrentHighlight.text;
					mCurrentHighlight.color = targetHighlight.color;
					mEpubCore.changeHighlightColor(mCurrentHighlight, mCurrentHighlight.color);
				}
			} else {
				mCurrentHighlight.text = formatTextByType(LineType.TYPE_HIGHTLIGHT, targetHighlight.text);
				targetHighlight.text = mCurrentHighlight.text;
				mCurrentHighlight.color = targetHighlight.color;
				mEpubCore.changeHighlightColor(mCurrentHighlight, mCurrentHighlight.color);
			}

		} else {
			mEpubCore.markSelection(mLineColor, "");
		}

	}

	/**
	 * Builds the floating toolbar once: an action strip, a color grid that is built later on
	 * demand, and a dictionary panel, all held in one EpubWindow. The toolbar is added to
	 * mEPubView on top of the page view and starts hidden.
	 */
	private void initToolBarWindow() {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mToolBarWindow = new EpubWindow(this);
		// 設置顏色
		mToolBarWindow.setBoxColor(Color.parseColor("#80000000"));
		mToolBarWindow.setArrowHeight(Utils.dipToPixels(mContext, 15));
		mToolBarWindow.setArrowDirection(true);
		param.leftMargin = Utils.dipToPixels(mContext, 100);
		param.topMargin = Utils.dipToPixels(mContext, 100);
		param.height = Utils.dipToPixels(mContext, 365);
		mToolBarWindow.setLayoutParams(param);
		// 設置三角形
		mToolBarWindow.setArrowDirection(false);
		// 設置附屬的view
		LinearLayout contentView = (LinearLayout) View.inflate(mContext, R.layout.window_reader_toolbar, null);
		mToolBarWindow.contentView.addView(contentView);
		showToolBarWindow(View.GONE);
		final View viewToolBar = mToolBarWindow.findViewById(R.id.view_toolbar);
		final View viewDictionary = mToolBarWindow.findViewById(R.id.view_dictionary);
		// 更改選中的顏色
		View viewColor = viewToolBar.findViewById(R.id.view_color);
		viewColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorSelectView(View.VISIBLE);
			}
		});
		// 工具選項
		final String tabNames[] = getResources().getStringArray(R.array.tool_bar2);
		final HorizontalListView horizontalListView = (HorizontalListView) contentView.findViewById(R.id.toolbar_listview);

		final ImageView btnScroll = (ImageView) contentView.findViewById(R.id.btn_scroll_right);
		btnScroll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isEnd toggles on each press, so the button alternates the strip between its far
				// right and its start, and its arrow icon flips to match.
				isEnd = !isEnd;
				if (isEnd) {
					horizontalListView.scrollTo(horizontalListView.getWidth());
				} else {
					horizontalListView.scrollTo(0);
				}
				btnScroll.setImageResource(isEnd ? R.drawable.ico_scroll_left : R.drawable.ico_scroll_right);
			}
		});
		BaseAdapter hAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				// One fewer cell than tool_bar2 has names, so the last name in the array is not
				// shown; positions 0 to 4 map to the cases below.
				return tabNames.length - 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.listcell_reader_color_toolbar, null);
				}
				TextView textView = (TextView) convertView.findViewById(R.id.textView);
				textView.setText(tabNames[position]);
				return convertView;
			}
		};
		horizontalListView.setAdapter(hAdapter);
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:// 劃線
					updateOrInsertLine();
					break;
				case 1:// 筆記
					showRemarkLayout(mCurrentHighlight);
					break;

				case 2:// 複製

					// Stored text may carry the 16-character style prefix, which is cut off before
					// copying. For "{#overlapType:0}Hello" the substring starts at index 16 and
					// leaves "Hello".
					String copyText = mCurrentHighlight.text;
					if(copyText.startsWith(SPECIAL_LINE_TAG_START)){
						copyText = copyText.substring(SPECIAL_LINE_TAG.length() + 1, copyText.length());
					}
					
					showCopyOutOfLenghtTip(copyText);
					
					// A missing or negative bookwords value becomes 0, in which case the copied
					// text is cut to nothing and only the book-name suffix is copied. With
					// bookwords 100 and a 150-character selection, the first 100 characters are
					// copied and the tip toast appears.
					int bookwords = mBookInfo.optInt("bookwords");
					if (bookwords <= 0) {
						bookwords = 0;
					}

					if (copyText.length() > bookwords) {
						copyText = copyText.substring(0, bookwords);
					}

					copyText += String.format(getString(R.string.reader_bookname_format), mBookInfo.optString("name"));
					Utils.textCopy(mContext, copyText);
					break;

				case 3:// 分享
					// The shared text has its style prefix removed in the same way as the copy
					// action; the handler turns the share outcome into a toast.
					Share.showShareByReader(mContext, mCurrentHighlight.text.startsWith(SPECIAL_LINE_TAG_START) ? mCurrentHighlight.text.substring(SPECIAL_LINE_TAG.length() + 1) : mCurrentHighlight.text, getIntent().getStringExtra("bookName"), Imgpath, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case Share.SHARE_SUCESS:// 分享完成
								Toast.makeText(ReaderActivity.this, R.string.ssdk_oks_share_completed, Toast.LENGTH_SHORT).show();
								break;
							case Share.SHARE_CANCEL://分享取消
								Toast.makeText(ReaderActivity.this, R.string.ssdk_oks_share_canceled, Toast.LENGTH_SHORT).show();
								break;
							case Share.SHARE_FAIL://分享失败
								Toast.makeText(ReaderActivity.this, R.string.ssdk_oks_share_failed, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					});
					break;

				case 4:// 辞典
					viewToolBar.setVisibility(View.GONE);
					viewDictionary.setVisibility(View.VISIBLE);
					SkyUtils.updateWindowPosition(mContext, mEpubCore, mToolBarWindow, Utils.dipToPixels(mContext, 300), Utils.dipToPixels(mContext, 250), null, null);
					break;
				}
				// Each action ends by clearing the hit flag and hiding the toolbar.
				mOnHighlightHit = false;
				showToolBarWindow(View.GONE);
			}
		});

		RelativeLayout.LayoutParams vParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mEPubView.addView(mToolBarWindow, vParam);
	}

	/**
	 * Shows a single reused toast when the text is longer than the book's copy limit. A missing
	 * limit reads as 0, so any non-empty text triggers it.
	 */
	private void showCopyOutOfLenghtTip(String text){
		final int bookwords = mBookInfo.optInt("bookwords");

		if (text.length() > bookwords) {
			if (textToast == null) {
				textToast = Toast.makeText(mContext, getString(R.string.message_text_copy_outof_tip), Toast.LENGTH_LONG);
			} else {
				textToast.setDuration(Toast.LENGTH_LONG);
			}
			textToast.show();
		}
	
	}
	
	boolean isEnd = false;

	/**
	 * Showing is refused while a sync is running, whereas hiding always goes through. Each call
	 * also resets the window to the action strip, hides the color grid and paints the swatch with
	 * the current color. mAutoSyncHandler must exist before the first call with View.VISIBLE.
	 */
	protected void showToolBarWindow(final int visibility) {
		if (mToolBarWindow != null && !(visibility == View.VISIBLE && mAutoSyncHandler.isSyncing())) {
			View viewToolBar = mToolBarWindow.findViewById(R.id.view_toolbar);
			viewToolBar.setVisibility(View.VISIBLE);
			// 隱藏顏色
			showColorSelectView(View.GONE);
			// 設置工具欄的顏色
			View viewColor = viewToolBar.findViewById(R.id.view_color);
			viewColor.setBackgroundColor(getCurrentColor());
			mToolBarWindow.setVisibility(visibility);
		}
	}

	/* *
	 * 更多按鈕功能
	 */
	protected void dictionaryBtnMore(JSONObject jsObj) {
		showToolBarWindow(View.GONE);
	}

	/**
	 * Shows the dictionary panel for a wordslink entry, but only when json is non-null and the
	 * dictionary-label setting is on. The window and the dictionary list are created lazily. The
	 * panel is 300 × 220 dp, centred horizontally on the tap position kept in clickRect.
	 */
	protected void showDictionaryWindow(final int visibility, JSONObject json) {
		if (json != null) {
			boolean showLable = CacheHandler.getInstance().isShowDicLable(mContext);
			if (showLable) {
				if (mToolBarWindow == null) {
					initToolBarWindow();
				}
				if (mDictionaryList == null) {
					mDictionaryList = CacheHandler.getInstance().getDictionary(this);
				}
				final View viewDictionary = mToolBarWindow.findViewById(R.id.view_dictionary);
				viewDictionary.setVisibility(View.VISIBLE);
				mToolBarWindow.findViewById(R.id.view_toolbar).setVisibility(View.GONE);
				TextView tvTitle = (TextView) viewDictionary.findViewById(R.id.tvTitle);
				tvTitle.setText(json.optString("name"));
				final JSONArray dicts = getShowDictionary(json.optJSONArray("dicts"));
				final ListView listView = (ListView) viewDictionary.findViewById(R.id.listView);
				listView.setAdapter(new ContentAdapter() {
					@Override
					public int getCount() {
						return dicts == null ? 0 : dicts.length();
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(mContext, R.layout.listviewcell_reader_dic, null);
						}
						final JSONObject item = dicts.optJSONObject(position);
						if (item != null) {
							((TextView) convertView.findViewById(R.id.tvSubTitle)).setText(item.optString("dict_name"));
							((TextView) convertView.findViewById(R.id.tvContent)).setText(item.optString("content"));
							convertView.findViewById(R.id.dictionaryBtnMore).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dictionaryBtnMore(item);
								}
							});
						}

						return convertView;
					}
				});
				mToolBarWindow.setVisibility(visibility);
				int width = Utils.dipToPixels(mContext, 300);
				int height = Utils.dipToPixels(mContext, 220);
				// With a 600 px width and a tap at x = 500, the anchor runs from 200 to 800 at the
				// tap's y; top and bottom are equal.
				Rect rect1 = new Rect(clickRect.left - width / 2, clickRect.top, clickRect.left + width / 2, clickRect.top);
				SkyUtils.updateWindowPosition(mContext, mEpubCore, mToolBarWindow, width, height, rect1, rect1);
			}

		}
	}

	/**
	 * 篩選要顯示的辭典
	 * 
	 * @param jsArr json數組
	 * @return 可顯示辭典數組
	 */
	public JSONArray getShowDictionary(JSONArray jsArr) {
		// Output follows the order of mDictionaryList, not of jsArr. Entries flagged is_gone are
		// skipped, and ids are compared case-insensitively. If either list is null or empty, jsArr
		// is returned as it came. A book entry matching several dictionary entries is added once
		// per match.
		JSONArray results = new JSONArray();
		if (mDictionaryList != null && mDictionaryList.length() != 0) {
			if (jsArr != null && jsArr.length() != 0) {
				for (int i = 0; i < mDictionaryList.length(); i++) {
					JSONObject dicObj = mDictionaryList.optJSONObject(i);
					if (dicObj != null) {
						for (int j = 0; j < jsArr.length(); j++) {
							JSONObject bookObj = jsArr.optJSONObject(j);
							if (bookObj != null && !dicObj.optBoolean("is_gone") && dicObj.optString("id").equalsIgnoreCase(bookObj.optString("id"))) {
								results.put(bookObj);
							}
						}
					}
				}
				jsArr = results;
			}
		}
		return jsArr;
	}

	/**
	 * Builds the search popup on first use and then shows it after a loading dialog. Any running
	 * core search is stopped at 200 ms, and the popup opens at 800 ms with the previous search key
	 * as its hint.
	 */
	protected void showSearchWindow() {
		LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.activity_reader_search, null);
		if (mSearchWin == null) {
			mSearchWin = new ReaderSearchWindow(this, layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			

			mSearchWin.setFocusable(true);
			mSearchWin.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					mEpubCore.stopSearch();
				}
			});
			mSearchWin.setOnStartSearchListener(new ReaderSearchWindow.OnStartSearchListener() {
				@Override
				public void search(final String key) {
					// A new search replaces earlier results with one placeholder row, uniqueIndex
					// 0, reading "searching". Results arriving later replace the whole list.
					mSearchResults.clear();
					SearchKey = key;
					SelfSearchResult rs;
					rs = new SelfSearchResult();
					rs.uniqueIndex = 0;
					rs.text = getString(R.string.reader_searching);
					mSearchResults.add(rs);
					mSearchWin.setResults(mSearchResults, false);
					// Message 1 carries the full result list from BookSearchUtil. A summary row is
					// appended whose count is the size before the row was added, and the key is
					// saved as search history.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 1:
								mSearchResults = (ArrayList<SelfSearchResult>) msg.obj;
								SelfSearchResult sr = new SelfSearchResult();
								sr.text = String.format(getString(R.string.reader_search_finished), mSearchResults.size() + "");
								mSearchResults.add(sr);
								mSearchWin.setResults(mSearchResults, false);
								CacheHandler.getInstance().saveReaderSearchCache(mContext, SearchKey);
								break;
							}
							super.handleMessage(msg);
						}
					};
					bookSearchUtil = new BookSearchUtil(mContext, handler);
					bookSearchUtil.searchkey(mBookFile.getPath(), key);

				}
			});
			mSearchWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			// Picking a result sets shouldShowSearch so that the next onPageMoved highlights the
			// key with the injected search script, then jumps to the result's offsets.
			mSearchWin.setOnListItemClickListener(new OnListItemClickListener() {
				@Override
				public void onClick(SearchResult item) {
					mIsShowing = false;
					mCurrentSearchResult = item;
					mSearchWin.dismiss();
					Highlight highlight = new Highlight();
					highlight.chapterIndex = item.chapterIndex;
					highlight.startOffset = item.startOffset;
					highlight.endOffset = item.endOffset;
					shouldShowSearch = true;
					mEpubCore.gotoPageByHighlight(highlight);
				}
			});
		}
		showCustomDialog(1000);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mEpubCore.stopSearch();
			}
		}, 200);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				removeDialog(1000);

				mSearchWin.showAtLocation((View) mMainLayout.findViewById(R.id.view0), Gravity.TOP, 0, 0);
				String history = CacheHandler.getInstance().getReaderSearchCache(mContext);
				mSearchWin.setSearchHint(history);
			}
		}, 800);
	}

	/**
	 * Stops any core search and clears both the result list and the popup rows.
	 */
	private void clearSearchResult() {
		if (mEpubCore != null) {
			mEpubCore.stopSearch();
		}
		if (mSearchResults != null) {
			mSearchResults.clear();
			if (mSearchWin != null) {
				mSearchWin.clearData();
			}
		}
	}

	/**
	 * The grid is built only on the first request to show it; a hide request before that returns
	 * early. One column is made per palette color, and the color equal to mCurrentColor shows a
	 * delete marker, since picking it again removes that fill in updateOrInsertHighline.
	 */
	private void showColorSelectView(int visibility) {
		if (mToolBarWindow != null) {
			if (mColorSelectTabBarView == null) {
				if (visibility == View.VISIBLE) {
					mColorSelectTabBarView = (GridView) mToolBarWindow.findViewById(R.id.colorSelectTab);
					LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) mColorSelectTabBarView.getLayoutParams();
					tabParams.width = mToolBarWindow.getWidth();
					mColorSelectTabBarView.setLayoutParams(tabParams);
					mColorSelectTabBarView.setNumColumns(mHighlightColors.length);
					mColorSelectTabBarView.setAdapter(mColorSelectAdapter = new ContentAdapter() {
						@Override
						public int getCount() {
							return mHighlightColors.length;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup viewGroup) {
							if (convertView == null) {
								convertView = View.inflate(mContext, R.layout.tool_item, null);
							}
							convertView.findViewById(R.id.view_color).setBackgroundColor(Color.parseColor(mHighlightColors[position]));
							if (Color.parseColor(mHighlightColors[position]) == mCurrentColor) {
								convertView.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
							} else {
								convertView.findViewById(R.id.view_delete).setVisibility(View.GONE);
							}
							return convertView;
						}
					});
					mColorSelectTabBarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
							mCurrentColor = Color.parseColor(mHighlightColors[position]);
							updateOrInsertHighline(position);
						}
					});
				} else {
					return;
				}
			}
			// mCurrentColor follows the current mark: its own color for a fill, or 0 for a red
			// underline, so the grid shows no marker for underlines.
			if (mCurrentHighlight.color != mLineColor) {
				mCurrentColor = mCurrentHighlight.color;
			} else {
				mCurrentColor = 0;
			}
			mColorSelectAdapter.notifyDataSetChanged();
			// While the grid is shown, every other child of the toolbar layout is hidden, the
			// action strip included. showToolBarWindow makes the strip visible again.
			LinearLayout contentView = (LinearLayout) mToolBarWindow.findViewById(R.id.window_reader_toolbar);
			if (visibility == View.VISIBLE) {

				// 顯示Tab或其它可放隱藏掉
				for (int i = 0; i < contentView.getChildCount(); i++) {
					View child = contentView.getChildAt(i);
					if (child.getId() == mColorSelectTabBarView.getId()) {
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
				}

			} else {
				mColorSelectTabBarView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for text whose prefix digit is 2; untagged or null text gives false.
	 */
	public boolean existDoubleLineTag(String text) {
		boolean result = false;
		if (getHighlightType(text) == LineType.TYPE_DOUBLE_LINE) {
			result = true;
		}
		return result;
	}

	enum LineType {
		TYPE_HIGHTLIGHT, TYPE_LINE, TYPE_DOUBLE_LINE,
	}

	/**
	 * Digits written into the style prefix; getHighlightType maps them back to LineType.
	 */
	class LineTypeValue {
		public final static int TYPE_HIGHTLIGHT = 0;
		public final static int TYPE_LINE = 1;
		public final static int TYPE_DOUBLE_LINE = 2;
	}

	/**
	 * Writes or replaces the style digit. Untagged "abc" with TYPE_LINE becomes
	 * "{#overlapType:1}abc". Feeding that back with TYPE_DOUBLE_LINE keeps everything from the
	 * first "}" on and gives "{#overlapType:2}abc". text must not be null.
	 */
	public String formatTextByType(LineType type, String text) {
		String result = "";
		int value = 0;
		switch (type) {
		case TYPE_HIGHTLIGHT:
			value = LineTypeValue.TYPE_HIGHTLIGHT;
			break;
		case TYPE_LINE:
			value = LineTypeValue.TYPE_LINE;
			break;
		case TYPE_DOUBLE_LINE:
			value = LineTypeValue.TYPE_DOUBLE_LINE;
			break;
		}

		// Results in "{#overlapType:", the tag without its closing brace, so it matches any digit.
		String tag = SPECIAL_LINE_TAG.replace("}", "");

		if (text.startsWith(tag)) {
			result = tag + value + text.substring(text.indexOf("}"));
		} else {
			result = SPECIAL_LINE_TAG.replace("}", value + "}") + text;
		}

		return result;
	}

	/**
	 * Reads the one character right after the colon. "{#overlapType:2}x" gives TYPE_DOUBLE_LINE.
	 * Null, untagged text, a non-digit or an unknown digit all give TYPE_HIGHTLIGHT, since typeTag
	 * stays 0 when parsing fails.
	 */
	public LineType getHighlightType(String text) {
		LineType type;

		String tag = SPECIAL_LINE_TAG.replace("}", "");

		if (text != null && text.startsWith(tag)) {
			int typeTag = 0;
			try {
				String textTag = text.substring(tag.length(), tag.length() + 1);
				typeTag = Integer.parseInt(textTag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (typeTag) {
			case LineTypeValue.TYPE_HIGHTLIGHT:
				type = LineType.TYPE_HIGHTLIGHT;
				break;
			case LineTypeValue.TYPE_LINE:
				type = LineType.TYPE_LINE;
				break;
			case LineTypeValue.TYPE_DOUBLE_LINE:
				type = LineType.TYPE_DOUBLE_LINE;
				break;
			default:
				type = LineType.TYPE_HIGHTLIGHT;
				break;
			}
		} else {
			type = LineType.TYPE_HIGHTLIGHT;
		}

		return type;
	}

	/**
	 * Saves the reader settings, font size among them, whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mDatabase != null) {
			if (mSkySetting != null) {
				mDatabase.updateSetting(mSkySetting);
			}
		}
	}

	/**
	 * Creates and configures a fresh ReflowableControl and puts it at the bottom of mEPubView. The
	 * loading dialog 1000 shown here is removed when StateDelegate sees State.NORMAL. It can run
	 * again from languageConversion, in which case settings are re-read from the database.
	 */
	protected void initEpubView() {
		showCustomDialog(1000);

		mDatabase = SkyDatabase.getInstance(this);
		mSkySetting = mDatabase.fetchSetting();

		mEpubCore = new ReflowableControl(this);
		mEpubCore.bookCode = mBookCode;

		Bitmap pagesStack = BitmapFactory.decodeResource(getResources(), R.drawable.ico_left);
		Bitmap pagesCenter = BitmapFactory.decodeResource(getResources(), R.drawable.ico_right);
		mEpubCore.setPagesStackImage(pagesStack);
		mEpubCore.setPagesCenterImage(pagesCenter);

		String basePath = CacheHandler.getInstance().getBookDir(this, null).getPath();
		mEpubCore.setBaseDirectory(basePath);
		mEpubCore.setBookName(mBookFile.getName());
		// The cached line-space value is an index into linespace_value, not a spacing itself.
		int[] linespaces = getResources().getIntArray(R.array.linespace_value);
		int linespace = CacheHandler.getInstance().getLineSpace(mContext);
		mEpubCore.setLineSpacing(linespaces[linespace]);
		mEpubCore.setHorizontalGapRatio(.3);
		mEpubCore.setVerticalGapRatio(0.22);
		mEpubCore.setHighlightListener(new HighlightDelegate());
		mEpubCore.setPageMovedListener(new PageMovedDelegate());
		mEpubCore.setSelectionListener(new SelectionDelegate());
		mEpubCore.setSearchListener(new SearchDelegate());
		mEpubCore.setStateListener(new StateDelegate());
		mEpubCore.setContentListener(new ContentHandler());
		mEpubCore.setBookmarkListener(new BookmarkDelegate());
		mEpubCore.setScriptListener(new ScriptDelegate());
		mEpubCore.setPagingListener(new PagingDelegate());
		mEpubCore.setClickListener(new ClickDelegate());

		// -1 in the stored setting means no size chosen yet; index 4 of size_bar is used instead.
		if (mSkySetting.fontSize == -1) {
			mSkySetting.fontSize = 4;
		}

		mEpubCore.setFontSize(getRealFontSize(mSkySetting.fontSize));
		setEpubBgColor(AutoSyncHandler.getReaderBgColor(this));
		// The cached reading position for this book code decides where the core opens.
		float position = CacheHandler.getInstance().getLastReaderPosition(mContext, mBookCode);
		mEpubCore.setStartPositionInBook(position);// 翻頁條顯示位置
		mEpubCore.setNavigationAreaWidthRatio(0.0001f);
		mEpubCore.setNavigationAreaEnabled(false);
		mEpubCore.setExtractText(true);
		mEpubCore.setDoublePagedForLandscape(false);
		mEpubCore.setRotationLocked(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mEpubCore.setDoublePagedForLandscape(true);
		EpubContentProvider skyProvider = new EpubContentProvider(mContext.getApplicationContext());

		skyProvider.setKeyListener(new KeyDelegate());
		mEpubCore.setContentProvider(skyProvider);
		mEpubCore.setFullSearch(true);
		mEpubCore.setRawTextRequired(false);
		mEpubCore.setPageTransition(PageTransition.None); // None, Slide,
		// Curl
		mEpubCore.setSequenceBasedForMediaOverlay(false);
		mEpubCore.setLicenseKey("YOUR_LICENSE_KEY"); // please input your license key.
		mEpubCore.setDrawingHighlightOnFront(false);
		mEpubCore.setImmersiveMode(true);
		mEpubCore.setMaxSizeForBackground(1024);
		mEpubCore.setCustomDrawHighlight(true);
		mEpubCore.setCustomDrawCaret(true);

		mEpubCore.setSendingEventsToIFrameEnabled(false);
		mEpubCore.useSoftwareLayer();
		mEpubCore.setFontUnit("px");
		mEpubCore.setFingerTractionForSlide(false);
		mEpubCore.setSendingEventsToVideoEnabled(true);
		mEpubCore.setSendingEventsToAudioEnabled(true);
		mEpubCore.setGlobalPaging(true);
		mEpubCore.setGlobalPagination(true);
		mEpubCore.setGlobalOffset(true);
		mEpubCore.setCurlQuality(0.2);
		// Each page WebView exposes JsInteration to page scripts under the name "control" and has
		// zoom turned off.
		for (int i = 0; i < mEpubCore.webViews.size(); i++) {
			WebView webView = mEpubCore.webViews.get(i);
			webView.addJavascriptInterface(new JsInteration(), "control");
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
				}
			});
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setDisplayZoomControls(false);
		}
		
		// Index 0 keeps the page under the toolbar window, which matters when languageConversion
		// re-creates the view after the toolbar already exists.
		mEPubView.addView(mEpubCore, 0);
		// When any entry of dictionaryGoneFlags is false, dictionary labels are turned on and the choice is
		// saved. Otherwise, an empty list included, they are turned off.
		if (dictionaryGoneFlags.contains(false)) {
			showDicLable(true);
			CacheHandler.getInstance().saveShowDicLable(mContext, true);
			setJsTextColor();
		} else {
			showDicLable(false);
			CacheHandler.getInstance().saveShowDicLable(mContext, false);
			setJsTextColor();
		}
	}

	/**
	 * Each edit immediately writes the dialog text into the page field with id inputId.
	 * JSONObject.quote turns both values into JavaScript string literals, so id "q1" and text a"b
	 * produce document.getElementById("q1").value="a\"b";.
	 */
	private void showInputDialog(final String inputId, String value) {
		Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.reader_please_input));
		final EditText edittext = new EditText(this);
		edittext.setText(value);
		if (value != null && value.length() > 0) {
			edittext.setSelection(value.length());
		}
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String js = "document.getElementById(" + JSONObject.quote(inputId) + ").value=" + JSONObject.quote(edittext.getText().toString()) + ";";
				mEpubCore.executeJavascript(js);
			}
		});
		dialog.setContentView(edittext);
		dialog.setContentView(edittext, new ViewGroup.LayoutParams(Utils.dipToPixels(mContext, 300), Utils.dipToPixels(mContext, 50)));
		dialog.show();
	}

	/**
	 * Opens a new full-screen note popup for the highlight. An empty note hides the delete button.
	 * Saving blank or whitespace-only text only shows a message. A stored mark has its note
	 * changed, and a fresh selection is marked in the current color with the note as its text.
	 */
	public void showRemarkLayout(Highlight hihglight) {
		LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.popup_remark, null);
		mRemarkWin = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRemarkWin.setFocusable(true);
		mRemarkWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		mRemarkWin.showAsDropDown(mMainLayout.findViewById(R.id.view0));
		final EditText edit = (EditText) layout.findViewById(R.id.edit_content);
		final boolean isNew;
		if (hihglight.note == null || hihglight.note.length() <= 0) {
			isNew = true;
			layout.findViewById(R.id.btn_del).setVisibility(View.INVISIBLE);
		} else {
			isNew = false;
			edit.setText(hihglight.note);
		}
		layout.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edit.getText().toString().trim().equalsIgnoreCase("")) {
					showToast(getString(R.string.message_content_null));
				} else {
					// The offset match against the chapter list decides between updating a stored
					// mark and creating one, whatever isNew says.
					Highlight h = existHighlightForChapter(mCurrentHighlight);
					if (h != null) {
						mEpubCore.changeHighlightNote(mCurrentHighlight, edit.getText().toString());
					} else {
						if (isNew) {
							mEpubCore.markSelection(getCurrentColor(), edit.getText().toString());
						} else {
							mEpubCore.changeHighlightNote(mCurrentHighlight, edit.getText().toString());
						}
					}
					mRemarkWin.dismiss();
				}
			}
		});

		layout.findViewById(R.id.btn_del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEpubCore.deleteHighlight(mCurrentHighlight);
				mRemarkWin.dismiss();
			}
		});

		layout.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRemarkWin.dismiss();
			}
		});
	}


	/**
	 * The page counter is blank while paging runs. When the book count is 0 the chapter count
	 * stands in, and the index is shown 1-based: index 9 of 250 reads "10/250".
	 */
	protected void showPageInfo(PageInformation pi) {
		
		if (mEpubCore.isGlobalPagination() || pi.numberOfPagesInBook < pi.pageIndexInBook) {
			TextView tvChapterName = (TextView) mMainLayout.findViewById(R.id.tvChapterName);

			if (mEpubCore.isPaging()) {
				mTVPageNo.setText("");
			} else {
				int pageCount = pi.numberOfPagesInBook;
				if (pageCount == 0) {
					pageCount = pi.numberOfPagesInChapter;
				}
				mTVPageNo.setText(pi.pageIndexInBook + 1 + "/" + pageCount);
			}

			tvChapterName.setText(pi.chapterTitle);
		}
	}

	/**
	 * Hook for subclasses; the core's plain page clicks arrive here through ClickDelegate.
	 */
	protected void onEpubViewOnClick(int x, int y) {
		// 點畫面
	}

	/**
	 * Maps a size index to a pixel size from size_bar, loading the array once. The index has to
	 * fall within that array.
	 */
	protected int getRealFontSize(int fontSizeIndex) {
		if (mFontsSize == null) {
			mFontsSize = getResources().getIntArray(R.array.size_bar);
		}
		int fs = mFontsSize[fontSizeIndex];
		LogUtil.v(mFontsSize + "mSkySetting.fontSize====" + fs);
		return fs;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 8083:
			Toast.makeText(this, "8083", Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void showToast(String msg) {

	}

	/**
	 * Methods here are called from page script through the "control" interface. WebView runs such
	 * calls off the UI thread, so anything that touches views is posted with runOnUiThread.
	 */
	public class JsInteration {

		@JavascriptInterface
		public void toastMessage(final String message) throws JSONException {

			System.out.println(">>>toast> " + message);
			if (!"[]".equals(message)) {
				ReaderActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						;

					}
				});
			}

		}

		@JavascriptInterface
		public void showHtmlText(final String text) throws JSONException {

			LogUtil.v("htmlText>>>" + text);

		}

		@JavascriptInterface
		public void showDebug(String msg) {
			Log.e("toastPArr", "showDebug====" + msg);
		}

		/**
		 * Gives the page the stored exercise answers as a JSON string, or an empty string when
		 * none are stored; the argument is not read.
		 */
		@JavascriptInterface
		public String appRead(String jsonString) {
			JSONObject json = mAutoSyncHandler.getBookCache().getExercise();
			LogUtil.v("exercise===getExercise===" + json);
			return json == null ? "" : json.toString();
		}

		/**
		 * Stores the page's exercise data, with null stored as an empty string, and marks the
		 * local cache as changed so the next timer sync pushes it.
		 */
		@JavascriptInterface
		public void appWrite(String jsonString) {
			if(jsonString==null )jsonString="";
			mAutoSyncHandler.getBookCache().writeExercise(jsonString);
			mAutoSyncHandler.getBookCache().saveNSChage();
			LogUtil.v("exercise===setExercise===" + jsonString);

			ReaderActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(getString(R.string.save_success));

				}
			});
		}

		/**
		 * A page input click opens the native input dialog on the UI thread with the field's id
		 * and current value.
		 */
		@JavascriptInterface
		public void setInputValue(final String id, final String value) {

			ReaderActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showInputDialog(id, value);
				}
			});

			;
		}
	}

	/**
	 * Receives clicks from the core. Plain clicks go to onEpubViewOnClick and clear the
	 * highlight-hit flag; images, links and media are handled separately.
	 */
	class ClickDelegate implements ClickListener {
		@Override
		public void onClick(int x, int y) {
			
			LogUtil.v("x=" + x + ",y===" + y);
			onEpubViewOnClick(x, y);
			mOnHighlightHit = false;

		}

		@Override
		public void onImageClicked(int x, int y, String src) {
			String imgName = new File(src).getName();
			LogUtil.v("src>>>>" + src);
			if (mPhotoShowView == null) {
				mPhotoShowView = new PhotoShowView(mContext, mEPubView);
			}
			// Images whose file name starts with "note_" are not opened in the photo viewer.
			if (!imgName.startsWith("note_")) {
				mPhotoShowView.showPhoto(src);
			}
		}

		@Override
		public void onLinkClicked(int x, int y, String href) {
			LogUtil.v("===EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
			if (href != null && !href.equalsIgnoreCase("")) {
				// A "wordslink_" href carries the word id after the first underscore, which
				// selects the stored entry for the dictionary popup. The tap point is kept in
				// clickRect to position it.
				if (href.startsWith("wordslink_")) {
					clickRect = new Rect(x, y, 0, 0);
					JSONObject json = AutoSyncHandler.readWordsLinkFile(mContext, "" + mBookCode, href.substring(href.indexOf("_") + 1));
					if (json != null) {
						showDictionaryWindow(View.VISIBLE, json);
					}
				}
				// Every non-empty href, wordslink ones included, is also offered to a VIEW intent;
				// a failure such as no matching activity is caught and printed.
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(href));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean ignoreLink(int x, int y, String href) {
			return false;
		}

		@Override
		public void onLinkForLinearNoClicked(int x, int y, String href) {
			Log.w("EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
		}

		@Override
		public void onIFrameClicked(int x, int y, String src) {
			Log.w("EPub", "IFrame Clicked at " + x + ":" + y + " src:" + src);
		}

		@Override
		public void onVideoClicked(int x, int y, String src) {
			Log.w("EPub", "Video Clicked at " + x + ":" + y + " src:" + src);
		}

		@Override
		public void onAudioClicked(int x, int y, String src) {
			Log.w("EPub", "Audio Clicked at " + x + ":" + y + " src:" + src);
		}

	}

	/**
	 * Supplies decryption keys looked up by content uuid and book uuid from the application's key
	 * manager.
	 */
	class KeyDelegate implements KeyListener {
		@Override
		public String getKeyForEncryptedData(String uuidForContent, String contentName, String uuidForEpub) {
			String key = app.keyManager.getKey(uuidForContent, uuidForEpub);
			return key;
		}

		@Override
		public Book getBook() {
			return mEpubCore.getBook();
		}
	}

	/**
	 * A bookmark hit toggles the page's bookmark in the database and repaints. Bookmarked state is
	 * always read back from the database.
	 */
	class BookmarkDelegate implements BookmarkListener {
		@Override
		public void onBookmarkHit(PageInformation pi, boolean isBookmarked) {
			mDatabase.toggleBookmark(pi);
			mEpubCore.repaintAll();
		}

		@Override
		public Rect getBookmarkRect(boolean b) {
			return bookmarkRect;
		}

		@Override
		public Bitmap getBookmarkBitmap(boolean b) {
			return null;
		}

		@Override
		public boolean isBookmarked(PageInformation pi) {
			return mDatabase.isBookmarked(pi);
		}
	}

	/**
	 * Builds the script injected into each chapter: language conversion, the background style, the
	 * dictionary-link mode and the day or night text color, followed by input_onclick.js. The same
	 * settings are applied to an already loaded page by showDicLable, setJsTextColor and
	 * executeScriptForChapter.
	 */
	class ScriptDelegate implements ScriptListener {
		@Override
		public String getScriptForChapter(int chapterIndex) {
			String customScript = SkyUtility.getFromAssets(mContext, "js/language.js"); // A user script.
			boolean isSimplifie = CacheHandler.getInstance().isSimplifie(mContext);
			if (isSimplifie) {
				customScript += "window.toSimpleChinese();";
			} 

			String fontColor = SkyUtils.getFromAssets(mContext, "js/bg_style2.js");
			customScript += "\n" + fontColor;
			
			boolean showLable = CacheHandler.getInstance().isShowDicLable(mContext);
			if (showLable) {
				customScript += "\n replacelinkA();";
			} else {
				customScript += "\n replaceWordslinkA();";
			}
			
			boolean isnight = AutoSyncHandler.getReaderBgColor(mContext) == 2;// 夜間模式
			if (isnight) {
				customScript += "\n userHighlightColor('#6D6D6D');";
			} else {
				customScript += "\n userNormalColor('#6D6D6D');";
			}			
			return customScript + "\n" + ReadUtils.getStringFromAssets(mContext, "js/input_onclick.js");
		}

		@Override
		public String getStyleForChapter(int chapterIndex) {

			return null;
		}
	}

	/**
	 * Resolves book content as plain files under baseDirectory joined by "/". A missing file gives
	 * 0 for length and modification time.
	 */
	class ContentHandler implements ContentListener {
		@Override
		public long getLength(String baseDirectory, String contentPath) {
			String path = baseDirectory + "/" + contentPath;
			File file = new File(path);
			return file.exists() ? file.length() : 0;
		}

		@Override
		public boolean isExists(String baseDirectory, String contentPath) {
			String path = baseDirectory + "/" + contentPath;
			File file = new File(path);
			return file.exists();
		}

		@Override
		public long getLastModified(String baseDirectory, String contentPath) {
			String path = baseDirectory + "/" + contentPath;
			File file = new File(path);
			return file.exists() ? file.lastModified() : 0;
		}

		@Override
		public InputStream getInputStream(String baseDirectory, String contentPath) {
			String path = baseDirectory + "/" + contentPath;
			File file = new File(path);
			FileInputStream stream = null;
			// A file that cannot be opened leaves the stream null, and null is returned.
			try {
				stream = new FileInputStream(file);
			} catch (Exception e) {
			}
			return stream;
		}
	}

	/**
	 * LOADING shows the loading dialog. NORMAL caches the navigation points and bookmark list the
	 * first time, closes the dialog, starts sync setup and refreshes the page counter.
	 */
	class StateDelegate implements StateListener {

		@Override
		public void onStateChanged(State state) {
			if (state == State.LOADING) {
				LogUtil.v("====LOADING");
				showCustomDialog(1000);
			} else if (state == State.ROTATING) {
				LogUtil.v("====ROTATING");
			} else if (state == State.BUSY) {
				LogUtil.v("====BUSY");
			} else if (state == State.NORMAL) {
				LogUtil.v("====加载书籍完成,,," + mEpubCore.getPageInformation().numberOfPagesInBook);
				if (mCatalogNavPoints == null) {
					mCatalogNavPoints = mEpubCore.getNavPoints();
				}
				if (mPageInformations == null) {
					mPageInformations = mDatabase.fetchBookmarks(mBookCode);
				}
				removeDialog(1000);
				initSyncHandler();
				showPageInfo(mEpubCore.getPageInformation());
			}
		}
	}

	/**
	 * Only the end of a selection matters here: it picks the mark to act on and opens the toolbar,
	 * 250 × 65 dp, between the start and end rectangles.
	 */
	class SelectionDelegate implements SelectionListener {
		@Override
		public void selectionStarted(Highlight highlight, Rect startRect, Rect endRect) {
		}

		@Override
		public void selectionChanged(Highlight highlight, Rect startRect, Rect endRect) {
		}

		@Override
		public void selectionEnded(Highlight highlight, Rect startRect, Rect endRect) {
			LogUtil.v(">>>EPub", "selectionEnded:" + highlight.startOffset + "," + highlight.endOffset);
			// The loop does not stop at the first match, so when several stored marks qualify, the
			// last one wins.
			Highlight existHighlight = null;
			if (mHighlights != null && mHighlights.getSize() > 0) {
				for (int i = 0; i < mHighlights.getSize(); i++) {
					Highlight h = mHighlights.getHighlight(i);
					// A stored highlight is reused for this selection when it has the selection's
					// start and end offsets and its text minus the 16-character prefix (for example
					// "{#overlapType:1}") equals the selected text.
					if (h != null && h.text != null && highlight.text != null && h.startOffset == highlight.startOffset && h.endOffset == highlight.endOffset && h.text.startsWith(SPECIAL_LINE_TAG_START) && h.text.substring(SPECIAL_LINE_TAG.length() + 1, h.text.length()).equals(highlight.text)) {
						existHighlight = h;
					}
				}
			}
			// With no stored match, the core's fresh selection object becomes current and a
			// toolbar action will insert it.
			mCurrentHighlight = existHighlight != null ? existHighlight : highlight;
			showToolBarWindow(View.VISIBLE);
			SkyUtils.updateWindowPosition(mContext, mEpubCore, mToolBarWindow, Utils.dipToPixels(mContext, 250), Utils.dipToPixels(mContext, 65), startRect, endRect);
		}

		@Override
		public void selectionCancelled() {
			LogUtil.v(">>>EPub", "selectionCancelled");
			showToolBarWindow(View.GONE);
		}
	}

	/**
	 * Stops sync work and the periodic timer, and clears the saved search key so the next book
	 * opens without a search hint.
	 */
	@Override
	protected void onDestroy() {
		 if (mAutoSyncHandler != null) {
			 mAutoSyncHandler.recycle();
		 }
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
		}
		CacheHandler.getInstance().saveReaderSearchCache(mContext, "");
		super.onDestroy();
	}

	/**
	 * Routes core search events into addSearchResult. A chapter with hits pauses the search, and a
	 * chapter without hits goes straight on with searchMore.
	 */
	class SearchDelegate implements SearchListener {



		@Override
		public void onKeySearched(SearchResult searchResult) {
			// While the result list is not flagged as showing, the first hit becomes the
			// placeholder row with uniqueIndex 0, and the search is stopped.
			if (!mIsShowing) {
				searchResult.uniqueIndex = 0;
				addSearchResult((SelfSearchResult) searchResult, SearchType.Type_Chapter_Finished);
				mEpubCore.pauseSearch();
				mEpubCore.stopSearch();
			} else {
				addSearchResult((SelfSearchResult) searchResult, SearchType.Type_Add);
			}
		}

		@Override
		public void onSearchFinishedForChapter(SearchResult searchResult) {
			if (searchResult.numberOfSearchedInChapter != 0) {
				addSearchResult((SelfSearchResult) searchResult, SearchType.Type_Chapter_Finished);
				mEpubCore.pauseSearch();
			} else {
				mEpubCore.searchMore();
			}
		}

		@Override
		public void onSearchFinished(SearchResult searchResult) {
			addSearchResult((SelfSearchResult) searchResult, SearchType.Type_Book_Finished);
			removeDialog(1000);
		}

	}

	/**
	 * Stores per-chapter paging data keyed by page size and serves stored counts back to the core.
	 */
	class PagingDelegate implements PagingListener {

		@Override
		public void onPagingStarted(int bookCode) {

		}

		@Override
		public void onPaged(PagingInformation pagingInformation) {
			if (mEpubCore != null) {
				int ci = pagingInformation.chapterIndex;

				mDatabase.insertPagingInformation(pagingInformation);
				int cn = mEpubCore.getNumberOfChapters();
				// Chapter progress as a percentage, for example chapter 3 of 12 gives 25; it only
				// appears in the log.
				int value = (int) (ci * 100f / cn);
				mTVPageNo.setText(getString(R.string.reader_paging));
				LogUtil.v("正進行分頁..." + mScreen.width + "," + mScreen.height + "," + value + "%");

				// mScreen follows the size the core paged with, so
				// getNumberOfPagesForPagingInformation looks up rows for that same size.
				mScreen.height = pagingInformation.height;
				mScreen.width = pagingInformation.width;

				// The paging size is cached only once per activity instance, and initScreenParams
				// reads it on the next launch.
				if (readerScreen == null) {
					readerScreen = new Screen();
					readerScreen.width = pagingInformation.width;
					readerScreen.height = pagingInformation.height;
					CacheHandler.getInstance().saveReaderScreen(mContext, readerScreen);
				}

			}

		}

		@Override
		public void onPagingFinished(int bookCode) {
			showPageInfo(mEpubCore.getPageInformation());
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PageInformation pi=mEpubCore.getPageInformation();
					showPageInfo(pi);
				}
			}, 800);
			
			LogUtil.v("onPagingFinished====:"+mEpubCore.getPageInformation().numberOfPagesInBook);
		}

		/**
		 * Looks up stored paging for the current mScreen size. If no row exists, 0 is returned and
		 * the result is only logged.
		 */
		@Override
		public int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation) {
			pagingInformation.width = mScreen.width;
			pagingInformation.height = mScreen.height;
			PagingInformation pgi = mDatabase.fetchPagingInformation(pagingInformation);
			
			LogUtil.v(pgi+"==<>>>"+mScreen.width+"x"+mScreen.height);
			int numberOfPages = 0;
			if (pgi == null) {
			
				boolean result=SkyDatabase.getInstance(mContext).isExistTable("Paging");;
				
				LogUtil.v("==<>>>!!!"+mEpubCore.isGlobalPagination()+"__==<>>>isExistTable"+result);
				
			} else {
				numberOfPages = pgi.numberOfPagesInChapter;
			}
			return numberOfPages;
		}
	}

	/**
	 * Type_Add appends a hit whose text contains the current search text. Type_Chapter_Finished
	 * swaps the placeholder for sr, labelled "searching", and continues with searchMore. Any other
	 * mode swaps it for a summary row, which counts the rows present before it is added.
	 */
	public void addSearchResult(SelfSearchResult sr, SearchType mode) {
		if (sr != null) {
			if (mode == SearchType.Type_Add) {
				if (mSearchResults == null) {
					mSearchResults = new ArrayList<SelfSearchResult>();
				}
				if (sr.text != null && sr.text.contains(mSearchWin.getSearchText())) {
					mSearchResults.add(sr);
					mSearchWin.setResults(mSearchResults, false);
				}
			} else if (mode == SearchType.Type_Chapter_Finished) {
				removeSearMoreItem();
				sr.text = getString(R.string.reader_searching);
				mSearchResults.add(sr);
				mSearchWin.setResults(mSearchResults, false);
				mEpubCore.searchMore();
			} else {
				removeSearMoreItem();
				sr.text = String.format(getString(R.string.reader_search_finished), mSearchResults.size() + "");
				mSearchResults.add(sr);
				mSearchWin.setResults(mSearchResults, true);
			}
		}
	}

	/**
	 * 移除一個搜索到的記錄
	 */
	private void removeSearMoreItem() {
		// Removes the first row with uniqueIndex 0, which is the placeholder. Breaking right after
		// remove stops the for-each loop from advancing over a changed list, which would throw
		// ConcurrentModificationException.
		if (mSearchResults != null && mSearchResults.size() > 0) {
			for (SearchResult rs : mSearchResults) {
				if (rs != null && rs.uniqueIndex == 0) {
					mSearchResults.remove(rs);
					break;
				}
			}
		}
	}

	/**
	 * onDrawHighlightRect sets the tag when it paints the search highlight. onPageMoved clears it
	 * on the next move and deletes the highlight on the move after that, unless it was painted
	 * again in between.
	 */
	boolean mDeleteSearchHighlightTag;
	Highlight mSearchHiglight;
	String SearchKey;

	/**
	 * Keeps SkyDatabase, the in-memory mHighlights list and the sync change flag in step with
	 * highlight changes reported by the core, and does the custom drawing of marks and carets.
	 */
	class HighlightDelegate implements HighlightListener {
		@Override
		public void onHighlightDeleted(Highlight highlight) {
			mCurrentHighlight = highlight;
			mDatabase.deleteHighlight(highlight);
			removeHighlight(highlight);
			mAutoSyncHandler.getBookCache().saveNSChage();
		}

		/**
		 * Removes the first entry matching book code, chapter and code; a highlight not in the
		 * list leaves it unchanged.
		 */
		public void removeHighlight(Highlight highlight) {
			if (mHighlights != null) {
				for (int i = 0; i < mHighlights.getSize(); i++) {
					Highlight h = mHighlights.getHighlight(i);
					if (h.bookCode == highlight.bookCode && h.chapterIndex == highlight.chapterIndex && h.code == highlight.code) {
						mHighlights.removeHighlight(i);
						return;
					}
				}
			}
		}

		@Override
		public void onHighlightInserted(Highlight highlight) {
			// An insert at offsets already stored means the toolbar action meant an existing mark.
			// It is sent back through the update path chosen by the mode flags, which are all
			// cleared afterwards.
			if (existHighlightForChapter(highlight) != null) {
				mCurrentHighlight = highlight;
				if (mDrawHighlight) {
					updateOrInsertHighline(mColorTabClickPosition);
				} else {
					updateOrInsertLine();
				}
				mResDrawOnError = false;
				mDrawHighlight = false;
				mDrawLine = false;
			} else {
				LogUtil.v(">>>>>>>onHighlightInserted" + highlight.startOffset + "," + highlight.endOffset);
				// The millisecond clock is cut to int to serve as the code, which removeHighlight
				// later matches on; the result can be negative.
				highlight.code = (int) System.currentTimeMillis();
				mCurrentHighlight = highlight;
				// The prefix follows the insert color: red marks are stored as underlines and any
				// other color as a fill.
				if (highlight.color == Color.RED) {
					highlight.text = formatTextByType(LineType.TYPE_LINE, highlight.text);
				} else {
					highlight.text = formatTextByType(LineType.TYPE_HIGHTLIGHT, highlight.text);
				}
				// The chapter title comes from mCurrentPageInformation, which onPageMoved sets, so
				// a page has to have been shown before a mark is inserted.
				mDatabase.insertHighlight(highlight, mCurrentPageInformation.chapterTitle);
				mAutoSyncHandler.getBookCache().saveNSChage();
				mDatabase.queryColumns();
				if (mHighlights == null) {
					mHighlights = new Highlights();
				}
				mHighlights.addHighlight(highlight);
			}
		}

		@Override
		public void onHighlightUpdated(Highlight highlight) {
			mCurrentHighlight = highlight;
			mDatabase.updateHighlight(highlight);// 加入编辑文字
			mAutoSyncHandler.getBookCache().saveNSChage();
		}

		/**
		 * Search highlights are ignored. A tapped mark becomes current and opens the toolbar; a
		 * red underline leaves mCurrentColor unchanged.
		 */
		@Override
		public void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect) {
			if (!highlight.forSearch) {
				mOnHighlightHit = true;
				mCurrentHighlight = highlight;
				if (highlight.color != mLineColor) {
					mCurrentColor = highlight.color;
				}
				showToolBarWindow(View.VISIBLE);
				SkyUtils.updateWindowPosition(mContext, mEpubCore, mToolBarWindow, Utils.dipToPixels(mContext, 250), Utils.dipToPixels(mContext, 65), startRect, endRect);
				LogUtil.v("onHighlightHit>>>>" + highlight.startOffset + "," + highlight.endOffset);
			}

		}

		/**
		 * The list is reloaded from the database for each chapter, and the hits of the last search
		 * in that chapter are added as search highlights.
		 */
		@Override
		public Highlights getHighlightsForChapter(int chapterIndex) {
			mHighlights = mDatabase.fetchHighlights(mBookCode, chapterIndex);
			for (int i = 0; i < mSearchResults.size(); i++) {
				if (mSearchResults.get(i).chapterIndex == chapterIndex) {
					Highlight highlight = new Highlight();
					highlight.chapterIndex = mSearchResults.get(i).chapterIndex;
					highlight.startOffset = mSearchResults.get(i).startOffset;
					highlight.endOffset = mSearchResults.get(i).endOffset;
					highlight.forSearch = true;
					mHighlights.addHighlight(highlight);
				}
			}
			return mHighlights;
		}

		@Override
		public Bitmap getNoteIconBitmapForColor(int color, int style) {
			Drawable icon = getResources().getDrawable(R.drawable.ico_tip);
			Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
			return ReadUtils.zoomImg(iconBitmap, Utils.dimensDipToPixels(mContext, R.dimen.dp3), Utils.dimensDipToPixels(mContext, R.dimen.dp4));
		}

		@Override
		public void onNoteIconHit(Highlight highlight) {
			mCurrentHighlight = highlight;
			showRemarkLayout(highlight);
		}

		@Override
		public Rect getNoteIconRect(int color, int style) {
			return new Rect(mEpubCore.getWidth() - 100, -15, Utils.dimensDipToPixels(mContext, R.dimen.dp4), Utils.dimensDipToPixels(mContext, R.dimen.dp5));
		}

		/**
		 * Search hits get a fixed fill color and are remembered for removal on a later page move.
		 * Other marks are drawn by their prefix: fill, underline, or underline followed by fill.
		 */
		@Override
		public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect r) {
			if (highlight.forSearch) {
				Paint paint = new Paint();
				paint.setColor(Color.parseColor("#ff6518"));
				canvas.drawRect(r, paint);
				mSearchHiglight = highlight;
				mDeleteSearchHighlightTag = true;
			} else {
				LineType type = getHighlightType(highlight.text);
				switch (type) {
				case TYPE_HIGHTLIGHT:
					drawRect(canvas, highlight, r);
					break;
				case TYPE_LINE:
					drawLine(canvas, highlight, r, true);
					break;
				// drawLine moves r.bottom down 8 px before drawRect uses the same Rect, so the
				// fill here reaches down to the underline.
				case TYPE_DOUBLE_LINE:
					drawLine(canvas, highlight, r, true);
					drawRect(canvas, highlight, r);
					break;
				default:
					Paint paint = new Paint();
					paint.setColor(highlight.color);
					canvas.drawRect(r, paint);
					break;
				}
				LogUtil.v("<<<<<onDrawHighlightRect" + highlight.code);

			}
		}

		private void drawRect(Canvas canvas, Highlight highlight, Rect r) {
			Paint paint = new Paint();
			paint.setColor(highlight.color);
			canvas.drawRect(r, paint);
		}

		/**
		 * Draws the underline 8 px below the text rectangle in mLineColor, 2 px wide. With
		 * singleLine false it draws a dashed line with dash and gap each one dp1 long.
		 */
		private void drawLine(Canvas canvas, Highlight highlight, Rect r, boolean singleLine) {

			Paint paint = new Paint();
			paint.setColor(mLineColor);
			paint.setStrokeWidth(2);
			r.bottom = r.bottom + 8;
			if (singleLine) {
				canvas.drawLine(r.left, r.bottom, r.right, r.bottom, paint);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				Path path = new Path();
				path.moveTo(r.left, r.bottom);
				path.lineTo(r.right, r.bottom);
				int lineWidth = Utils.dimensDipToPixels(mContext, R.dimen.dp1);
				PathEffect effects = new DashPathEffect(new float[] { lineWidth, lineWidth, lineWidth, lineWidth }, lineWidth);
				paint.setPathEffect(effects);
				canvas.drawPath(path, paint);
			}
		}

		/**
		 * Draws a selection handle: a vertical bar reaching 0.7 of the caret height above and
		 * below its y, with an 8 px dot on top for the first caret and underneath for the last.
		 */
		@Override
		public void onDrawCaret(Canvas c, Caret caret) {
			if (caret != null) {
				if (mEpubCore != null) {
					Paint paint = new Paint();
					paint.setColor(Color.parseColor("#367362"));
					paint.setAntiAlias(true);
					paint.setStrokeWidth(5f);
					int cx;
					// In left-to-right text the first handle sits at the caret's left edge and the
					// last at its right; in right-to-left text the sides swap.
					if (!mEpubCore.isRTL()) {
						if (caret.isFirst) {
							cx = caret.x;
						} else {
							cx = caret.x + caret.width;
						}
					} else {

						if (caret.isFirst) {
							cx = caret.x + caret.width;
						} else {
							cx = caret.x;
						}

					}

					c.drawLine(cx, caret.y - caret.height * 0.7f, cx, caret.y + caret.height * 0.7f, paint);
					paint.setStyle(Paint.Style.FILL);
					if (caret.isFirst) {
						c.drawCircle(cx, caret.y - caret.height * 0.7f, 8f, paint);
					} else {
						c.drawCircle(cx, caret.y + caret.height * 0.7f, 8f, paint);
					}
				}
			}
		}

	}

	/**
	 * Read by initEpubView: any false entry turns dictionary labels on.
	 */
	ArrayList<Boolean> dictionaryGoneFlags = new ArrayList<Boolean>();

	/**
	 * Updates the reader state on each page move: error-page overlay, current page information,
	 * page counter and toolbar hiding, search script injection and removal of the temporary search
	 * highlight.
	 */
	class PageMovedDelegate implements PageMovedListener {
		int chapterIndex;

		@Override
		public void onPageMoved(PageInformation pi) {
			
			// A description starting with the page-error text shows mNoneView, and any other page
			// hides it.
			if (pi != null && pi.pageDescription != null && pi.pageDescription.startsWith(PAGE_ERROR_MESSAGE)) {
				mNoneView.setVisibility(View.VISIBLE);
			} else {
				mNoneView.setVisibility(View.GONE);
			}
			onReaderPageMove(pi);
			mCurrentPageInformation = pi;
			showPageInfo(pi);
			showToolBarWindow(View.GONE);

			// After a search-result jump, earlier marks are cleared if needed and the key is
			// highlighted once. Later moves run the removal script once, guarded by
			// hasRemoveSearchJS.
			if (shouldShowSearch) {
				if (!hasRemoveSearchJS) {
					removeSearchJS();
				}

				showSearchJS();	
			}else if (!shouldShowSearch && !hasRemoveSearchJS){
				removeSearchJS();
			}
			if (!mDeleteSearchHighlightTag && mSearchHiglight != null) {
				mEpubCore.deleteHighlight(mSearchHiglight);
				mSearchHiglight = null;
			}
			if (mDeleteSearchHighlightTag && mSearchHiglight != null) {
				mDeleteSearchHighlightTag = false;
			}
		}

		/**
		 * Loads search.js and calls highlightWord with the key quoted as a JavaScript string, then
		 * clears shouldShowSearch so it runs once per result jump.
		 */
		public void showSearchJS() {
			String customScript = ReadUtils.getStringFromAssets(mContext, "js/search.js");

			customScript += "\nhighlightWord(" + JSONObject.quote(SearchKey) + ",'body','background-color: red;');";
			
			mEpubCore.executeJavascript(customScript);
			shouldShowSearch = false;
			hasRemoveSearchJS = false;
			
		}
		
		public void removeSearchJS() {
			String customScript = ReadUtils.getStringFromAssets(mContext, "js/search.js");
			customScript += "\nremoveHighlight();";
			mEpubCore.executeJavascript(customScript);
			hasRemoveSearchJS = true;
			
		}

		/**
		 * Reports an attempt to move past the first or last page.
		 */
		@Override
		public void onFailedToMove(boolean isFirstPage) {
			if (isFirstPage) {
				showToast(getString(R.string.message_first));
			} else {
				showToast(getString(R.string.message_end));
			}
		}

		@Override
		public void onChapterLoaded(int i) {

		}

	}

	/**
	 * colorId indexes reader_bg_colors and is saved as the new reader background. Id 2 is night
	 * mode, which gets light translucent text on the page counter and the try-read overlay; every
	 * other id gets dark text.
	 */
	protected void setEpubBgColor(final int colorId) {
		final String[] bgColors = mContext.getResources().getStringArray(R.array.reader_bg_colors);
		int color=Color.parseColor(bgColors[colorId]);
		mEpubCore.setBackgroundColor(color);
		mMainLayout.setBackgroundColor(color);
		mTryReadView.setBackgroundColor(color);
		if (colorId==2) {
			mTVPageNo.setTextColor(Color.parseColor("#50ffffff"));
			((TextView)mTryReadView).setTextColor(Color.parseColor("#50ffffff"));
		}else{
			mTVPageNo.setTextColor(Color.parseColor("#262626"));
			((TextView)mTryReadView).setTextColor(Color.parseColor("#262626"));
		}
		AutoSyncHandler.saveReaderBgColor(mContext, colorId);
	}

	// 顯示或隐藏辞典按钮
	protected void showDicLable(boolean isShow) {
		// Calls the link-rewriting function for the current mode on the loaded page;
		// ScriptDelegate adds the same call to each chapter loaded later.
		if (isShow) {
			mEpubCore.executeJavascript("replacelinkA();");
		} else {
			mEpubCore.executeJavascript("replaceWordslinkA();");
		}
	}

	// 转换語言
	protected void languageConversion() {
		// Simplified mode converts the loaded page in place. Switching back converts in place
		// unless the book's "traditional" flag is "1", in which case the whole view is rebuilt so
		// chapters load again.
		boolean isSimplifie = CacheHandler.getInstance().isSimplifie(CCLebookApp.getInstance());
		if (isSimplifie) {
			mEpubCore.executeScript("window.toSimpleChinese();");
		} else{

			if (mBookInfo != null && mBookInfo.optString("traditional").equalsIgnoreCase("1")) {
				mEPubView.removeView(mEpubCore);
				// initEpubView reads the setting back from the database: the size chosen since onPause is kept.
				mDatabase.updateSetting(mSkySetting);
				initEpubView();
			} else {
				mEpubCore.executeScript("window.toChinese();");
			}
		}
	}

	/**
	 * Applies the night or day text color on the loaded page, with id 2 meaning night as in
	 * setEpubBgColor.
	 */
	protected void setJsTextColor() {
		boolean isnight = AutoSyncHandler.getReaderBgColor(mContext) == 2;// 夜間模式
		if (isnight) {
			mEpubCore.executeScript("userHighlightColor('#6D6D6D');");
		} else {
			mEpubCore.executeScript("userNormalColor('#6D6D6D');");
		}
	}

	/**
	 * Reapplies the label mode and text color to the current page in one script, matching what
	 * ScriptDelegate adds to each new chapter.
	 */
	protected void executeScriptForChapter() {
		String customScript = "";
		boolean showLable = CacheHandler.getInstance().isShowDicLable(mContext);
		if (showLable) {
			customScript += "\n replacelinkA();";
		} else {
			customScript += "\n replaceWordslinkA();";
		}

		boolean isnight = AutoSyncHandler.getReaderBgColor(mContext) == 2;// 夜間模式
		if (isnight) {
			customScript += "\n userHighlightColor('#6D6D6D');";
		} else {
			customScript += "\n userNormalColor('#6D6D6D');";
		}
		mEpubCore.executeScript(customScript);
	}

	/**
	 * Hook for subclasses, called from onPageMoved before mCurrentPageInformation is updated.
	 */
	public void onReaderPageMove(PageInformation pi) {

	}

	/**
	 * The jump is posted 200 ms later instead of running at once.
	 */
	public void gotoPage(final NavPoint targetNavPoint) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mEpubCore.gotoPageByNavPoint(targetNavPoint);
			}
		}, 200);
	}

	
}
