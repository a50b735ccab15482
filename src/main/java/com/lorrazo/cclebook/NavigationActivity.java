/*
 * Base activity that wraps each page in a title bar layout. onCreate installs activity_navigation
 * and keeps its layout_content frame; after that, setContentView inflates a subclass layout into
 * the frame instead of replacing the screen, so subclasses must call super.onCreate first. The
 * title comes from the launching intent's "title" extra or from setTitle.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravedor.cclebook.R;

/**
 * 带有标题栏的页面
 */
public class NavigationActivity extends BaseActivity {

	protected FrameLayout mMainLayout;
	
	protected Intent mIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_navigation);

		mMainLayout = (FrameLayout) findViewById(R.id.layout_content);
		
		mIntent = getIntent();
		if(mIntent != null){
			TextView textView = (TextView) findViewById(R.id.textView_title);
			textView.setText(mIntent.getStringExtra("title"));
		}
	}
	
	protected void setTitle(String title){
		TextView textView = (TextView) findViewById(R.id.textView_title);
		textView.setText(title);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		
		// Before onCreate has found the frame this is the ordinary call, which installs the
		// navigation layout itself.
		if(mMainLayout == null){
			super.setContentView(layoutResID);
		}else{
			View view = View.inflate(this, layoutResID, null);
			mMainLayout.addView(view);		
		}
	}
	
	public void onBtnLeftClick(View v){
		finish();
	}
	
	public void onBtnRightClick(View v){
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}



	/** 改变a标签颜色 */
	public String setWhiteAHtmlText (String html) {

		// Inserts a rule right after the first "<style>" tag so links render white without
		// underline; for example "<style>p{}" becomes
		// "<style>a{text-decoration:none;color:#FFF;}p{}". Text without that exact lowercase tag
		// comes back unchanged.
		int index ;
		String str = "<style>";
		if((index = html.indexOf(str)) != -1) {
			StringBuffer  sb = new StringBuffer();
			sb.append(html);
			sb.insert(index + str.length(), "a{text-decoration:none;color:#FFF;}");
			html = sb.toString();
		}
		return html;
	}
}
