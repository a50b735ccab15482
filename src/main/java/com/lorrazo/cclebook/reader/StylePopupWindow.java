/*
 * A reading-style popup lets the user pick a background, line spacing, simplified or traditional
 * script, label visibility and text size. Most choices reach the host as action codes through
 * OnActionListener, and some are also saved through CacheHandler. The content view is inflated and
 * wired only on the first showWin; every show after that builds a new PopupWindow around the same
 * view. setCanChangeFont and setCanChangeLabel are read only during that first build, so they must
 * be set before the first show. initTextSizeView and initSimplifiedView need the built view, so
 * they belong after it.
 */
package com.lorrazo.cclebook.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.BookViewActivity;
import com.melbeVik.data.AutoSyncHandler;
import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.TabBarView;
import com.lorrazo.cclebook.view.TabBarView.OnItemClickListener;
import com.lorrazo.cclebook.view.TabBarView.OnItemSelectedListener;
import com.lorrazo.cclebook.view.TabBarView.TabBarAdapter;
import com.lorrazo.cclebook.view.TextSizeProgressBar;
import com.lorrazo.cclebook.view.TextSizeProgressBar.OnProgressClickListener;
import com.bravedor.cclebook.R;

public class StylePopupWindow {

	/**
	 * Codes passed as the first argument of OnActionListener.onAction; the value 8 is not assigned
	 * to any constant here.
	 */
	public final static int Action_Color = 0;
	public final static int Action_Line = 1;
	public final static int Action_Copy = 2;
	public final static int Action_Remark = 3;
	public final static int Action_Size = 4;
	public final static int Action_Share = 5;
	public final static int Action_Cancel = 6;
	public final static int Action_Typeface = 7;
	public final static int Action_ChangeBg = 9;
	public final static int Action_IsShowLabel = 10;
	public final static int Action_LineSpace = 11;

	/**
	 * Popup size in pixels, read from layout params on the first build; mHeight also counts the
	 * arrow and drops the height of each hidden section.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	private View mViewArrowUp;

	private View mViewArrowDown;

	/**
	 * Arrow size and edge padding, used by setLocation to place and clamp the arrow's left margin.
	 */
	private int mArrowWidth = 0;

	private int mArrowPadding = 0;

	private int mArrowHeight = 0;

	private Context mContext;
	private ViewGroup mainLayout;
	private PopupWindow mPopupWindow;
	private OnActionListener mOnActionListener;

	private TabBarView mBgBar;
	private RelativeLayout mSizeBar;
	private TabBarView mLineSpaceBar;
	/**
	 * Names and drawables for the background tabs, indexed by tab position.
	 */
	private String[] mTabNames;
	private TypedArray mTabRes;
	private boolean mCanChangeFont;
	private boolean mCanChangeLabel = true;

	public final static String ReaderSave = "ReaderSave";
	private View mBtnLabel;
	private boolean mIsShowLabel = true;
	/**
	 * Text size index shown on the progress bar; setSizeBar applies it at build time and
	 * setTextSize updates it later.
	 */
	int mTextSize;
	int mCurrBgColor = Color.WHITE;
	private OnTextSizeChangeListener mTextSizeChangeListener;
	private long mPreTime;
	/**
	 * Last line-spacing index applied; the bar is reset to it when a change is refused during
	 * paging.
	 */
	private int mLastLineSpace;
	
	/**
	 * Loads only the resource arrays; no view exists until the first show.
	 */
	public StylePopupWindow(Context context) {
		mContext = context;
		mTabNames = mContext.getResources().getStringArray(R.array.bg_bar_names);
		mTabRes = mContext.getResources().obtainTypedArray(R.array.bg_bar_res);
	}
	
	public boolean isShowing() {
		// Reports false before the first show, when no PopupWindow exists yet.
		return mPopupWindow != null ? mPopupWindow.isShowing() : false;
	}

	public void showTextSizePopup(View v, View parent) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		int x = location[0];
		int y = location[1];		
		
		// pH is the display height not covered by the parent, so rect ends up in the parent's
		// coordinates. With a display of 1920 and a parent of 1840, pH is 80, and an anchor at
		// window y 1700 gives rect.top 1620. setLocation adds winH - parentH back.
		int pH = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight() - parent.getHeight();
		
		Rect rect = new Rect();
		rect.left = x;
		rect.top = y - pH;
		rect.right = rect.left + v.getWidth();
		rect.bottom = rect.top + v.getHeight();
		
