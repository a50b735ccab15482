package com.lorrazo.cclebook.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.view.SlideView;

/**
 * Base screen for the reader: makes the ContentHandler in onCreate and holds the background colour
 * and the label flag that reader popups read back.
 */
public class ReaderActivity extends BaseActivity{

	public static final String ReaderSave = "ReaderSave";
	
	protected Intent mIntent;
	protected ContentHandler mContentHandler;
	protected int mCurrBgColor = Color.WHITE;
	protected boolean mNeedbuy = true;
	
	protected SlideView mSlideView;
	protected RelativeLayout mMainLayout;
	protected LinearLayout mBar;
	protected StylePopupWindow mToolWin;
	
	protected final int Dialog_Normal = 1000;
	protected final int Dialog_Save = 1001;
	protected final int Dialog_Search = 1002;
	
	protected boolean mIsShowLabel = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created only here, so getContentHandler returns null before onCreate runs.
		mContentHandler = new ContentHandler(this);
		// Sets the process-wide string type from the cached simplified/complex setting, so every
		// StringUtil caller follows it afterwards.
		StringUtil.type = CacheHandler.getInstance().isSimplifie(this) ? StringUtil.StringType_Simplified : StringUtil.StringType_Complex;
	}
	
	public ContentHandler getContentHandler(){
		return mContentHandler;
	}
	
	public int getCurrBgColor(){
		return mCurrBgColor;
	}
	public boolean isShowLabel(){
		return mIsShowLabel;
	}
}
