/*
 * Displays one rendered page of a book and turns touches on it into reading and annotation
 * actions. setTextLayout loads a PagingInfo, clips its first and last layouts and refreshes the
 * page label; ContentView draws the layouts and SelectorView draws highlight layers on top.
 * Touches go to note markers first, then to images, then through the press logic: a down schedules
 * delayed long-press and short-press messages on mPressHandler, and the up either completes a
 * selection and opens the tool popup, or turns pages, toggles the toolbar or follows a link.
 * mPagingInfo must be set before touch, bookmark or location calls, and mIsLock blocks all touches
 * while the tool popup is open until its Cancel action.
 */
package com.lorrazo.cclebook.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.Share;

import com.lorrazo.cclebook.WebViewActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.reader.SelectorView.Layer;
import com.lorrazo.cclebook.reader.data.CollectItem;
import com.lorrazo.cclebook.reader.data.LocInfo;
import com.lorrazo.cclebook.reader.data.PagingInfo;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.SelectView;
import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PageView extends FrameLayout implements CacheHandler.LoadListener {
	private Context mContext;
	private ContentHandler mContentHandler;
	private PagingInfo mPagingInfo;
	private SelectorView mSelectorView;
	private AutoSyncHandler mAutoSyncHandler;
	private SelectView mCurrentNoteView;// Note marker of the current layer
	/**
	 * Two selection handles. currentNonius is set by NoniusView.onTouchEvent when a handle is hit
	 * and cleared on every ACTION_UP; while it is non-null, moves drag that handle.
	 */
	protected NoniusView startNonius, endNonius, currentNonius;
	private boolean mIsLegalRegion = false;// Long press hit a selectable region
	private int mDownX, mDownY;
	private boolean mIsSelected = false;// A layer was selected on touch down
	private int mX, mY;// Last touch position
	private boolean mIsLock = false;// Touches are ignored while locked
	/**
	 * Finger movement threshold, 2 dip, converted to pixels in the constructor; moving at least
	 * this far on both axes cancels pending presses.
	 */
	private int mPressDis = 2;
	private NotePopupWindow mToolWin;
	private PopupWindow mRemarkWin;
	private WordPopupWindow mWordWin;
	private final int M_LongPress = 1000;// Long and short press messages
	private final int M_ShortPress = 1001;
	/**
	 * Link under the finger, found on ACTION_DOWN by touchLink or by searchFirstLink, and consumed
	 * and cleared on ACTION_UP.
	 */
	private String mTouchLink;
	private String mTouchWord;
	/**
	 * Font height of the last text layout set by setTextLayout; the handles must stay this far
	 * apart vertically.
	 */
	private int mFrontHeight;
	/**
	 * shortPress checks that this equals ACTION_UP, so a short-press message that fires while the
	 * finger is still down does nothing.
	 */
	protected int currentTouchAction;// Record on the current behavior
	private ContentView mContentView;
	private TextView mTextViewPage;
	protected static final int ACTION_NONE = -12546;
	/**
	 * While false and no handle is held, a mostly horizontal move makes onTouchEvent return false;
	 * a long press or an acted short press sets it until the next ACTION_UP.
	 */
	private boolean mIsPressSelect;
	private CollectItem mCollectItem;// Bookmark on this page
	/**
	 * One marker per layer with a note; the markers are children of this view and are removed in
	 * clearStatu.
	 */
	private HashMap<Layer, SelectView> mRemarkMap;// Note has been marked buttons
	/**
	 * Filled by ContentView.drawContent as image layouts are drawn and emptied by clearStatu, so
	 * image taps only hit after a draw.
	 */
	private ArrayList<ImageLayout> mImgLayouts;

	public PageView(Context context) {
		super(context);
		mFrontHeight = 0;
		currentTouchAction = ACTION_NONE;
		mIsPressSelect = false;
		mRemarkMap = new HashMap<Layer, SelectView>();
		mImgLayouts = new ArrayList<ImageLayout>();
		mContext = context;
		mPressDis = Utils.dipToPixels(mContext, mPressDis);
		// The context must be a BookActivity; any other context fails this cast.
		mContentHandler = ((BookActivity) mContext).getContentHandler();
		mAutoSyncHandler = ((BookActivity) mContext).getAutoSyncHandler();
		init();
	}

	/** Create the page number text view */
	private TextView createTextView() {
		TextView v = new TextView(mContext);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		v.setTextColor(Color.BLACK);
		return v;
	}

	public void showPageText(int page, int pageCount) {
		// The label stays unchanged until all content has loaded. page is zero-based, so page 4 of
		// 120 shows "5/120".
		if (mContentHandler.isFinishAllLoad()) {
			if (page >= 9999999) {
				mTextViewPage.setText("");
			} else {
				mTextViewPage.setText((page + 1) + "/" + pageCount);
			}
		}
	}

	public void setPageTextColor(int color) {
		if (mTextViewPage != null)
			mTextViewPage.setTextColor(color);
	}

	public void goneWordWin() {
		if (mWordWin != null)
			mWordWin.dismiss();
	}

	private void init() {
		setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams txtLP = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtLP.gravity = Gravity.RIGHT;
		txtLP.topMargin = Utils.dipToPixels(mContext, 2);
		txtLP.rightMargin = Utils.dipToPixels(mContext, 5);

		// Adding order sets drawing order: content at the bottom, selector layer above it, then
		// the label and the 25x40 dip handles on top.
		this.addView(mContentView = new ContentView(mContext));
		this.addView(mSelectorView = new SelectorView(mContext, this));
		this.addView(mTextViewPage = createTextView(), txtLP);

		startNonius = new NoniusView(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				Utils.dipToPixels(mContext, 25),
				Utils.dipToPixels(mContext, 40));
		this.addView(startNonius, lp);
		startNonius.setVisibility(View.GONE);

		endNonius = new NoniusView(mContext);
		FrameLayout.LayoutParams endLp = new FrameLayout.LayoutParams(
				Utils.dipToPixels(mContext, 25),
				Utils.dipToPixels(mContext, 40));
		endNonius.setVisibility(View.GONE);
		this.addView(endNonius, endLp);
		startNonius.setBackgroundResource(R.drawable.ico_left);
		endNonius.setBackgroundResource(R.drawable.ico_right);
	}

	/**
	 * Set the margins of the content and selector views
	 */
	public void setContentMargin(int l, int t, int r, int b) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(l, t, r, b);
		mContentView.setLayoutParams(lp);

		FrameLayout.LayoutParams selectorLp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The selector sits 5 dip lower than the content at the top edge; both get fresh
		// MATCH_PARENT params.
		selectorLp.setMargins(l, t + Utils.dipToPixels(mContext, 5), r, b);
		mSelectorView.setLayoutParams(selectorLp);
	}

	public View getContentView() {
		return mContentView;
	}

	/** Cleanup status */
	public void clearStatu() {
		startNonius.setVisibility(View.GONE);
		endNonius.setVisibility(View.GONE);

		// Markers belong to the previous page, so they are detached here and re-added through
		// addRemark.
		for (View v : mRemarkMap.values()) {
			removeView(v);
		}
		mRemarkMap.clear();
		mImgLayouts.clear();
		currentNonius = null;
		currentTouchAction = ACTION_NONE;
		mCollectItem = null;
	}

	public PagingInfo getPagingInfo() {
		return mPagingInfo;
	}

	public void setTextLayout(int page, PagingInfo pagingInfo) {
		this.mPagingInfo = pagingInfo;
		clearStatu();
		if (mPagingInfo != null) {
			for (int i = 0; i < mPagingInfo.layouts.size(); i++) {
				ContentLayout layout = mPagingInfo.layouts.get(i);
				if (layout instanceof TextLayout) {
					mFrontHeight = ((TextLayout) layout).getFontHeight();
					// The first layout can start partway down: when ssY differs from seY, only
					// that band is shown. The last layout is cut to esY..eeY the same way, and a
					// single layout may get both cuts.
					if (i == 0 && mPagingInfo.seY != mPagingInfo.ssY) {
						((TextLayout) layout).clipContent(this,
								mPagingInfo.ssY, mPagingInfo.seY);
					}
					if (i == mPagingInfo.layouts.size() - 1
							&& mPagingInfo.eeY != mPagingInfo.esY) {
						((TextLayout) layout).clipContent(this,
								mPagingInfo.esY, mPagingInfo.eeY);
					}
				} else if (layout instanceof TableLayout) {
					if (i == 0 && mPagingInfo.seY != mPagingInfo.ssY) {
						((TableLayout) layout).clipContent(this,
								mPagingInfo.ssY, mPagingInfo.seY);
					}
					if (i == mPagingInfo.layouts.size() - 1
							&& mPagingInfo.eeY != mPagingInfo.esY) {
						((TableLayout) layout).clipContent(this,
								mPagingInfo.esY, mPagingInfo.eeY);
					}
				}
			}
		}
		// The shown page counts pages of earlier chapters; with 30 earlier pages and page 2 here
		// the label reads "33/" and the total.
		if (mContentHandler.getPageCount() != 0)
			showPageText(mContentHandler.getPreChapterCount() + page,
					mContentHandler.getPageCount());
		// An empty list stands in when there is no paging info, so the selector gets no null
		// layouts.
		mSelectorView.setLayouts(mPagingInfo != null ? mPagingInfo.layouts : new ArrayList<ContentLayout>());
		mContentView.invalidate();
		mSelectorView.invalidate();
		save();
	}

	public void saveLoc() {
		// Needs at least one layout. The location is the first layout's Integer tag plus, for
		// text, its first visible character position, otherwise 0.
		ContentLayout layout = mPagingInfo.layouts.get(0);
		LocInfo info = mContentHandler.getLocInfo();
		info.chapter = mContentHandler.getChapter();
		info.sp = (Integer) layout.getTag();
		info.sloc = layout instanceof TextLayout ? ((TextLayout) layout)
				.getFirstPosition(this) : 0;
	}

	/** Determine whether the page is bookmarked */
	public void onCurrent() {
		((BookActivity) mContext).setCollect(false);
		// Clears the bookmark flag first, then matches items to layouts by chapter and tag. A text
		// layout matches only if item.sloc lies within its first..end positions inclusive, and
		// returns at once; an image layout match only leaves the inner loop, so a later item can
		// still overwrite mCollectItem.
		if (mContentHandler.getCollectItems().size() != 0) {
			for (CollectItem item : mContentHandler.getCollectItems()) {
				for (ContentLayout layout : mPagingInfo.layouts) {
					if (item.chapter == mContentHandler.getChapter()
							&& item.sp == (Integer) layout.getTag()) {
						if (layout instanceof TextLayout) {
							if (((TextLayout) layout).getFirstPosition(this) <= item.sloc
									&& item.sloc <= ((TextLayout) layout)
											.getEndPosition(this)) {
								mCollectItem = item;
								((BookActivity) mContext).setCollect(true);
								return;
							}
						} else if (layout instanceof ImageLayout) {
							mCollectItem = item;
							((BookActivity) mContext).setCollect(true);
							break;
						}
					}
				}
			}
		}
	}

	private void longPress(int x, int y) {
		// Long presses are ignored while syncing.
		if (mAutoSyncHandler.isSyncing()) {
			return;
		}
		// showNonius reports whether the point is selectable; only then does the device vibrate
		// once for 115 ms (no initial delay, -1 means no repeat).
		mIsLegalRegion = mSelectorView.showNonius(x, y);
		if (mIsLegalRegion) {
			// Vibrate
			Vibrator vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] { 0, 115 }, -1);
			mSelectorView.invalidate();
		}
		// Set even on an unselectable spot, so later horizontal moves stay handled until
		// ACTION_UP.
		mIsPressSelect = true;
		mCurrentNoteView = mRemarkMap.get(mSelectorView.currentLayer);
	}

	private void shortPress() {
		// Splits the width into thirds: with width 900, x below 300 goes back, x between 300 and
		// 600 exclusive toggles the toolbar, and x of exactly 300 or from 600 up goes forward.
		if (currentTouchAction == MotionEvent.ACTION_UP) {
			if (mX < getWidth() / 3) {
				((BookActivity) mContext).movePage(false);
			} else if (mX > getWidth() / 3 && mX < getWidth() * 2 / 3) {
				((BookActivity) mContext).setToolVisible(((BookActivity) mContext)
						.isToolShown() ? View.GONE : View.VISIBLE);
			} else {
				((BookActivity) mContext).movePage(true);
			}
			mIsPressSelect = true;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mPressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case M_LongPress:
				longPress(msg.arg1, msg.arg2);
				break;
			case M_ShortPress:
				shortPress();
				break;
			}
		}
	};

	public boolean touchChild(View v, MotionEvent event) {
		// Hit test includes the child's edges; on a hit the event is moved into the child's
		// coordinates in place before dispatch.
		int x = (int) event.getX(), y = (int) event.getY();
		boolean handled = false;
		if (x >= v.getLeft() && x <= v.getRight() && y >= v.getTop()
				&& y <= v.getBottom()) {
			event.setLocation(x - v.getLeft(), y - v.getTop());
			handled = v.onTouchEvent(event);
		}
		return handled;
	}

	public void touchLink(int x, int y) {
		// offsetY adds up layout heights so y becomes relative to each layout's top; element 1 of
		// the result is the link.
		int offsetY = 0;
		mTouchLink = null;
		for (ContentLayout layout : mPagingInfo.layouts) {
			if (layout instanceof TextLayout) {
				String[] strs = ((TextLayout) layout).getTouchLink(this, x
						- mContentView.getLeft(), y - mContentView.getTop()
						- offsetY);
				if (strs != null) {
					mTouchLink = strs[1];
					break;
				}
			}
			offsetY += layout.getHeight(this);
		}
	}

	public void searchFirstLink(int sp, int ep, int sloc, int eloc) {
		String[] infos = null;
		mTouchLink = null;
		for (ContentLayout layout : mPagingInfo.layouts) {
			if (layout instanceof TextLayout) {
				// Searches positions sp..ep: layouts with tags outside are skipped. With sp 3 and
				// ep 5, tag 3 is searched from sloc to its end, tag 4 whole, tag 5 from 0 to eloc;
				// when sp equals ep, only sloc..eloc. The first hit sets both word and link.
				if ((Integer) layout.getTag() < sp
						|| (Integer) layout.getTag() > ep)
					continue;
				if ((Integer) layout.getTag() == sp
						&& (Integer) layout.getTag() < ep) {
					infos = ((TextLayout) layout).getFirstLinkInfo(this, sloc,
							((TextLayout) layout).getContent().length() - 1);
				} else if ((Integer) layout.getTag() == ep
						&& (Integer) layout.getTag() > sp) {
					infos = ((TextLayout) layout)
							.getFirstLinkInfo(this, 0, eloc);
				} else if ((Integer) layout.getTag() > sp
						&& (Integer) layout.getTag() < ep) {
					infos = ((TextLayout) layout).getFirstLinkInfo(this, 0,
							((TextLayout) layout).getContent().length() - 1);
				} else {
					infos = ((TextLayout) layout).getFirstLinkInfo(this, sloc,
							eloc);
				}
				if (infos != null) {
					mTouchWord = infos[0];
					mTouchLink = infos[1];
					break;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Locked while the tool popup is shown; only its Cancel action unlocks.
		if(mIsLock)return true;
		
		mTouchWord = null;
		int action = event.getAction();
		// Selector-relative coordinates for layer selection; raw event coordinates are used for
		// handles, presses and links.
		int x = (int) event.getX() - mSelectorView.getLeft();
		int y = (int) event.getY() - mSelectorView.getTop();
		currentTouchAction = action;
		for (SelectView v : mRemarkMap.values()) {
			if (touchChild(v, event)) {
				return true;
			}
		}
		// A touch over an image is consumed for every action, but the viewer opens only on
		// ACTION_UP.
		for(ImageLayout layout : mImgLayouts){
			if(layout.isClicked((int)event.getX(), (int)event.getY())){
				if(action == MotionEvent.ACTION_UP){
					Intent intent = new Intent(mContext, WebViewActivity.class);
					String htmlString = "<html><head><body><img width=\"100%\"; src=\"file:///"
							+ layout.getPath() + "\"></img></body></html>";
					intent.putExtra("textHtml", htmlString);
					mContext.startActivity(intent);
				}
				return true;
			}
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mX = (int) event.getX();
			mY = (int) event.getY();
			mDownX = mX;
			mDownY = mY;
			// Hitting a handle here sets currentNonius through NoniusView.onTouchEvent.
			touchChild(startNonius, event);
			touchChild(endNonius, event);
			touchLink(mX, mY);
			if (currentNonius == null) {
				// With no handle held, tries to pick an existing layer; on a miss the selection is
				// cleared and a long press (600 ms) and short press (200 ms) are queued, any
				// earlier ones first removed.
				mIsSelected = mSelectorView.selectLayer(x, y);
				if (!mIsSelected) {
					startNonius.setVisibility(View.GONE);
					endNonius.setVisibility(View.GONE);
					mSelectorView.currentLayer = null;
					mSelectorView.invalidate();
					mPressHandler.removeMessages(M_LongPress);
					mPressHandler
							.sendMessageDelayed(
									mPressHandler.obtainMessage(M_LongPress, x,
											y), 600);
					mPressHandler.removeMessages(M_ShortPress);
					mPressHandler.sendMessageDelayed(
							mPressHandler.obtainMessage(M_ShortPress), 200);
				}
			} else {
				if (mAutoSyncHandler.isSyncing()) {
					return true;
				}
				// Select information set label
				mSelectorView.operateSelectInfo();
				mCurrentNoteView = mRemarkMap.get(mSelectorView.currentLayer);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentNonius != null && mAutoSyncHandler.isSyncing()) {
				return true;
			}
			// Both axes must pass the threshold, so a purely vertical or horizontal drift keeps
			// pending presses.
			if (Math.abs((int) event.getX() - mX) >= mPressDis
					&& Math.abs((int) event.getY() - mY) >= mPressDis) {
				mPressHandler.removeMessages(M_LongPress);
				mPressHandler.removeMessages(M_ShortPress);
			}
			if (currentNonius != null) {
				boolean isMoveX = true, isMoveY = true;
				MarginLayoutParams lp = (MarginLayoutParams) currentNonius
						.getLayoutParams();
				// New handle top-left: finger position minus the grab offset recorded inside the
				// handle.
				int l = (int) event.getX() - currentNonius.x;
				int t = (int) event.getY() - currentNonius.y;

				// Keep the handles from crossing each other
				if (currentNonius == startNonius) {
					// The start handle may not go below the end handle's top; once at or right of
					// the end handle's left minus its own width, it freezes horizontally within a
					// font height above the end and vertically at or below that band.
					isMoveY = t <= endNonius.getTop() ? true : false;
					if (l >= endNonius.getLeft() - startNonius.getWidth()
							&& endNonius.getTop() - t < mFrontHeight) {
						isMoveX = false;
					}
					if (l >= endNonius.getLeft() - startNonius.getWidth()
							&& t >= endNonius.getTop() - mFrontHeight) {
						isMoveY = false;
					}

				} else {
					// Mirror rule for the end handle: it stays no higher than a font height above
					// the start handle and may not pass left of the start handle's right edge on
					// the same line.
					isMoveY = t >= startNonius.getTop() - mFrontHeight ? true
							: false;
					if (l <= startNonius.getRight()
							&& t - startNonius.getTop() < mFrontHeight) {
						isMoveX = false;
					}
					if (l <= startNonius.getRight()
							&& t <= startNonius.getTop()) {
						isMoveY = false;
					}
				}
				if (isMoveX) {
					lp.leftMargin = l;
				}
				if (isMoveY) {
					lp.topMargin = t;
				}
				currentNonius.setLayoutParams(lp);
				if (currentNonius != null) {
					// Redraws the selection only when the new top lies in a legal region.
					if (mSelectorView.getLegalRegion(t - mSelectorView.getTop()) != null) {
						mSelectorView.invalidate();
					}
				} else {
					mSelectorView.invalidate();
				}
			} else if(!mIsPressSelect){
				// A horizontal-dominant move longer than twice the threshold cancels presses and
				// reports the event unhandled.
				if(Math.abs((int) event.getX() - mX)> Math.abs((int) event.getY()
						- mY)&& Math.abs((int) event.getX() - mX)>(mPressDis*2)){
					mPressHandler.removeMessages(M_LongPress);
					mPressHandler.removeMessages(M_ShortPress);
					return false;
				}
			}
			mX = (int) event.getX();
			mY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (currentNonius != null && mAutoSyncHandler.isSyncing()) {
				currentNonius = null;
				mTouchLink = null;
				return true;
			}
			// Add note labels
			if (!mIsSelected) {
				// When no existing layer was picked on down, the dragged range becomes a layer;
				// any exception from adding it is dropped.
				try {
					mSelectorView.addSelectInfo();
				} catch (Exception e) {
				}
				mSelectorView.invalidate();
				// Adjust the handle positions
				mSelectorView.adjustNoniusPosition();
			}
			// Tools pop-up window display
			if (startNonius.isShown()) {
				// The popup is built once and reused; its listener reads currentLayer when an
				// action fires, not when it was built.
				if (mToolWin == null) {
					mToolWin = new NotePopupWindow(mContext);
					mToolWin.setOnActionListener(new PointPopupWindow.OnActionListener() {
						@Override
						public void onAction(int action, Object obj) {
							switch (action) {
							case PointPopupWindow.Action_Color:
								if (!mAutoSyncHandler.isSyncing()) {
									Object[] objs = (Object[]) obj;
									// objs[0] is a colour string and objs[1] a clear flag.
									// Clearing keeps an underlined layer with no colour; a layer
									// without underline is removed with its handles.
									if ((Boolean) objs[1]) {
										if (mSelectorView.currentLayer.info.l) {
											mSelectorView.currentLayer.info.c = null;
										} else {
											mSelectorView.removeCurrentLayer();
											startNonius.setVisibility(View.GONE);
											endNonius.setVisibility(View.GONE);

										}
									} else {
										mSelectorView.currentLayer
												.setPaintColor((String) objs[0]);
									}
									mContentHandler.isChange = true;
									mSelectorView.invalidate();
								}
								break;
							case PointPopupWindow.Action_Line:
								if (!mAutoSyncHandler.isSyncing()) {
									// Toggles underline; removing it from a layer with no colour
									// removes the layer.
									if (mSelectorView.currentLayer.info.l) {
										mSelectorView.currentLayer
												.setPaintLine(false);
										if (mSelectorView.currentLayer.info.c == null) {
											mSelectorView.removeCurrentLayer();
											startNonius.setVisibility(View.GONE);
											endNonius.setVisibility(View.GONE);
										}
									} else {
										mSelectorView.currentLayer
												.setPaintLine(true);
									}
									mContentHandler.isChange = true;
									mSelectorView.invalidate();
								}
								break;
							case PointPopupWindow.Action_Copy:
								Utils.textCopy(mContext,
										StringUtil
												.getString(mSelectorView.currentLayer.content));
								Toast.makeText(mContext,
										R.string.message_text_copy,
										Toast.LENGTH_SHORT).show();
								break;
							case PointPopupWindow.Action_Remark:
								showRemarkLayout(mSelectorView.currentLayer);
								break;
							case PointPopupWindow.Action_Share:
								String coverPath = mContentHandler.getCoverPath();
								if (coverPath == null) {
									coverPath = ((BookActivity) mContext)
											.getCoverImgpath();
								}
								Share.showShareByReader(mContext, StringUtil
										.getString(mSelectorView.currentLayer.content),
										((BookActivity) mContext).getBookName(),
										coverPath,
										new Handler());
								break;
							case PointPopupWindow.Action_Cancel:
								mIsLock = false;
								break;
							default:
								break;
							}
						}
					});
				}
				if (mSelectorView.currentLayer != null
						&& mSelectorView.currentLayer.rects.size() > 0) {
					Rect rect;
					if (currentNonius == startNonius) {
						rect = getStartRect(mSelectorView.currentLayer);
					} else {
						rect = getEndRect(mSelectorView.currentLayer);
					}
					// Locks touches until the popup's Cancel action.
					mIsLock = true;
					if (rect != null) {
						mSelectorView.invalidate();
						final Rect rectCopy = rect;
						// The popup is posted so it shows after this touch event finishes.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mToolWin.showPopup(PageView.this, rectCopy, mSelectorView.currentLayer.info.c, mTouchWord,mTouchLink);
							}
						});
					} else {
						// Empty selection, drop the layer
						mSelectorView.removeCurrentLayer();
						startNonius.setVisibility(View.GONE);
						endNonius.setVisibility(View.GONE);
						mIsLock = false;
					}
					mTouchLink = null;
				}
			}
			// An up within 200 ms of the down leaves the short-press message pending, which counts
			// as a tap unless a link was hit.
			if (mPressHandler.hasMessages(M_ShortPress)) {
				// short press judgment
				if (mTouchLink == null) {
					shortPress();
				}
				mPressHandler.removeMessages(M_ShortPress);
			}
			mPressHandler.removeMessages(M_LongPress);
			mIsPressSelect = false;
			// Process information initialization
			currentNonius = null;
			mIsLegalRegion = false;
			mIsSelected = false;

			if (mTouchLink != null) {
				// A words link opens a word popup only when labels are shown and the tool popup is
				// not; it is anchored at the down point, 50 dip wide and zero high. jumpToPage
				// runs for every link.
				if (mTouchLink.startsWith("wordslink_")
						&& ((BookActivity) mContext).isShowLabel()
						&& (mToolWin == null || !mToolWin.isShowing())) {
					mWordWin = new WordPopupWindow(mContext);
					Rect r = new Rect();
					r.left = mDownX - mContentView.getLeft();
					r.top = mDownY;
					r.right = r.left + Utils.dipToPixels(mContext, 50);
					r.bottom = r.top;
					mWordWin.showPopup(PageView.this, r, mTouchLink,
							Utils.dipToPixels(mContext, 15));
					mPressHandler.removeMessages(M_LongPress);
				}
				((BookActivity) mContext).jumpToPage(mTouchLink, -123);
			}
			mTouchLink = null;
			break;
		default:
			break;
		}
		return true;
	}

	public Rect getStartRect(Layer layer) {
		// Returns an empty rect when the layer has no rects and null when its content is empty.
		// Otherwise the first rect is moved into this view's coordinates and narrowed to one
		// character: left 40, selector left 16 and char width 20 give left 56, right 76.
		Rect rect = new Rect();
		if (layer.rects.size() > 0) {
			if (layer.content.length() == 0) {
				rect = null;
			} else {
				rect.set(layer.rects.get(0));
				rect.top += mSelectorView.getTop();
				rect.bottom += mSelectorView.getTop();
				rect.left += mSelectorView.getLeft();
				rect.right = rect.left
						+ mContentHandler.getCharWidth(layer.content.charAt(0));
			}
		}
		return rect;
	}

	/**
	 * Same as getStartRect from the last rect, keeping its right edge and extending one character
	 * width leftward.
	 */
	private Rect getEndRect(Layer layer) {
		Rect rect = new Rect();
		if (layer.rects.size() > 0) {
			if (layer.content.length() == 0) {
				rect = null;
			} else {
				rect.set(layer.rects.get(layer.rects.size() - 1));
				rect.top += mSelectorView.getTop();
				rect.bottom += mSelectorView.getTop();
				rect.right += mSelectorView.getLeft();
				rect.left = rect.right
						- mContentHandler.getCharWidth(layer.content
								.charAt(layer.content.length() - 1));
			}
		}
		return rect;
	}

	/*
	 * The drawing class
	 */
	class ContentView extends View {

		public ContentView(Context context) {
			super(context);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawContent(canvas);
		}

		private void drawContent(Canvas canvas) {
			if (mPagingInfo != null) {
				// Translations add up, so each layout draws below the previous one: heights 100
				// and 200 put layouts at 0, 100 and 300. layoutTop keeps that absolute top for
				// image hit tests.
				int offsetY = 0;
				int layoutTop = 0;
				for (int i = 0; i < mPagingInfo.layouts.size(); i++) {
					ContentLayout layout = mPagingInfo.layouts.get(i);
					canvas.translate(0, offsetY);
					if(layout instanceof ImageLayout){
						mImgLayouts.add((ImageLayout) layout);
						((ImageLayout) layout).setStartY(layoutTop);
					}
					offsetY = layout.getHeight(PageView.this);
					layoutTop += offsetY;
					layout.draw(PageView.this, canvas);
				}
			}
		}
	}

	/* Review/modify/delete comments box */
	public void showRemarkLayout(final Layer layer) {
		LinearLayout layout = (LinearLayout) View.inflate(mContext,
				R.layout.popup_remark, null);
		// Full width, page height, anchored at the bottom; focusable so the EditText can take
		// input, with a transparent background.
		mRemarkWin = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				getHeight());
		mRemarkWin.setFocusable(true);
		mRemarkWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0,
				0)));
		mRemarkWin.showAtLocation(this, Gravity.BOTTOM, 0, 0);

		final EditText edit = (EditText) layout.findViewById(R.id.edit_content);
		if (layer.info != null && layer.info.n != null
				&& layer.info.n.length() > 0) {
			edit.setText(layer.info.n);
		}
		layout.findViewById(R.id.btn_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving is ignored while syncing; empty text only shows a toast.
						if (!mAutoSyncHandler.isSyncing()) {
							String content = edit.getText().toString();
							if (content == null || content.length() == 0) {
								Toast.makeText(mContext,
										R.string.message_content_null,
										Toast.LENGTH_SHORT).show();
							} else {
								mRemarkWin.dismiss();
								layer.info.n = content;
								mContentHandler.isChange = true;
								addRemark(layer);
							}
						}
					}
				});
		layout.findViewById(R.id.btn_del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting also drops the layer, its colour, underline and note, and hides
						// the handles.
						removeRemark(layer);
						mRemarkWin.dismiss();
						mSelectorView.removeCurrentLayer();
						startNonius.setVisibility(View.GONE);
						endNonius.setVisibility(View.GONE);
						layer.info.c = null;
						layer.setPaintLine(false);
						layer.info.n = null;
						mContentHandler.isChange = true;
						mSelectorView.invalidate();
					}
				});
		layout.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mRemarkWin.dismiss();
					}
				});
	}

	public void addRemark(final Layer layer) {
		SelectView view;
		// A layer that already has a marker reuses it. A new 8x11 dip marker is placed at the
		// layer's start rect at once and, if the selector is not laid out yet (left 0), again
		// after layout once left is positive, after which the listener removes itself.
		if (mRemarkMap.containsKey(layer)) {
			view = mRemarkMap.get(layer);
			mCurrentNoteView = view;
		} else {
			view = new SelectView(mContext);
			mCurrentNoteView = view;
			view.setSelect(R.drawable.ico_tip, R.drawable.ico_tip_press,
					Utils.dipToPixels(mContext, 8),
					Utils.dipToPixels(mContext, 11));
			mRemarkMap.put(layer, view);
			if (mSelectorView.getLeft() == 0) {
				// Place the marker once the selector view has been laid out
				mSelectorView.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										if (mSelectorView.getLeft() > 0) {
											Rect rect = getStartRect(layer);
											setCurrentNoteCoord(rect.left,
													rect.top);
											mSelectorView
													.getViewTreeObserver()
													.removeGlobalOnLayoutListener(
															this);
										}
									}
								});
			}
			Rect rect = getStartRect(layer);
			setCurrentNoteCoord(rect.left, rect.top);
		}
		// Tapping the marker reopens the note editor for this layer.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemarkLayout(layer);
			}
		});
	}

	public void removeRemark(Layer layer) {
		if (mRemarkMap.containsKey(layer)) {
			removeView(mRemarkMap.get(layer));
		}
	}

	public void setCurrentNoteCoord(int x, int y) {
		if (mCurrentNoteView != null) {
			MarginLayoutParams lp = (MarginLayoutParams) mCurrentNoteView
					.getLayoutParams();
			if (lp == null) {
				lp = new FrameLayout.LayoutParams(
						Utils.dipToPixels(mContext, 40),
						Utils.dipToPixels(mContext, 40));
			}
			// Centres a 40 dip marker on the point by shifting it 20 dip left and up; the marker
			// is added as a child if not yet attached.
			lp.leftMargin = x - Utils.dipToPixels(mContext, 20);
			lp.topMargin = y - Utils.dipToPixels(mContext, 20);
			if (mCurrentNoteView.getParent() == null) {
				addView(mCurrentNoteView, lp);
			} else {
				mCurrentNoteView.setLayoutParams(lp);
			}
		}
	}

	public void save() {
		mSelectorView.save();
	}

	@Override
	public void finishLoad(CacheHandler.Type type, Object result) {

	}

	/*
	 * Selection handle view
	 */
	class NoniusView extends View {
		public int x, y;

		public NoniusView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Stores the touch offset inside the handle, which the drag code subtracts from the
			// finger position.
			currentNonius = this;
			x = (int) event.getX();
			y = (int) event.getY();
			return super.onTouchEvent(event);
		}
	}

	public void collect() {
		// Reuses the page's existing item if any. The mark records the first layout's chapter, tag
		// and first visible position; image pages get position 0 and the picture title. The date
		// uses the yyyy-MM-dd pattern, and the item is appended to the list on each call.
		if (mCollectItem == null) {
			mCollectItem = new CollectItem();
		}
		ContentLayout layout = mPagingInfo.layouts.get(0);
		mCollectItem.chapter = mContentHandler.getChapter();
		mCollectItem.sp = (Integer) layout.getTag();
		if (layout instanceof TextLayout) {
			mCollectItem.sloc = ((TextLayout) layout).getFirstPosition(this);
			mCollectItem.title = ((TextLayout) layout)
					.getContentFromPosition(mCollectItem.sloc);
		} else {
			mCollectItem.title = mContext.getString(R.string.pic);
			mCollectItem.sloc = 0;
		}
		mContentHandler.isChange = true;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		mCollectItem.t = sdf.format(new Date());
		mContentHandler.getCollectItems().add(this.mCollectItem);
	}

	public void removeCollect() {
		// Nothing happens when this page has no bookmark item.
		if (mCollectItem != null) {
			mContentHandler.isChange = true;
			mContentHandler.getCollectItems().remove(mCollectItem);
		}
	}
}
