/*
 * Pairs a View with a helper object and stores the helper as the view's tag, so it can be fetched
 * back with getTag. The int constructor inflates the layout resource with no parent.
 */
package com.lorrazo.cclebook.utils;

import android.content.Context;
import android.view.View;

public class ViewCell {
	protected Context mContext;
	protected View mView;

	public ViewCell(Context context,View cellView){
		mContext=context;
		mView=cellView;
		mView.setTag(this);
	}
	public ViewCell(Context context,int cellSource){
		mContext=context;
		mView = View.inflate(mContext, cellSource, null);
		mView.setTag(this);
	}
	public View getView(){
		return mView;
	}
}
