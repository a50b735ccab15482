/*
 * Turns a click on a category item into a screen launch. The constructor stores a context, one of
 * the three Type_ constants and the item's JSON. onClick then reads that JSON to fill the extras
 * of the intent for the activity that the type selects.
 */
package com.lorrazo.cclebook;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrazo.cclebook.utils.LanguageUtils;
import com.bravedor.cclebook.R;

import org.json.JSONObject;

public class ClassifyItemClick implements View.OnClickListener {

	public static final int Type_Grid = 1;
	public static final int Type_Detail = 2;
	public static final int Type_Web = 3;
	
	private Context mContext;
	private JSONObject mJSObj;
	private int mType;

	public ClassifyItemClick(Context context, int type, JSONObject JSObj) {
		mContext = context;
		mType = type;
		mJSObj = JSObj;
	}
	@Override
	public void onClick(View v) {

		// With no item data nothing opens; a type outside the three constants also falls through
		// the switch and does nothing.
		if(mJSObj == null) {
			
			return;
		}
		
		switch (mType) {
		case ClassifyItemClick.Type_Grid:
			Intent intent = new Intent(mContext,BookGridActivity.class);
			intent.putExtra("id", mJSObj.optString("id"));
			// The title is picked by LanguageUtils.converText from the item's "name" and "en_name"
			// fields.
			intent.putExtra("title", LanguageUtils.converText(mJSObj.optString("name"),mJSObj.optString("en_name")));
			mContext.startActivity(intent);
			break;

		case ClassifyItemClick.Type_Detail:
			Intent detailIntent = new Intent(mContext, BookDetailActivity.class);
			detailIntent.putExtra("id",  mJSObj.optString("id"));
			// The detail screen gets a fixed string-resource title, not the item's own name.
			detailIntent.putExtra("title", mContext.getString(R.string.page_title_5));
			mContext.startActivity(detailIntent);
			break;
			
		case ClassifyItemClick.Type_Web:
			Intent webIntent = new Intent(mContext, WebViewActivity.class);
			webIntent.putExtra("url", mJSObj.optString("url"));
			webIntent.putExtra("id", mJSObj.optString("id"));
			webIntent.putExtra("title", mJSObj.optString("name"));
			
			mContext.startActivity(webIntent);
			break;
		}
	}
}
