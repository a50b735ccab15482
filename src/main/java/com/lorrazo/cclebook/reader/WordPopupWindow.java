/*
 * Shows a popup for a keyword link that lists the dictionary entries cached for that keyword and
 * lets each entry open its dictionary book. showPopup filters the cached entries into mJSArray,
 * inflates the layout only on the first call, then positions the popup with setLocation. The list
 * adapter reads mJSArray on every getView, so each new showPopup changes what the reused list
 * shows. Each row's more button checks for a running transfer, compares the local version.json
 * with the cached API "books" list, and then either offers a re-download or opens the book through
 * DataLoader.tryRead.
 */
package com.lorrazo.cclebook.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.utils.DrawBoardView;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.utils.ViewCell;
import com.bravedor.cclebook.R;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordPopupWindow extends PointPopupWindow {

	private String mKeyWordLink;
	private JSONObject mJSONObject;
	private JSONArray mJSArray;
	private JSONArray mDictionaryList;
	private ListView mListView;
	private JSONObject mApiJson;
	public WordPopupWindow(Context context) {
		super(context);
		
	}

	@SuppressWarnings("deprecation")
	public void showPopup(View anchor, Rect rect, String keywordLink) {
		// The offset is reset here on every call, so the four-argument overload must set its
		// offset afterwards.
		mOffset = 0;
		mKeyWordLink = keywordLink;
		mJSONObject = mContentHandler.getBookCache().getDictIntro(keywordLink);
		mDictionaryList = CacheHandler.getInstance().getDictionary(mContext);
		// With no intro for this keyword, the method returns before any layout or location work,
		// so a popup already shown is left unchanged.
		if(mJSONObject == null){
			return;
		}
		mJSArray = mJSONObject.optJSONArray("dicts");
		JSONObject dictInfo = CacheHandler.getInstance().getDictUseInfo(mContext);
		JSONArray jsonArray = new JSONArray();
		// Keeps an intro entry only when its id matches, ignoring case, a listed dictionary that
		// is not flagged is_gone, and its use count in dictInfo is missing or below 10. For
		// example, a count of 9 keeps the entry and 10 drops it. Kept entries follow the order of
		// mDictionaryList.
		for(int i = 0; i < mDictionaryList.length(); i++){
			for(int j = 0; j < mJSArray.length(); j ++){
				if(mDictionaryList.optJSONObject(i).optBoolean("is_gone")){
					continue;
				}
				if(mJSArray.optJSONObject(j).optString("id").equalsIgnoreCase(mDictionaryList.optJSONObject(i).optString("id"))){
					if(dictInfo == null || !dictInfo.has(mJSArray.optJSONObject(j).optString("id")) || dictInfo.optInt(mJSArray.optJSONObject(j).optString("id")) < 10){
						jsonArray.put(mJSArray.optJSONObject(j));
					}
				}
			}
		}
		// From here on the adapter shows only the filtered entries.
		mJSArray = jsonArray;
		if (mPopLayout == null) {
			mPopLayout = (LinearLayout) View.inflate(mContext, R.layout.popup_word, null);
			
			mMainLayout = (LinearLayout) mPopLayout.findViewById(R.id.layout_main);
			mViewArrowUp = mPopLayout.findViewById(R.id.arrow_up);
			mViewArrowDown = mPopLayout.findViewById(R.id.arrow_down);
			mListView = (ListView) mPopLayout.findViewById(R.id.list);
		
			// The height is the main layout's declared height plus the up arrow's height, both
			// taken from layout params. It holds only when the layout resource gives them fixed
			// sizes.
			mHeight = ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).height + ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
			mArrowWidth = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).width;
			mArrowHeight = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
			mListView.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
						// Reused rows are read back through getTag below, so a new row's view must
						// carry its ListCell as its tag.
						final ListCell cell = new ListCell(mContext, R.layout.listviewcell_wordinfo);
						convertView = cell.getView();
						((DrawBoardView) convertView.findViewById(R.id.line)).setPaint(Color.WHITE);
					}
					final ListCell cell = (ListCell) convertView.getTag();
					cell.setData(mJSArray.optJSONObject(position));
					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					return (mJSArray == null ? 0 : mJSArray.length());
				}
			});

		}
		((TextView) mPopLayout.findViewById(R.id.text)).setText(mJSONObject.optString("name"));

		// The width is read again on every call, after the title text has been set.
		mWidth = ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).width;
		setLocation(anchor, rect);
	}

	/**
	 * showPopup sets mOffset to 0, so the given offset is stored only after it returns.
	 */
	public void showPopup(View anchor, Rect rect, String keywordLink, int offset) {
		showPopup(anchor, rect, keywordLink);
		mOffset = offset;
	}
	
	class ListCell extends ViewCell {
		
		public ListCell(Context context,int resId) {
			super(context, resId);
		}

		public void setData(final JSONObject jsObj) {
			
			if(TextUtils.isEmpty(jsObj.optString("dict_name"))){
				((TextView) mView.findViewById(R.id.text_title)).setVisibility(View.GONE);
			}else{
				((TextView) mView.findViewById(R.id.text_title)).setVisibility(View.VISIBLE);
				((TextView) mView.findViewById(R.id.text_title)).setText(jsObj.optString("dict_name"));
			}
			((TextView)mView.findViewById(R.id.text_content)).setText(jsObj.optString("content"));
			mView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
				
				// Reset on every click and set to true when the update dialog is shown, so the
				// book is not opened while the user decides.
				private boolean isCancel;

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					isCancel = false;
					// While a transfer for this id is running, the only action is a toast.
					if (!CCLFileTransfer.getInstance().isTaskRunning(jsObj.optString("id"))) {
					
					// If version.json cannot be parsed, bookVersionObj stays null and the version
					// check is skipped, so the book opens directly.
					String bookVersion = Utils.readJsonFile(CacheHandler.getInstance().getBookDir(mContext, null) + "/" + jsObj.optString("id"), "version.json");
					JSONObject bookVersionObj = null;
					try {
						bookVersionObj = new JSONObject(bookVersion);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(bookVersionObj != null) {
						
						// The API JSON is loaded once per window and then cached. It is looked up
						// by the MD5 of the username, or of the literal "null" when there is no
						// username.
						if(mApiJson == null){
							//读取api
							String username = "null";
							try {
								username = MD5.getStringMD5String(DataLoader.getInstance(mContext).getUsername() == null ? "null" : DataLoader.getInstance(mContext).getUsername());
							} catch (Exception e) {
								e.printStackTrace();
							}
							FileInputStream insteam = CacheHandler.getInstance().getAPI(mContext, username);
							if(insteam != null){
								mApiJson = Utils.jsonParser(insteam);
							}
						}
						
						if(mApiJson != null && mApiJson.has("books")) {
							JSONArray books = mApiJson.optJSONArray("books");
							for(int i = 0 ; i < books.length(); i ++) {
								// Ids are compared as ints here, whereas the dictionary filter
								// above compares them as strings.
								if(books.optJSONObject(i).optInt("id") == jsObj.optInt("id")) {
									final String	localVersion = bookVersionObj.optString("version");
									// Any difference between the remote and local version strings,
									// ignoring case, triggers the prompt.
									if( !books.optJSONObject(i).optString("version").equalsIgnoreCase(localVersion) ) {
										isCancel = true;
										new AlertDialog.Builder(mContext)
										.setCancelable(false)
										.setMessage(mContext.getString(R.string.update_download))
										.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
											
												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													if(!Utils.isInternetAvaiable(mContext)){
														Toast.makeText(mContext, mContext.getString(R.string.message_not_net), Toast.LENGTH_LONG).show();
													}else {
														Toast.makeText(mContext, R.string.message_start_download, Toast.LENGTH_LONG).show();
														DataLoader.isRefresh = true;
														// The old book directory is deleted before the
														// download starts, and the download is given the
														// local version.
														String bookDir = CacheHandler.getInstance().getBookDir(mContext, null) + "/"+jsObj.optInt("id");
														CacheHandler.getInstance().deleteDir(bookDir);
														CCLFileTransfer.getInstance().startDownLoadTask(mContext, DataLoader.getDownLoadUrl(jsObj.optString("id")), jsObj.optString("id"),
																																						localVersion, null);
													}
												}
										}).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
											}
										}).show();
									} 
								}
							}
						}
					}
					
					// The isdict flag is written into the row's own JSON object, so it stays on
					// that entry in mJSArray.
					if (isCancel == false) {
						try {
							jsObj.put("isdict", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DataLoader.tryRead((BaseActivity) mContext, jsObj, jsObj.optString("id"), true);
					}
				} else {
					Toast.makeText(mContext, R.string.message_start_download, Toast.LENGTH_LONG).show();
				}
				}
			});
		}
	}
}
