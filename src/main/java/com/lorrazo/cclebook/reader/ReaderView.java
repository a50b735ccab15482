/*
 * Shows adapter pages one at a time and turns them with a sliding drag or an animation, keeping up
 * to three page views (previous, current, next) in a position-keyed map inside an inner frame.
 * setAdapter must come first: it reads the page width and builds the window. Touch events,
 * moveToNext and moveToPrevious then pick a moving page and shift its margins through touchMove,
 * with a shadow strip following its right edge. On release, run reposts itself every frame to
 * finish or undo the turn, then selectNext or selectPrevious slides the window and rebinds the
 * view that falls out for the newly needed position.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

/**
 * 翻页控件
 */
public class ReaderView extends FrameLayout implements Runnable {

	/**
	 * Animation phases for run: Left_Recover slides a pulled-in previous page back out,
	 * Right_Recover returns the current page to rest, Left_Next pushes the current page fully off
	 * to the left, Right_Previous brings the previous page fully in, and Move_None means no
	 * animation is running.
	 */
	private final int Move_None = 0;
	private final int Move_Left_Recover = 1;
	private final int Move_Right_Recover = 2;
	private final int Move_Left_Next = 3;
	private final int Move_Right_Previous = 4;

	// 保存每页上的所有View
	private SparseArray<View> mViews = new SparseArray<View>();

	// 当前显示的View位置
	private int mCurrentPosition = 0;

	// 视图个数
	private int mCount = 0;

	/**
	 * View at mCurrentPosition; comparing it with mMoveView tells whether a drag moves the current
	 * page left or pulls the previous page in.
	 */
	private View mCurrentView = null;

	// 要移动的View
	private View mMoveView = null;

	// 最终移动量
	private int mFlingX = 0;

	// 记录是否是有效拦截
	private boolean mIsIntercept = false;

	// 一屏的宽度
	private int mWidth = 0;

	// 移动方向
	private int direction = Move_None;

	// 自动移动时每步的距离
	private int mMoveDis = 20;

	// 手指轻轻一抖产生的距离
	private int mFlingDis = 3;

	// 阴影宽度
	private int mShadowW = 13;

	private Context mContext;

	private FrameLayout mContentLayout;

	private BaseAdapter mAdapter;

	private OnPageChangeListener mOnPageChangeListener;

	/**
	 * Once-per-gesture guards so onStart and onEnd fire a single time; both are cleared only on
	 * ACTION_DOWN, so after moveToNext reaches the end, onEnd stays silent until the next touch.
	 */
	private boolean mIsStart = false;
	private boolean mIsEnd = false;

	// 阴影
	private View mShadowView;

	// 是否允许下翻
	private boolean mCanMoveNext = true;

	private OnNotifyListener mNotifyListener;

	// 是否锁定滑动
	private boolean mLock = false;

	/**
	 * X of the previous touch event. Each ACTION_MOVE turns it into a per-event delta in mFlingX,
	 * so at release mFlingX holds the last step's speed rather than the total travel.
	 */
	private int mX;
	private int mY;

