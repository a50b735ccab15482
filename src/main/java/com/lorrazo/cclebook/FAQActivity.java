/*
 * Shows a pull-to-refresh list of FAQ entries and opens the chosen one as HTML in WebViewActivity.
 * A pull calls loadData, which asks DataLoader for the FAQ list. The reply arrives in
 * taskFinished, which stores its "result" array in mJSArr, and FAQAdapter then redraws from that
 * array. A tap looks up the entry's id and starts a detail task, whose reply taskFinished also
 * handles. Both the list and the detail pick title and content fields by Config.language, falling
 * back to the zh_ fields.
 */
package com.lorrazo.cclebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQActivity extends NavigationActivity{
	
	private FAQAdapter faqAdapter;
	
	private PullToRefreshListView mListView;
	
	/**
	 * Holds the last FAQ list received; it is null until the first successful load, and both the
	 * adapter and the click handler read it.
	 */
	private JSONArray mJSArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		
		initView();
	}
	
	private void initView(){
		setTitle(getString(R.string.faq));
		mListView = (PullToRefreshListView) findViewById(R.id.lv_faq);
		mListView.setCacheColorHint(0);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mJSArr == null || mJSArr.length() == 0) return;
				// Tap positions are one ahead of mJSArr indices, so position 1 opens entry 0;
				// optJSONObject returns null for index -1 or past the end, and the check below
				// then ignores the tap.
				JSONObject obj = mJSArr.optJSONObject(position - 1);
				if(obj == null) return;
				String faqId = obj.optString("id");
				// The detail reply comes back through taskFinished as TaskType_FaqDetail, with
				// this activity as the listener.
				DataLoader.getInstance(FAQActivity.this).startTask(DataLoader.getParamsOfFAQDetail(faqId), FAQActivity.this);
			}
			
		});
		
		faqAdapter = new FAQAdapter(this);
		mListView.setAdapter(faqAdapter);
		mListView.startRefresh();
	}

	@Override
	public void loadData() {
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfFAQ(), this);
	}
	
	class FAQAdapter extends ContentAdapter{
		
		Context mContext;
		
		public FAQAdapter(Context context){
			mContext = context;
		}

		@Override
		public int getCount() {
			// A count of 0 until mJSArr is loaded also keeps getView from ever reading a null
			// array.
			return mJSArr == null ? 0 : mJSArr.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cvt, ViewGroup viewGroup) {
			
			if (cvt == null) {
				cvt = View.inflate(mContext, R.layout.listviewcell_faq_lv_item, null);
			}

			TextView tv_q = ((TextView) cvt.findViewById(R.id.tv_q));
			TextView tv_date = ((TextView) cvt.findViewById(R.id.tv_date));

			String language = Config.language;
			
			JSONObject msgObj = mJSArr.optJSONObject(position);
			if(msgObj != null){
				// English uses en_title and simplified Chinese uses cn_title, each falling back to
				// zh_title when empty (optString gives "" for a missing key); any other language
				// uses zh_title directly.
				String msg = "";
				if(language.equals(Language.ENGLISH.name())){
					msg = msgObj.optString("en_title");
					if(msg == null || msg.equals("")){
						msg = msgObj.optString("zh_title");
					}
				}else if(language.equals(Language.SIMPLIFIED_CHINESE.name())){
					msg = msgObj.optString("cn_title");
					if(msg == null || msg.equals("")){
						msg = msgObj.optString("zh_title");
					}
				}else{
					msg = msgObj.optString("zh_title");
				}
				
				tv_q.setText(getString(R.string.faq_item_q) + msg);
				tv_date.setText(msgObj.optString("createdate"));
			}
			
			return cvt;
		}
			
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		
		// Error results close dialog 1000, end the refresh and show the message, and no per-type
		// handling runs.
		if(result instanceof Error){
			//error
			removeDialog(1000);
			mListView.complete();
			showMsgDialog(((Error) result).getMessage());
			return;
		}
		
		switch(type){
		case TaskType_Faq:{
			removeDialog(1000);
			mListView.complete();
			
			if(result != null){
				if(result instanceof JSONObject){
					JSONArray tempArray = ((JSONObject) result).optJSONArray("result");
					// Replaces the shown list only when the reply carries a "result" array;
					// otherwise the previous entries stay, and the notify below just redraws them.
					if(tempArray != null && tempArray.length() >= 0 ){
						mJSArr = tempArray;
						mListView.setRemoreable(false);
					}
					faqAdapter.notifyDataSetChanged();
				}
			}
		}
		break;
		case TaskType_FaqDetail:{
			if(result != null){
				if(result instanceof JSONObject){
					JSONObject jsObj = ((JSONObject) result);
					
					//go to web page
					Intent intent = new Intent(mContext,WebViewActivity.class);
					String language = Config.language;
					String keyTitle = "";
					String keyContent = "";
					// Content comes from the language's own field only when the reply's
					// exist_en_content or exist_cn_content flag is true, else from zh_content; the
					// title falls back to zh_title separately below, when it is empty.
					if(language.equals(Language.ENGLISH.name())){
						keyTitle = "en_title";
						boolean exist_en_content = jsObj.optBoolean("exist_en_content");
						if(exist_en_content){
							keyContent = "en_content";
						}else {
							keyContent = "zh_content";
						}
					}else if(language.equals(Language.SIMPLIFIED_CHINESE.name())){
						keyTitle = "cn_title";
						boolean exist_cn_content = jsObj.optBoolean("exist_cn_content");
						if(exist_cn_content){
							keyContent = "cn_content";
						}else {
							keyContent = "zh_content";
						}
					}else{
						keyTitle = "zh_title";
						keyContent = "zh_content";
					}
					
					String title = jsObj.optString(keyTitle);
					String textHtml = jsObj.optString(keyContent);
					if(title == null || title.equals("")){
						title = jsObj.optString("zh_title");
					}
					
					intent.putExtra("title", title);
					intent.putExtra("textHtml", setWhiteAHtmlText(textHtml));
					startActivity(intent);
				}
			}
		}
		break;
		default:
		break;
		}
	}

}
