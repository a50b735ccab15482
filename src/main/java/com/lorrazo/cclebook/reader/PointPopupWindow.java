/*
 * Shows a floating popup pinned to a selected rectangle in a reader view, with an arrow pointing
 * at the selection, and reports actions to one listener. The constructor takes its ContentHandler
 * from the hosting BookActivity. setLocation builds a new PopupWindow from fields that must
 * already be set: mPopLayout, the size fields and both arrow views. It then places the popup and
 * arrow from the selection rectangle. Any dismissal, including through dismiss(), sends
 * Action_Cancel to the listener.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PointPopupWindow {
	
	/**
	 * Receives one of the Action_ codes plus an optional payload; in this class only Action_Cancel
	 * is sent, always with a null payload.
	 */
	public interface OnActionListener{
		void onAction(int action,Object obj);
	}
	
	public static final int Action_Color = 0;
	public static final int Action_Line = 1;
	public static final int Action_Copy = 2;
	public static final int Action_Remark = 3;
	public static final int Action_Size = 4;
	public static final int Action_Share = 5;
	public static final int Action_Cancel = 6;
	public static final int Action_Dictionary = 7;

	
	protected OnActionListener mOnActionListener;
	protected Context mContext;
	protected PopupWindow mPopupWindow;

	protected LinearLayout mPopLayout;
	protected LinearLayout mMainLayout;
	protected View mViewArrowUp;
	protected View mViewArrowDown;
	
	protected int mWidth = 0;
	protected int mHeight = 0;
	protected int mArrowWidth = 0;
	protected int mArrowPadding = 0;
	protected int mArrowHeight = 0;
	protected int mOffset;
	
	protected ContentHandler mContentHandler;

	public PointPopupWindow(Context context){
		
		mContext = context;
		// The context must be a BookActivity or this cast throws ClassCastException.
		mContentHandler = ((BookActivity)context).getContentHandler();
	}
	
	public void setOnActionListener(OnActionListener l){
		mOnActionListener = l;
	}
	
	protected void setLocation(View v, Rect rect){
		
		// A new PopupWindow is made on every call, so isShowing and dismiss act only on the most
		// recent one.
		mPopupWindow = new PopupWindow(mPopLayout,mWidth,mHeight);
		mPopupWindow.setFocusable(true); 
		// A fully transparent background, so only the popup layout itself is visible.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0,0,0,0)));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(mOnActionListener != null) {
					mOnActionListener.onAction(PointPopupWindow.Action_Cancel, null);
				}
			}
		});

		// Screen size from the default display; winH - vH is later added to turn the view-relative
		// rectangle into a window y.
		WindowManager winManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		int winW = winManager.getDefaultDisplay().getWidth();
		int winH = winManager.getDefaultDisplay().getHeight();
		
		int vW = v.getWidth();
		int vH = v.getHeight();
		
		int sX = rect.width();
		int sY = rect.height();
		
		int x=0;
		
		// One layout params object is set on both arrows, so they always share the same left
		// margin.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mViewArrowUp.getLayoutParams();
		
		// x
		if(rect.left >= mWidth/2 && winW-rect.left>=mWidth/2){
			x = rect.left+sX/2-mWidth/2;
			lp.leftMargin = mWidth/2-mArrowWidth/2;
		}else if(rect.left < mWidth/2){
			x = 0;
			lp.leftMargin = rect.left+sX/2-mArrowWidth/2;
			
			if(lp.leftMargin < mArrowPadding){
				lp.leftMargin = mArrowPadding;
			}
			
		}else if(winW-rect.left < mWidth/2){
			x = rect.left;
			lp.leftMargin = mWidth-(winW-rect.left-sX/2+mArrowWidth/2);
			
			// Keeps the arrow at least mArrowPadding from the popup's right edge.
			if(lp.leftMargin > mWidth-mArrowPadding-mArrowWidth){
				lp.leftMargin = mWidth-mArrowPadding-mArrowWidth;
			}
		}

		// y
		int y;
		// Placed below the selection when the space under it inside the view holds the full popup
		// height; otherwise above, with the up arrow hidden and an extra mOffset gap.
		if(vH-rect.bottom >= mHeight){
			y = rect.bottom+(winH-vH);
		}else{
			
			mViewArrowUp.setVisibility(View.GONE);
			y = rect.top-mHeight+(winH-vH);
			y -= mOffset;
			
		}
		
		mViewArrowUp.setLayoutParams(lp);
		mViewArrowDown.setLayoutParams(lp);
		mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
		mPopupWindow.update();
		
	}
	
	public boolean isShowing(){
		return mPopupWindow!=null?mPopupWindow.isShowing():false;
	}
	
	public void dismiss(){
		
		if(mPopupWindow!=null){
			mPopupWindow.dismiss();
		}
	}
	
}
