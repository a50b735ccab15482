/*
 * Shows an image full screen in a popup window over a given anchor view and closes it when the
 * image is tapped. The constructor builds the popup once from an inflated layout. showPhoto opens
 * that popup centred over the anchor and then loads the image by URL into it, while closePhoto and
 * isShowing act on the same popup.
 */
package com.melbeVik.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melbeVik.photoview.PhotoView;
import com.lorrazo.cclebook.ImageConfigs;
import com.bravedor.cclebook.R;

public class PhotoShowView {
	
	private PopupWindow mPopupWindow;
	private FrameLayout mFrameLayout;
	private PhotoView mPhotoView;
	private View mView;
	@SuppressLint("ClickableViewAccessibility")
	public PhotoShowView(Context context,View view) {
		mView=view;
		mPopupWindow=new PopupWindow();
		mFrameLayout=(FrameLayout) View.inflate(context, R.layout.view_photo_show_layout, null);
		mPhotoView=(PhotoView) mFrameLayout.findViewById(R.id.iv_photo);
		mPhotoView.enable();
		mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
		mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopupWindow.setContentView(mFrameLayout);
		mPhotoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePhoto();
			}
		});
	}
	public void showPhoto(String imgUrl){
		mPopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
		ImageConfigs.displayImage(imgUrl, mPhotoView);
	}
	public void closePhoto(){
		// The guard makes a tap or outside call on an already closed popup do nothing.
		if(mPopupWindow!=null&&mPopupWindow.isShowing())
		mPopupWindow.dismiss();
	}
	public boolean isShowing(){
		return mPopupWindow!=null&&mPopupWindow.isShowing();
	}
}
