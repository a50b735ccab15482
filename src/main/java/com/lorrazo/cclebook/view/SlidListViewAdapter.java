/*
 * Builds the side-menu rows from the login state and turns a tapped row into an action.
 * dealUserLoMsg fills mDatas with MenuData entries, getView draws each one with an unread-message
 * badge and a divider, and the ListView click listener set in the constructor passes the row
 * position to onClickItemListenner, which switches on the row's titleId. Several actions cast the
 * context to MainActivity, so the adapter has to be built with that activity as its context. After
 * a login or logout, updateAdapter rebuilds the list, and setMsgNum refreshes the badge.
 */
package com.lorrazo.cclebook.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.cclebook.DeviceManagerActivity;
import com.lorrazo.cclebook.DictionaryListActivity;
import com.lorrazo.cclebook.MainActivity;
import com.lorrazo.cclebook.MyMessageActivity;
import com.lorrazo.cclebook.QrcodeWebActivity;
import com.lorrazo.cclebook.SettingActivity;
import com.lorrazo.cclebook.SocialLoginActivity;
import com.lorrazo.cclebook.WebViewActivity;
import com.lorrazo.cclebook.WishListActivity;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SlidListViewAdapter extends BaseAdapter {
	int languageType = 2;  // 0 : english 1 : sc 2: tc
	Context mContext;
	/**
	 * Rows in display order; a clicked ListView position indexes straight into this list, so it
	 * must stay in step with what getCount reports.
	 */
	List<MenuData> mDatas;

	public SlidListViewAdapter(Context context, ListView lv) {
		mContext = context;
		mDatas = new ArrayList<MenuData>();
		// Filled here so the adapter already has rows when the ListView first asks for its count.
		dealUserLoMsg();
		// Clicks are handled by the adapter itself, which maps the clicked position to a row in
		// mDatas.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClickItemListenner(position);
			}
		});
	}

	public void onClickItemListenner(int position) {
		Intent intent = null;
		// The action depends on the row's titleId, not its position, because the logged-in and
		// logged-out lists hold different rows at the same positions.
		int id = mDatas.get(position).titleId;
		switch (id) {
		case SlidItems.contactUs:
			intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("title", mContext.getResources().getString(R.string.contact_us));

			// The language is read at click time, so a change made after construction still takes
			// effect; 0 picks the English page, 1 the simplified Chinese page and 2 falls to the
			// last branch.
			languageType=initLanguage();
			if(languageType==0){
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "contact_en.htm"));
			}else if(languageType==1){
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "contact_zh-rCN.htm"));
			}else{
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "contact.htm"));
			}
			break;
		case SlidItems.aboutUs:
			intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("title", mContext.getResources().getString(R.string.about_us));

			languageType=initLanguage();
			if(languageType==0){
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "about_en.htm"));
			}else if(languageType==1){
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "about_zh-rCN.htm"));
			}else{
				intent.putExtra("textHtml", Utils.getFromAssets(mContext, "about.htm"));
			}
			break;
		case SlidItems.mark:
			// Without a token only a dialog is shown. The return below skips the shared
			// startActivity, because for a logged-in user the page is started for a result on
			// MainActivity, which receives it under Config.RequestCode_Web.
			if (DataLoader.getInstance(mContext).getToken() == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getString(R.string.please_login))
						.setPositiveButton(mContext.getString(R.string.confirm), null).show();
			} else {
				Intent intent1 = new Intent(mContext, QrcodeWebActivity.class);
				intent1.putExtra("title", mContext.getResources().getString(R.string.page_title_6));
				intent1.putExtra("url", DataLoader.getQrcodeUrl(mContext));
				((MainActivity) (mContext))
						.startActivityForResult(intent1, Config.RequestCode_Web);
			}
			return;
		case SlidItems.setting:
			intent = new Intent(mContext, SettingActivity.class);
			intent.putExtra("title", mContext.getString(R.string.setting_title));
			break;
		case SlidItems.shelf:
			// A shelf restore needs a session; with no token a toast is shown and nothing else
			// runs.
			if (DataLoader.getInstance(mContext).getToken() == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_login),
						Toast.LENGTH_SHORT).show();
				return;
			}
			MainActivity shelfActivity = (MainActivity) mContext;
			// Asks the shelf sync handler to restore with "-1", then broadcasts the shelf-refresh
			// action so registered receivers reload; intent stays null, so no screen opens.
			shelfActivity.getShelfSyncHandler().restore("-1");
			Intent broadintent = new Intent();
			broadintent.setAction("Broadcast_Refresh_Bookself");
			mContext.sendBroadcast(broadintent);
			break;
		case SlidItems.dictionaries:
			intent = new Intent(mContext, DictionaryListActivity.class);
			break;
		case SlidItems.login:
			intent = new Intent(mContext, SocialLoginActivity.class);
			intent.putExtra("title", mContext.getResources().getString(R.string.login_slid));
			break;

		case SlidItems.logOut:
			// Logout is handed to MainActivity.loadData; no activity is started here.
			MainActivity activity = (MainActivity) mContext;
			activity.loadData();
			break;
		case SlidItems.updatePass:
			intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("url", DataLoader.getChangepwdUrl(mContext));
			intent.putExtra("title",mContext.getResources().getString(R.string.page_title_3));
			break;
		case SlidItems.wishList:
			intent = new Intent(mContext, WishListActivity.class);
			intent.putExtra("title", mContext.getResources().getString(R.string.wish_list));
			break;
		// The user-name row is a label only; intent stays null, so a tap does nothing.
		case SlidItems.userName:
			break;
		case SlidItems.completeinfo:
			intent = new Intent(mContext, WebViewActivity.class);
			// Builds the registration page URL with type=2 and the session token as query
			// parameters; this row is only added when a token was present at build time.
			String url = DataLoader.getRegUrl() + "?type=2&token="
					+ DataLoader.getInstance(mContext).getToken();
			intent.putExtra("url", url);

			break;
		case SlidItems.message:
			intent = new Intent(mContext, MyMessageActivity.class);
			break;
		case SlidItems.devicesetup:
			intent = new Intent(mContext, DeviceManagerActivity.class);
			break;
		}

		// Branches that act in place leave intent null, and this check keeps them from starting
		// anything.
		if (intent != null)
			mContext.startActivity(intent);
	}

	/**
	 * Unread-message count drawn on the message row; zero or less hides the badge.
	 */
	int mMsgNum;

	/**
	 * Notifies the ListView so getView redraws the badge with the new count.
	 */
	public void setMsgNum(int num) {
		this.mMsgNum = num;
		notifyDataSetChanged();
	}
	
	 /**
	  * Returns 0 for English, 1 for simplified Chinese and 2 otherwise, preferring the language
	  * saved by CacheHandler and falling back to the device locale. With no saved value, zh_CN
	  * gives 1, zh_TW gives 2, and en_US or a bare "zh" gives 0, since only locale strings
	  * starting with "zh_" count as Chinese.
	  */
	 private int initLanguage() {
	        String localLang = CacheHandler.getInstance().getLocalLanguage(mContext);
	        if (localLang == null) {
	            // use the default language
	            String lang = Locale.getDefault().toString();
	            if (lang.startsWith("zh_")) {
	                // Chinese
	            	if(lang.equalsIgnoreCase("zh_CN")){
	            		localLang = Language.SIMPLIFIED_CHINESE.name();
	            	}else{
	            		localLang = Language.TRADITIONAL_CHINESE.name();
	            	}
	                
	            } else {
	                localLang = Language.ENGLISH.name();
	            }
	        }
	        
			// Any saved value other than the two names checked here maps to 2.
			if (localLang.equals(Language.ENGLISH.name())) {
				return 0;
			} else if (localLang.equals(Language.SIMPLIFIED_CHINESE.name())) {
				return 1;
			} else {
				return 2;
			}
	    }

	/**
	 * Row ids matched by the switch in onClickItemListenner and compared in getView; each must be
	 * distinct for the switch cases to compile.
	 */
	class SlidItems {
		public static final int contactUs = 0;
		public static final int aboutUs = 1;
		public static final int completeinfo = 11;
		public static final int userName = 10;
		public static final int line = -1;
		public static final int message = 12;
		public static final int mark = 2;
		public static final int setting = 3;
		public static final int shelf = 4;
		public static final int dictionaries = 5;
		public static final int login = 6;
		public static final int logOut = 7;
		public static final int updatePass = 8;
		public static final int wishList = 9;
		public static final int devicesetup = 13;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; rows carry no stable id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is filled on every call and stored as the tag, so a recycled view is
		// reused only for its inflated layout.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.listviewcell_slid_lv_item, null);
		}

		MenuData menuData = mDatas.get(position);
		holder.title = (TextView) convertView.findViewById(R.id.slid_text);
		holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
		holder.title.setText(menuData.titleName);
		holder.line = (TextView) convertView.findViewById(R.id.slid_line);
		// The badge shows only on the message row and only for a positive count; INVISIBLE rather
		// than GONE keeps the space it takes in the row.
		if (menuData.titleId == SlidItems.message && mMsgNum > 0) {
			holder.tv_msg.setVisibility(View.VISIBLE);
			holder.tv_msg.setText(mMsgNum + "");
		} else {
			holder.tv_msg.setVisibility(View.INVISIBLE);
		}
		// The divider appears only under the logout row, which in the logged-in list is the last
		// account entry before the shared items.
		if (menuData.titleId == SlidItems.logOut)
			holder.line.setVisibility(View.VISIBLE);
		else
			holder.line.setVisibility(View.GONE);
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Call after the login state changes; rebuilds the rows and tells the ListView to redraw.
	 */
	public void updateAdapter() {
		mDatas.clear();
		dealUserLoMsg();
		notifyDataSetChanged();
	}

	/**
	 * Rows are built in a fixed order. Logged in gives user name, wish list, either
	 * change-password (when the cached info is complete) or complete-info, device setup, messages
	 * and logout; logged out gives login and wish list. Both then end with settings, QR code,
	 * bookshelf, dictionaries, about and contact, so the list holds 12 or 8 rows.
	 */
	public void dealUserLoMsg() {
		// Clearing here makes repeated calls rebuild the list rather than append to it.
		mDatas.clear();
		if (DataLoader.getInstance(mContext).getToken() != null) {
			MenuData item = new MenuData();
			item.titleName = DataLoader.getInstance(mContext).getUsername();
			item.titleId = SlidItems.userName;
			mDatas.add(item);

			MenuData loginData = new MenuData();
			loginData.titleName = mContext.getResources().getString(R.string.update_pass);
			loginData.titleId = SlidItems.updatePass;

			item = new MenuData();
			item.titleId = SlidItems.wishList;
			item.titleName = mContext.getResources().getString(R.string.wish_list);
			mDatas.add(item);

			MenuData loginCompleteData = new MenuData();
			loginCompleteData.titleName = mContext.getResources().getString(R.string.complete_info);
			loginCompleteData.titleId = SlidItems.completeinfo;

			// Exactly one of the two rows built above is added: the password row when the info is
			// complete, the complete-info row otherwise.
			if (CacheHandler.getInstance().getSaveInfo(mContext).iscompleteinfo) {
				mDatas.add(loginData);
			} else {
				mDatas.add(loginCompleteData);

			}

			item = new MenuData();
			item.titleId = SlidItems.devicesetup;
			item.titleName = mContext.getResources().getString(R.string.deviceset);
			mDatas.add(item);
			item = new MenuData();
			item.titleId = SlidItems.message;
			item.titleName = mContext.getResources().getString(R.string.mymessage);
			mDatas.add(item);
			loginData = new MenuData();
			loginData.titleName = mContext.getResources().getString(R.string.loout_slid);
			loginData.titleId = SlidItems.logOut;
			mDatas.add(loginData);

		} else {
			MenuData loginData = new MenuData();
			loginData.titleId = SlidItems.login;
			loginData.titleName = mContext.getResources().getString(R.string.login_slid);
			mDatas.add(loginData);

			loginData = new MenuData();
			loginData.titleId = SlidItems.wishList;
			loginData.titleName = mContext.getResources().getString(R.string.wish_list);
			mDatas.add(loginData);

		}
		MenuData item = new MenuData();
		item.titleId = SlidItems.setting;
		item.titleName = mContext.getResources().getString(R.string.menu_set);
		mDatas.add(item);

		item = new MenuData();
		item.titleId = SlidItems.mark;
		item.titleName = mContext.getResources().getString(R.string.menu_qrcode);
		mDatas.add(item);

		item = new MenuData();
		item.titleId = SlidItems.shelf;
		item.titleName = mContext.getResources().getString(R.string.menu_bookself);
		mDatas.add(item);

		item = new MenuData();
		item.titleId = SlidItems.dictionaries;
		item.titleName = mContext.getResources().getString(R.string.menu_dictionary);
		mDatas.add(item);

		item = new MenuData();
		item.titleId = SlidItems.aboutUs;
		item.titleName = mContext.getResources().getString(R.string.menu_about);
		mDatas.add(item);

		item = new MenuData();
		item.titleId = SlidItems.contactUs;
		item.titleName = mContext.getResources().getString(R.string.menu_contact);
		mDatas.add(item);

	}

	/**
	 * One menu row: its display text and the SlidItems id that decides its click action.
	 */
	public class MenuData {
		public String titleName;
		public int titleId;
		public boolean showLine;
	}

	public final class ViewHolder {
		public TextView title;
		public TextView tv_msg;
		public TextView line;
	}

}