		showWin(parent, rect);
	}
	
	/**
	 * mSizeBar and mainLayout are null until the first show, so call this only afterwards. At
	 * index 0 the small button is dimmed and the left marker shows. At the last index,
	 * fontSizes.length - 1 or above, the big button is dimmed and the right marker shows. Any
	 * index in between leaves both buttons white and both markers hidden.
	 */
	public void initTextSizeView(int fontSize,int[] fontSizes){
		TextView bigTv=(TextView) mSizeBar.findViewById(R.id.btn_big);
		TextView smallTv=(TextView) mSizeBar.findViewById(R.id.btn_small);
		TextSizeProgressBar textSizeBar=(TextSizeProgressBar) mainLayout.findViewById(R.id.textsize_progress_bar);
		View view_point_left=mainLayout.findViewById(R.id.view_point_left);
		View view_point_right=mainLayout.findViewById(R.id.view_point_right);
		textSizeBar.setIndex(fontSize);
		if(fontSize==0){
			smallTv.setTextColor(Color.parseColor("#60ffffff"));
			bigTv.setTextColor(Color.WHITE);
			view_point_left.setVisibility(View.VISIBLE);
		}else if(fontSize>=fontSizes.length -1){
			bigTv.setTextColor(Color.parseColor("#60ffffff"));
			smallTv.setTextColor(Color.WHITE);
			view_point_right.setVisibility(View.VISIBLE);
		}else{
			smallTv.setTextColor(Color.WHITE);
			bigTv.setTextColor(Color.WHITE);
			view_point_left.setVisibility(View.INVISIBLE);
			view_point_right.setVisibility(View.INVISIBLE);
		}
	}


	public void setOnActionListener(OnActionListener l) {
		mOnActionListener = l;
	}

	private void showWin(View v, Rect rect) {
		if (mainLayout == null) {
			mainLayout = (ViewGroup) View.inflate(mContext, R.layout.popup_tool_style, null);
			mViewArrowUp = mainLayout.findViewById(R.id.arrow_up);
			mViewArrowDown = mainLayout.findViewById(R.id.arrow_down);
			mBgBar = (TabBarView) mainLayout.findViewById(R.id.layout_tool_bg);
			mLineSpaceBar= (TabBarView) mainLayout.findViewById(R.id.layout_linespace_bg);
			
			setSizeBar();

			// The main panel's declared height is the starting point; each hidden section
			// subtracts its own height and writes the result back to layout_main.
			mHeight = ((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_main).getLayoutParams()).height;
			if (!mCanChangeFont) {
				mainLayout.findViewById(R.id.layout_typeface).setVisibility(View.GONE);
				mHeight -= ((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_typeface).getLayoutParams()).height;
				((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_main).getLayoutParams()).height = mHeight;				
			}
			
			if (!mCanChangeLabel) {
				mainLayout.findViewById(R.id.layout_label).setVisibility(View.GONE);
				mainLayout.findViewById(R.id.line2).setVisibility(View.GONE);				
				mHeight -= ((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_label).getLayoutParams()).height;
				((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_main).getLayoutParams()).height = mHeight;
			}

			mWidth = ((ViewGroup.MarginLayoutParams) mainLayout.findViewById(R.id.layout_main).getLayoutParams()).width;
			// Adds the arrow height so the window holds both the panel and the arrow. A 300px
			// panel with a 20px arrow gives mHeight 320.
			mHeight += ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
			mArrowWidth = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).width;
			mArrowHeight = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
			

			
			// Per-tab text colours, parsed by Color.parseColor, so each entry must be a valid
			// colour string.
			final String[] bgColors=mContext.getResources().getStringArray(R.array.reader_bg_colors);
			mBgBar.setAdapter(new TabBarAdapter() {
				@Override
				public int getCount() {
					// Fixed at three tabs, so mTabNames, mTabRes and bgColors each need at least
					// three entries.
					return 3;
				}

				@Override
				public View getSeletedView(final int position, View convertView) {
					if (convertView == null) {
						convertView = View.inflate(mContext, R.layout.item_bg_style, null);
					}
					convertView.findViewById(R.id.border).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.bg).setBackgroundDrawable(mTabRes.getDrawable(position));
					TextView text = (TextView) convertView.findViewById(R.id.text_name);
					text.setText(mTabNames[position]);
					text.setTextColor(Color.parseColor(bgColors[position]));

					return convertView;
				}

				@Override
				public View getNoSeletedView(int position, View convertView) {
					if (convertView == null) {
						convertView = View.inflate(mContext,R.layout.item_bg_style, null);
					}

					convertView.findViewById(R.id.border).setVisibility(View.GONE);
					convertView.findViewById(R.id.bg).setBackgroundDrawable(mTabRes.getDrawable(position));

					TextView text = (TextView) convertView.findViewById(R.id.text_name);
					text.setText(mTabNames[position]);
					text.setTextColor(Color.parseColor(bgColors[position]));

					return convertView;
				}

				@Override
				public void onFocus(View view, boolean hasFocus) {

				}
			});

			mBgBar.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(int position) {
				}

			});
			mBgBar.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// Reports a change only when the clicked tab differs from the stored
					// background index. Nothing is saved here; the listener gets the new index.
					int index=AutoSyncHandler.getReaderBgColor(mContext);
					if(index!=position){
						if (mOnActionListener != null)
							mOnActionListener.onAction(Action_ChangeBg, position);
					}
					
				}
			});


			// Paired drawable arrays for the normal and selected spacing icons. The count comes
			// from lines, so lines_on needs at least as many entries.
			final TypedArray lines=mContext.getResources().obtainTypedArray(R.array.linespace_res);
			final TypedArray lines_on=mContext.getResources().obtainTypedArray(R.array.linespace_res_on);

			// Line spacing is only offered inside the book reader
			if(!(mContext instanceof BookViewActivity)){
				// Outside BookViewActivity the panel height is set to 150dp, replacing any earlier
				// adjustment, and 60dp is taken off mHeight for the hidden spacing bar.
				View contentView=mainLayout.findViewById(R.id.layout_main);
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) contentView.getLayoutParams();
				params.height=Utils.dipToPixels(mContext, 150);
				contentView.setLayoutParams(params);
				mLineSpaceBar.setVisibility(View.GONE);
				mHeight-=Utils.dipToPixels(mContext, 60);
			}

			mLineSpaceBar.setAdapter(new TabBarAdapter() {
				@Override
				public View getSeletedView(int position, View convertView) {
					if (convertView == null) {
						convertView = View.inflate(mContext, R.layout.item_linespace, null);
					}				
					convertView.findViewById(R.id.view).setBackgroundDrawable(lines_on.getDrawable(position));
					return convertView;
				}

				@Override
				public View getNoSeletedView(int position, View convertView) {
					if (convertView == null) {
						convertView = View.inflate(mContext, R.layout.item_linespace, null);
					}
					convertView.findViewById(R.id.view).setBackgroundDrawable(lines.getDrawable(position));					
					return convertView;
				}

				@Override
				public int getCount() {
					return lines.length();
				}

				@Override
				public void onFocus(View view, boolean hasFocus) {

				}
			});
			// The BookViewActivity cast and the unchecked listener call both need the reader
			// context and a registered listener. While the book is paging, the bar snaps back to
			// mLastLineSpace and a toast appears. Otherwise the new index is reported, saved and
			// remembered.
			mLineSpaceBar.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					int index=CacheHandler.getInstance().getLineSpace(mContext);
					if(index!=position){
						boolean isPaging=((BookViewActivity)mContext).isPaging();
						if(isPaging){
							mLineSpaceBar.selectItem(mLastLineSpace);
							Toast.makeText(mContext, mContext.getString(R.string.reader_paging), Toast.LENGTH_SHORT).show();
						}else{
							mOnActionListener.onAction(Action_LineSpace, position);
							CacheHandler.getInstance().saveLineSpace(mContext, position);
							mLastLineSpace=position;
						}

					}

				}
			});
			// The bar starts from the cached spacing, and mLastLineSpace matches it so the first
			// refused change has a value to restore.
			int linespace=CacheHandler.getInstance().getLineSpace(mContext);
			mLineSpaceBar.selectItem(linespace);
			mLastLineSpace=linespace;

			final TextView tvSimplified=(TextView) mainLayout.findViewById(R.id.btn_simplified);
			final TextView tvTraditional=(TextView) mainLayout.findViewById(R.id.btn_traditional);		
			tvSimplified.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Acts only when switching away from the current mode. StringUtil.type is set
					// before Action_Typeface so the listener sees the new mode. The dimmed colour
					// marks the active script. The context must be a BaseActivity for the
					// removeDialog call.
					boolean isSimplifie= CacheHandler.getInstance().isSimplifie(mContext);
					if(!isSimplifie){
						if(mOnActionListener!=null){
							StringUtil.type=StringUtil.StringType_Simplified;
							mOnActionListener.onAction(Action_Typeface, null);
							((BaseActivity)mContext).removeDialog(1000);							
						}

						tvSimplified.setTextColor(Color.parseColor("#60ffffff"));
						tvTraditional.setTextColor(Color.WHITE);

					}				

				}
			});
			tvTraditional.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {	
					// Mirrors the simplified handler for switching to traditional script, without
					// the dialog removal.
					boolean isSimplifie= CacheHandler.getInstance().isSimplifie(mContext);
					if(isSimplifie){
						if(mOnActionListener!=null){	
							
							StringUtil.type=StringUtil.StringType_Complex;
							mOnActionListener.onAction(Action_Typeface, null);
						}
						tvTraditional.setTextColor(Color.parseColor("#60ffffff"));
						tvSimplified.setTextColor(Color.WHITE);

					}
				}
			});


			mBtnLabel=mainLayout.findViewById(R.id.btn_label);
			// Label visibility is read from the cache once, at build time; btn_dis means shown and
			// btn_dis_press means hidden.
			mIsShowLabel=CacheHandler.getInstance().isShowDicLable(mContext);
			if(mIsShowLabel)
				mBtnLabel.setBackgroundResource(R.drawable.btn_dis);
			else
				mBtnLabel.setBackgroundResource(R.drawable.btn_dis_press);
			mBtnLabel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle takes effect only when a listener is set. The new value is sent
					// with Action_IsShowLabel and then saved.
					if(mOnActionListener!=null){	
						mIsShowLabel=!mIsShowLabel;
						if(mIsShowLabel)
							mBtnLabel.setBackgroundResource(R.drawable.btn_dis);
						else
							mBtnLabel.setBackgroundResource(R.drawable.btn_dis_press);
						mOnActionListener.onAction(Action_IsShowLabel,mIsShowLabel);
						CacheHandler.getInstance().saveShowDicLable(mContext, mIsShowLabel);
					}	
				}
			});

		}
		// A fresh window is made on each show around the reused mainLayout. Being focusable with a
		// transparent background drawable lets a touch outside dismiss it. Every dismissal,
		// including one from dismiss(), sends Action_Cancel without a null check, so a listener
		// must be registered first.
		mPopupWindow = new PopupWindow(mainLayout, mWidth, mHeight);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {				
				mOnActionListener.onAction(Action_Cancel, null);
			}
		});
		
		setLocation(v, rect);
		// Syncs the background tab selection with the stored index each time the popup is shown.
		mBgBar.selectItem(AutoSyncHandler.getReaderBgColor(mContext));
	}
	
	/**
	 * Needs the built view. The dimmed colour goes to whichever script is active in the cache.
	 */
	public void initSimplifiedView(){
		TextView tvSimplified=(TextView) mainLayout.findViewById(R.id.btn_simplified);
		TextView tvTraditional=(TextView) mainLayout.findViewById(R.id.btn_traditional);
		boolean isSimplifie= CacheHandler.getInstance().isSimplifie(mContext);
		if(isSimplifie){
			tvSimplified.setTextColor(Color.parseColor("#60ffffff"));
			tvTraditional.setTextColor(Color.WHITE);
		}else {
			tvTraditional.setTextColor(Color.parseColor("#60ffffff"));
			tvSimplified.setTextColor(Color.WHITE);
		}
	}

	public void setCanChangeFont(boolean canChangeFont) {
		mCanChangeFont = canChangeFont;
	}

	public void setCanChangeLabel(boolean mCanChangeLabel) {
		this.mCanChangeLabel = mCanChangeLabel;
	}

	


	/**
	 * Stores the index for later builds. If the view already exists, it also posts setIndex 2000ms
	 * later on a Handler bound to the calling thread's looper.
	 */
	public void setTextSize(int textSize) {
		mTextSize=textSize;
		if(mainLayout!=null){
			final TextSizeProgressBar progressBar=(TextSizeProgressBar) mainLayout.findViewById(R.id.textsize_progress_bar);
			if(progressBar!=null){
				Handler handler=new Handler();
				handler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						progressBar.setIndex(mTextSize);
					}
				}, 2000);				
			}
		}
		
	}
	
	/**
	 * Each progress click passes the index and both size buttons to the text size listener, then
	 * hides both markers. The left marker shows for index 0 and the right one for index 6.
	 */
	private void setSizeBar(){
		mSizeBar = (RelativeLayout) mainLayout.findViewById(R.id.layout_tool_size);
		TextSizeProgressBar progressBar=(TextSizeProgressBar) mainLayout.findViewById(R.id.textsize_progress_bar);
		progressBar.setIndex(mTextSize);
		progressBar.setOnProgressClickListener(new OnProgressClickListener() {			
			@Override
			public void onClick(int index) {
				if (mTextSizeChangeListener != null) {
					mTextSizeChangeListener.onChange(index,mSizeBar.findViewById(R.id.btn_big),mSizeBar.findViewById(R.id.btn_small));					
				}
				
				View view_point_left=mainLayout.findViewById(R.id.view_point_left);
				View view_point_right=mainLayout.findViewById(R.id.view_point_right);
				view_point_left.setVisibility(View.INVISIBLE);
				view_point_right.setVisibility(View.INVISIBLE);
				if(index==0){
					view_point_left.setVisibility(View.VISIBLE);					
				}else if(index==6){
					view_point_right.setVisibility(View.VISIBLE);
				}				
			}
		});
	}


	/**
	 * Picks x and the arrow's left margin. With winW 1080, mWidth 600, vW 100 and rect.left 500,
	 * both sides have at least 300 free, so x = 500 + 50 - 300 = 250 and the arrow sits at the
	 * popup's middle. With rect.left 100 the popup is pinned at x 0 and the arrow moves to 150 -
	 * mArrowWidth/2, clamped to mArrowPadding.
	 */
	private void setLocation(View v, Rect rect) {
		WindowManager winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int winW = winManager.getDefaultDisplay().getWidth();
		int winH = winManager.getDefaultDisplay().getHeight();
		int parentW = v.getWidth();
		int parentH = v.getHeight();
		int vW = rect.width();
		int vH = rect.height();
		int x = 0, y = 0;
		MarginLayoutParams lp = (MarginLayoutParams) mViewArrowUp.getLayoutParams();
		if (rect.left >= mWidth / 2 && winW - rect.left >= mWidth / 2) {
			x = rect.left + vW / 2 - mWidth / 2;
			lp.leftMargin = mWidth / 2 - mArrowWidth / 2;
		} else if (rect.left < mWidth / 2) {
			x = 0;
			lp.leftMargin = rect.left + vW / 2 - mArrowWidth / 2;
			if (lp.leftMargin < mArrowPadding) {
				lp.leftMargin = mArrowPadding;
			}
		} else if (winW - rect.left < mWidth / 2) {
			x = rect.left;
			lp.leftMargin = mWidth - ((winW - rect.left) - vW / 2 + mArrowWidth / 2);
			if (lp.leftMargin > mWidth - mArrowPadding - mArrowWidth) {
				lp.leftMargin = mWidth - mArrowPadding - mArrowWidth;
			}
		}
		// Show below the anchor if there is room, otherwise above it
		if (parentH - rect.bottom >= mHeight) {
			y = rect.bottom + (winH - parentH);
		} else {
			mViewArrowUp.setVisibility(View.GONE);
			y = rect.top - mHeight + (winH - parentH);
		}
		// One params object goes to both arrows, so they share the same horizontal offset.
		mViewArrowUp.setLayoutParams(lp);
		mViewArrowDown.setLayoutParams(lp);
		mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
		mPopupWindow.update();
	}
	
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	public void setOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
		mTextSizeChangeListener = listener;
	}
	
	/**
	 * Listeners should switch on the action code, since param's type depends on it.
	 */
	public interface OnActionListener {
		/**
		 * 根据action判断那种操作<br>
		 * Action_Cancel 弹窗关闭之后回调,param为null<br>
		 * Action_Typeface 简繁切换之后回调,param为null<br>
		 * Action_ChangeBg 选择好背景之后回调,param为int<br>
		 * Action_IsShowLabel 标注显示隐藏,param为boolean<br>
		 * Action_LineSpace 行间距,param为int
		 * 
		 * @param action
		 * @param param
		 */
		public void onAction(int action, Object param);
	}

	public interface OnTextSizeChangeListener{
		/**
		 * change is the clicked progress index; bigView and smallView are the size bar's buttons,
		 * passed so the listener can restyle them.
		 */
		public void onChange(int change, View bigView,View smallView);
	}
}