	private OnItemSelectListener mOnItemSelectListener;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The three sizes start as dp literals and are converted to pixels here, so init must run only
	 * once per instance. The shadow is added after the content frame, so it draws above every
	 * page.
	 */
	private void init(Context context) {

		mContext = context;

		mMoveDis = Utils.dipToPixels(context, mMoveDis);
		mFlingDis = Utils.dipToPixels(context, mFlingDis);
		mShadowW = Utils.dipToPixels(context, mShadowW);

		mShadowView = new View(context);
		mShadowView.setBackgroundResource(R.drawable.bg_shadow_r);

		mContentLayout = new FrameLayout(context);
		addView(mContentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(mShadowView, mShadowW, LayoutParams.MATCH_PARENT);
		mShadowView.setVisibility(View.GONE);
	}

	public BaseAdapter getAdapter() {
		return null;
	}

	public void setOnPageChangeListener(OnPageChangeListener l) {
		mOnPageChangeListener = l;
	}

	public void setOnItemSelectListener(OnItemSelectListener l) {
		mOnItemSelectListener = l;
	}

	/**
	 * Example: with 5 pages at position 0, start is -1, so the three passes skip -1 and add only
	 * pages 0 and 1; with a single page, start is forced to 0. Pages are sized to mWidth, so the
	 * width must already be known.
	 */
	private void initView() {
		int reelNum = 3;
		int start = mCount == 1 ? 0 : mCurrentPosition - 1;
		View v;
		for (int i = 0; i < (mCount > reelNum ? reelNum : mCount); i++) {
			if (start >= 0) {
				v = mAdapter.getView(start, mViews.get(start), mContentLayout);
				if (start == mCurrentPosition) {
					mCurrentView = v;
				}
				mViews.append(start, v);
				mContentLayout.addView(v, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
			}
			start++;
		}

		if (mCurrentView != null) {
			// Raising the current page lets the next page lie hidden beneath it.
			mCurrentView.bringToFront();
			if (mOnItemSelectListener != null)
				mOnItemSelectListener.onItemSelect(mCurrentPosition, mCurrentView);
		}

	}

	public void setOnNotifyListener(OnNotifyListener l) {
		mNotifyListener = l;
	}

	/**
	 * Passes each cached page along with its adapter position.
	 */
	public void notifyChlid(int key) {
		if (mNotifyListener != null) {
			for (int i = 0; i < mViews.size(); i++) {
				mNotifyListener.onChildNotify(key, mViews.keyAt(i), mViews.valueAt(i));
			}
		}
	}

	/**
	 * The array follows the map's ascending position order.
	 */
	public void notifyAllChlid(int key) {
		if (mNotifyListener != null) {
			View[] views = new View[mViews.size()];
			for (int i = 0; i < mViews.size(); i++) {
				views[i] = mViews.valueAt(i);
			}
			mNotifyListener.onAllNotify(key, views);
		}
	}

	public View getCurrentView() {
		return mViews.get(mCurrentPosition);
	}

	public void setAdapter(BaseAdapter adapter) {
		mCurrentPosition = 0;
		mAdapter = adapter;
		mCount = adapter.getCount();
		mViews.clear();
		mContentLayout.removeAllViews();
		// onChanged rebinds each cached page by passing it as convertView and discards the
		// returned view, so only an adapter that fills the given view updates the screen.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				for (int i = 0; i < mViews.size(); i++) {
					mAdapter.getView(mViews.keyAt(i), mViews.valueAt(i), mContentLayout);
				}
			}
		});

		// A width of 0 means the view is not laid out yet. Page widths depend on it, so building
		// waits for the first global layout, and the listener removes itself after that one run.
		if (this.getWidth() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mWidth = getWidth();
					initView();
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			mWidth = getWidth();
			initView();
		}
	}

	public void setCanMoveNext(boolean b) {
		mCanMoveNext = b;
	}

	/**
	 * Shifts the moving page's margins by scollX, where negative means left, and drags the shadow
	 * by the same amount. A page never moves right of 0: any step that would pass 0 snaps the page
	 * there and hides the shadow. Example: with width 1080, a previous page moved by -1080 sits
	 * fully off screen, and the shadow starts at 0, right at its edge.
	 */
	public void touchMove(int scollX) {

		if (mMoveView == mCurrentView && !mCanMoveNext) {
			mMoveView = null;
			return;
		}

		LayoutParams lp = (LayoutParams) mMoveView.getLayoutParams();
		LayoutParams slp = (LayoutParams) mShadowView.getLayoutParams();
		if (!mShadowView.isShown()) {
			mShadowView.setVisibility(View.VISIBLE);
			// A newly shown shadow starts just past the right screen edge, matching a page at
			// rest.
			slp.leftMargin = getWidth();
			slp.rightMargin = getWidth() + mShadowW;
		}

		// Dragging the last page forward is refused and the moving view is dropped; onEnd fires
		// only when the latest delta points left.
		if (mCurrentPosition == mCount - 1 && mCurrentView == mMoveView && !mIsEnd) {
			mIsEnd = true;
			if (mFlingX < 0) {
				mOnPageChangeListener.onEnd();
			}
			mMoveView = null;
			return;
		}

		if (mIsEnd) {
			return;
		}

		if (lp.leftMargin + scollX <= 0) {
			lp.leftMargin = lp.leftMargin + scollX;
			lp.rightMargin = lp.rightMargin + scollX;
			slp.leftMargin = slp.leftMargin + scollX;
			slp.rightMargin = slp.rightMargin + scollX;
			mShadowView.setLayoutParams(slp);
			mMoveView.setLayoutParams(lp);
		} else {
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			mMoveView.setLayoutParams(lp);
			mShadowView.setVisibility(View.GONE);
		}
	}

	/**
	 * Snaps the moving page back to margin 0. A non-current page stays visible only under
	 * Move_Right_Previous, where it becomes the new current page; otherwise it is hidden again.
	 */
	public void recover(int direction) {
		LayoutParams lp = (LayoutParams) mMoveView.getLayoutParams();
		lp.leftMargin = 0;
		lp.rightMargin = 0;
		mMoveView.setLayoutParams(lp);
		
		if(mMoveView!=mCurrentView){
			switch (direction) {
			case Move_Right_Previous:
				mMoveView.setVisibility(View.VISIBLE);
				break;
			default:
				mMoveView.setVisibility(View.GONE);
				break;
			}
		}
		
	}

	/**
	 * One animation step. It first checks whether the running phase has reached its end position,
	 * then moves the page by mMoveDis, and then either reposts itself or, when no phase remains,
	 * unlocks touch and reports the selected page.
	 */
	@Override
	public void run() {

		if (mMoveView != null) {
			int l = mMoveView.getLeft();
			switch (direction) {
			case Move_Right_Recover:
				if (l >= 0) {
					recover(direction);
					l = 0;
					mFlingX = 0;
					direction = Move_None;
				}
				break;
			case Move_Left_Recover:
				if (l <= -mMoveView.getWidth()) {
					recover(direction);
					l = 0;
					mFlingX = 0;
					direction = Move_None;
				}
				break;
			case Move_Left_Next:
				// Left_Next finishes once the page is a full width off screen. The window then
				// advances if the current page was moving; a non-current page is hidden instead.
				if (Math.abs(l) >= mMoveView.getWidth()) {
					recover(direction);
					l = 0;
					mFlingX = 0;
					
					if(mMoveView==mCurrentView){
						selectNext();
					}else{
						mMoveView.setVisibility(View.GONE);
					}
					direction = Move_None;
				}
				break;
			case Move_Right_Previous:
				if (l >= 0) {
					recover(direction);
					l = 0;
					mFlingX = 0;
					if(mMoveView != mCurrentView){
						selectPrevious();
					}
					direction = Move_None;
				}
				break;
			default:
				break;
			}

			// A last delta beyond mFlingDis counts as a flick and keeps the page going that way
			// wherever it is. direction is set only when none is running, so a chosen phase holds
			// until it finishes.
			if (mFlingX < 0 && Math.abs(mFlingX) > mFlingDis) {
				if (direction == Move_None) {
					direction = Move_Left_Next;
				}
				touchMove(-mMoveDis);
			} else if (mFlingX > 0 && Math.abs(mFlingX) > mFlingDis) {
				if (direction == Move_None) {
					direction = Move_Right_Previous;
				}
				touchMove(mMoveDis);
			} else {
				// Without a flick, half the width decides. Example: with width 1080, a current
				// page at -700 (700 > 540) goes on to the next page, while at -300 it springs
				// back; a previous page at -700 slides back out, while at -300 it finishes coming
				// in.
				if (l < 0) {
					if(mMoveView==mCurrentView){
						if (Math.abs(l) <= mMoveView.getWidth() / 2) {
							if (direction == Move_None) {
								direction = Move_Right_Recover;
							}
							touchMove(mMoveDis);
						} else if (Math.abs(l) >= mMoveView.getWidth() / 2 && Math.abs(l) <= mMoveView.getWidth()) {
							if (direction == Move_None) {
								direction = Move_Left_Next;
							}
							touchMove(-mMoveDis);
						}
					}else{
						if (Math.abs(l) >= mMoveView.getWidth() / 2 && Math.abs(l) <= mMoveView.getWidth()) {
							if (direction == Move_None) {
								direction = Move_Left_Recover;
							}
							touchMove(-mMoveDis);
						}else if(Math.abs(l) >= 0 && Math.abs(l) <= mMoveView.getWidth() / 2){
							if (direction == Move_None) {
								direction = Move_Right_Previous;
							}
							touchMove(mMoveDis);
						}
					}
				}
			}

			if (direction != Move_None) {
				mMoveView.post(this);
			} else {
				// Clearing the lock and the moving page lets new gestures and moveTo calls through
				// again.
				mLock = false;
				mFlingX = 0;
				mMoveView = null;
				mShadowView.setVisibility(View.GONE);
				if (mOnItemSelectListener != null) {
					mOnItemSelectListener.onItemSelect(mCurrentPosition, mViews.get(mCurrentPosition));
				}
			}
		}
	}

	/**
	 * Locks touch for the whole animation. The first step runs on the current view's queue and
	 * later steps on the moving page's queue.
	 */
	public void autoMove() {
		mLock = true;
		mCurrentView.post(this);
	}

	/**
	 * Steps back one page and re-centres the window on position-1 to position+1. The view that
	 * falls outside, old position+2, is handed to the adapter as convertView for the new previous
	 * page, re-keyed, and added on top, hidden. Example: showing 5 with 4, 5 and 6 cached gives 4
	 * with 3, 4 and 5, where page 3 is built from the view of page 6.
	 */
	public void selectPrevious() {

		if (mCurrentPosition - 1 >= 0) {

			mCurrentPosition--;

			View v;
			int reelNum = 3;
			int start = mCurrentPosition - 1;

			for (int i = 0; i < reelNum; i++) {

				if (start >= 0 && start < mCount) {
					v = mViews.get(start);
					if (v == null) {
						
						v = mAdapter.getView(start, mViews.get(mCurrentPosition + 2), mContentLayout);
						mViews.remove(mCurrentPosition + 2);
						mViews.append(start, v);
						if (v.getParent() == null) {
							mContentLayout.addView(v, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
							v.setVisibility(View.GONE);
						} else {
							mContentLayout.removeView(v);
							mContentLayout.addView(v, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
							v.setVisibility(View.GONE);
						}
						
					} else {
						v.setVisibility(View.VISIBLE);
					}

					if (start == mCurrentPosition) {
						mCurrentView = v;
					}
				}
				start++;
			}
		}

	}

	/**
	 * Mirror of selectPrevious: the view of old position-2 is rebound for the new next page and
	 * inserted at the bottom, beneath the current page. Example: 4 with 3, 4 and 5 cached becomes
	 * 5 with 4, 5 and 6, where page 6 reuses the view of page 3. Past the last page, no adapter
	 * call is made and the outgoing view is re-keyed as it is.
	 */
	public void selectNext() {

		if (mCurrentPosition + 1 < mCount) {
			mCurrentPosition++;

			View v;
			int reelNum = 3;
			int start = mCurrentPosition - 1;

			for (int i = 0; i < reelNum; i++) {

				if (start >= 0) {
					v = mViews.get(start);
					if (v == null) {
						if (start < mCount) {
							v = mAdapter.getView(start, mViews.get(mCurrentPosition - 2), mContentLayout);
						} else {
							v = mViews.get(mCurrentPosition - 2);
						}
						if (v == null)
							break;
						mViews.remove(mCurrentPosition - 2);
						mViews.append(start, v);
						if (v.getParent() == null) {
							mContentLayout.addView(v, 0, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
						} else {
							mContentLayout.removeView(v);
							mContentLayout.addView(v, 0, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
						}
					}

					// The new previous page is hidden, while the current and next pages stay
					// visible.
					if (i == 0) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
					}

					if (start == mCurrentPosition) {
						mCurrentView = v;
					}
				}
				start++;
			}
		}
	}

	/**
	 * Turns back in code and is ignored while a page is moving. The previous page is placed a full
	 * width to the left, and an mFlingX of 4dp, above the 3dp threshold, makes run treat the turn
	 * as a rightward flick.
	 */
	public void moveToPrevious() {

		if (mMoveView != null) {
			return;
		}

		if (mCurrentPosition == 0 && !mIsStart) {
			mIsStart = true;
			mOnPageChangeListener.onStart();
		} else if (mCurrentPosition > 0) {
			mFlingX = Utils.dipToPixels(mContext, 4.0F);
			mMoveView = mViews.get(mCurrentPosition - 1);
			mMoveView.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMoveView.getLayoutParams();
			touchMove(-lp.width);
			autoMove();
		}
	}

	/**
	 * The forward counterpart uses -4dp and moves the current page left; setCanMoveNext(false)
	 * blocks it.
	 */
	public void moveToNext() {
		if (mMoveView != null) {
			return;
		}

		if (!mCanMoveNext) {
			return;
		}

		if (mCurrentPosition == mCount - 1 && !mIsEnd) {
			mIsEnd = true;
			mOnPageChangeListener.onEnd();
		} else if (mCurrentPosition < mCount - 1) {
			mFlingX = -Utils.dipToPixels(mContext, 4.0F);
			mMoveView = mCurrentView;
			autoMove();
		}

	}

	public View getSelectedView() {
		return null;
	}

	/**
	 * Out-of-range positions are ignored. The window is rebuilt from scratch with each page
	 * inserted at index 0, so from bottom to top the stack ends as next, current, previous, with
	 * the previous page hidden.
	 */
	public void setSelection(int posistion) {
		if (posistion < mCount && posistion >= 0) {
			mCurrentPosition = posistion;
			mViews.clear();
			mContentLayout.removeAllViews();
			View v;
			int start = mCount == 1 ? 0 : mCurrentPosition - 1;
			for (int i = 0; i < (mCount > 3 ? 3 : mCount); i++) {
				if (start >= 0 && start < mCount) {
					v = mAdapter.getView(start, mContentLayout.getChildAt(i), mContentLayout);
					mViews.append(start, v);
					mContentLayout.addView(v, 0, new FrameLayout.LayoutParams(mWidth, LayoutParams.MATCH_PARENT));
					if (i == 0 && mCurrentPosition != start) {
						v.setVisibility(View.GONE);
					}
				}
				start++;
			}
			mCurrentView = mViews.get(mCurrentPosition);
			if (mOnItemSelectListener != null) {
				mOnItemSelectListener.onItemSelect(mCurrentPosition, mCurrentView);
			}
		}
	}

	/**
	 * Claiming every touch lets the paging logic see the whole gesture; onTouchEvent forwards
	 * events to the current page itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mLock) {
			return true;
		}

		// Events go to the current page until it declines one. From then until ACTION_UP the
		// gesture is a page drag, and the page receives no more events.
		if (!mIsIntercept) {
			if (mCurrentView != null)
				mIsIntercept = !mCurrentView.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsEnd = false;
			mIsStart = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsIntercept) {
				mFlingX = (int) event.getX() - mX;
				if (mFlingX > 0) {
					// 向右滑动，拉出上一页

					int previousPos = mCurrentPosition - 1;
					// Only the first rightward step picks the previous page and parks it a full
					// width to the left; later steps just add their delta. On the first page there
					// is no previous view, so onStart fires and the drag does nothing.
					if (mMoveView == null) {
						mMoveView = mViews.get(previousPos);
						if (mMoveView == null) {
							if (mCurrentPosition == 0 && !mIsStart) {
								mIsStart = true;
								mOnPageChangeListener.onStart();
							}
							break;
						}
						mMoveView.setVisibility(View.VISIBLE);

						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMoveView.getLayoutParams();
						touchMove(-lp.width);
					}
				} else {
					// 向左滑动，移动当前页
					if (mMoveView == null) {
						mMoveView = mCurrentView;
					}
				}
				touchMove(mFlingX);
			}
			break;
		case MotionEvent.ACTION_UP:
			mIsIntercept = false;

			// No release animation when the last page was being dragged forward; that refused drag
			// is dropped and its shadow hidden.
			if (mMoveView != null && !(mCurrentPosition == mCount - 1 && mCurrentView == mMoveView)
					&& !(mCurrentPosition == 0 && mMoveView == null)) {
				autoMove();
			} else {
				mMoveView = null;
				mShadowView.setVisibility(View.GONE);
			}
			break;
		}

		// Stored so the next ACTION_MOVE can compute its delta.
		mX = (int) event.getX();
		mY = (int) event.getY();

		return true;
	}

	public interface OnItemSelectListener {
		void onItemSelect(int position, View v);
	}

	/**
	 * Called when a turn is tried before the first page or after the last one.
	 */
	public interface OnPageChangeListener {
		void onStart();

		void onEnd();
	}

	/**
	 * The key is passed on unchanged from notifyChlid or notifyAllChlid.
	 */
	public interface OnNotifyListener {
		void onChildNotify(int key, int position, View v);

		void onAllNotify(int key, View[] views);
	}

}
