/*
 * Runs a book search screen. On start it shows past search terms, read from the local cache when
 * there is no token or requested from the server otherwise, and searches at once if launched with
 * a "searchName" extra. Every search goes through loadData, which sends the trimmed text, order
 * type, sort and keyword id through DataLoader. Results arrive in taskFinished, which switches on
 * TaskType to fill the list, update the saved history, mark favourites or open a purchase page.
 * The fields mJsonArr, mAddFavId and mBuyId carry state from a tap on a row to the response that
 * follows it.
 */
package com.lorrazo.cclebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.reader.data.SearchOrderType;
import com.lorrazo.cclebook.utils.LanguageUtils;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements OnClickListener{

	ListView mListView;
	EditText mSearchEditText;
	Context mContext;
	boolean isHistory = true;
	JSONArray mJsonArr;
	SearchAdapter mSearchAdapter;
	PopupWindow mPopWindow;
	JSONArray mKeyWordJsArr ;
	ArrayList<String> mHistoryList;
	BroadcastReceiver mBroadcastReceiver;
	String mAddFavId,mBuyId;
	/**
	 * orderType, sort and keywordid are the three ordering inputs sent with each search; sort is
	 * -1 for no direction and alternates between 1 and 2 for price or sale ordering.
	 */
	SearchOrderType orderType = SearchOrderType.Null;int sort = -1;String keywordid = "";
	/**
	 * Records whether price was the last ordering picked, so that switching between price and sale
	 * restarts the direction at 1.
	 */
	boolean isChoiceprice = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mContext = this;
		mSearchEditText = (EditText)findViewById(R.id.edit_search);
		mListView = (ListView)findViewById(R.id.listView);
		// The ordering bar stays hidden until the first search; loadData makes it visible.
		findViewById(R.id.ll_colation).setVisibility(View.GONE);
		// A term passed in the intent is searched at once, and no history is loaded here; the
		// TaskType_Search branch later reads the cached history so it can add this term to it.
		if (getIntent() != null && getIntent().getStringExtra("searchName") != null) {
			mSearchEditText.setText(getIntent().getStringExtra("searchName"));
			loadData();
		}else if(DataLoader.getInstance(this).getToken() == null){	
			// Cached history is saved oldest first (new terms are appended), so it is reversed to
			// show the newest term at the top.
			mHistoryList = CacheHandler.getInstance().getSearchRecord(mContext) == null ? new ArrayList<String>() :CacheHandler.getInstance().getSearchRecord(mContext);
			Collections.reverse(mHistoryList);
			mListView.setAdapter(new HistoryAdapter(mHistoryList));
		}else{
			// With a token, history comes from the server and is shown by the
			// TaskType_Search_History branch of taskFinished.
			DataLoader.getInstance(this).startTask(DataLoader.getParamsOfSearchHoistory(), this);
		}
		mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the keyboard's search action or on the release of Enter. Returning true
				// consumes the event in every case, so the field never handles it itself.
				if(actionId==EditorInfo.IME_ACTION_SEARCH ||(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
						&& event.getAction() == KeyEvent.ACTION_UP)){
					if (mSearchEditText.getText().toString().trim().length() > 0) {
						loadData();
					}else{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input), Toast.LENGTH_SHORT).show();
					}
				}

				return true;
			}
		});
		mSearchEditText.requestFocus();	
		IntentFilter filter = new IntentFilter();
		filter.addAction("Broadcast_Update_Needbuy");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// On a "Broadcast_Update_Needbuy" broadcast, every loaded row whose id matches
					// gets needbuy set to 1, and the adapter redraws it with the owned-book
					// buttons (open or download).
					System.out.println("update book search needbuy id=" + intent.getStringExtra("id"));
					if(mJsonArr != null){
						String id = intent.getStringExtra("id");
						for(int i=0;i<mJsonArr.length();i++){
							if(mJsonArr.optJSONObject(i) != null && mJsonArr.optJSONObject(i).optString("id").equals(id)){
								mJsonArr.optJSONObject(i).put("needbuy", 1);
								mSearchAdapter.notifyDataSetChanged();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		};
		registerReceiver(mBroadcastReceiver, filter);
		// The keyword list is fetched once at start so the keyword popup has entries; until it
		// arrives the popup list is empty.
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfKeywordList(), this);
	}

	/**
	 * Uses the same empty-text check as the keyboard search action before starting a search.
	 */
	public void searchOnClick(View view){
		if (mSearchEditText.getText().toString().trim().length() > 0) {
			loadData();
		}else{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_price:
			if(TextUtils.isEmpty(mSearchEditText.getText().toString().trim())) {
				showToast(getString(R.string.please_input));
				break;
			}
			orderType =SearchOrderType.Price;
			keywordid = "";
			// Repeated taps alternate the direction: -1 becomes 1, 1 becomes 2, and 2 becomes 1.
			sort = (sort == -1 || sort == 2) ? 1 : 2;
			if(!isChoiceprice)sort = 1;
			isChoiceprice = true;
			loadData();
			findViewById(R.id.view_sale).setBackgroundResource(R.drawable.bitmap_down_jiantou);;
			// The up arrow marks sort 1. The sale arrow is reset so only one column shows a
			// direction.
			findViewById(R.id.view_price).setBackgroundResource(sort == 1 ? R.drawable.bitmap_down_jiantou_up : R.drawable.bitmap_down_jiantou);
			changeTextColor("#A59A61", "#ffffff");
			break;
		case R.id.ll_sale:
			if(TextUtils.isEmpty(mSearchEditText.getText().toString().trim())) {
				showToast(getString(R.string.please_input));
				break;
			}
			orderType =SearchOrderType.Sale;
			keywordid = "";
			sort = (sort == -1 || sort == 2) ? 1 : 2;
			// Mirror of the price case: switching from price forces sort back to 1.
			if(isChoiceprice)sort = 1;
			isChoiceprice = false;
			loadData();
			findViewById(R.id.view_price).setBackgroundResource(R.drawable.bitmap_down_jiantou);
			findViewById(R.id.view_sale).setBackgroundResource(sort == 1 ? R.drawable.bitmap_down_jiantou_up : R.drawable.bitmap_down_jiantou);
			changeTextColor("#ffffff", "#A59A61");
			break;
		case R.id.ll_keyword:
			showPopWindow(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		findViewById(R.id.ll_colation).setVisibility(View.VISIBLE);
		try {
			Utils.removeSoftKeyboard(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showCustomDialog(1000);
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfSearch(mSearchEditText.getText().toString().trim(), orderType, sort, keywordid), this);
	}


	@Override
	public void taskFinished(TaskType type, Object obj) {
		super.taskFinished(type, obj);
		removeDialog(1000);
		if(obj instanceof Error){
			showMsgDialog(((Error)obj).getMessage());
		}else{
			JSONObject js = null;
			if(obj instanceof JSONObject){
				js = (JSONObject)obj;
			}
			switch (type) {
			case TaskType_Search_History:{
				if(js != null){
					// The server history may come under "history" or under "books"; either array
					// is stored in mJsonArr, which also backs SearchAdapter.
					if(js.has("history")){
						mJsonArr = js.optJSONArray("history");
					}else{
						mJsonArr = js.optJSONArray("books");
					}

				}

				// Server terms are appended to any list already present, each read with optString.
				if(mHistoryList == null){	mHistoryList = new ArrayList<String>();}
				if (mJsonArr != null && mJsonArr.length() > 0) {
					for (int i = 0; i < mJsonArr.length(); i++) {
						mHistoryList.add(mJsonArr.optString(i));
					}
				}

				mListView.setAdapter(new HistoryAdapter(mHistoryList));
			}
			break;
			case TaskType_Search:{
				if(obj instanceof JSONArray){
					mJsonArr = (JSONArray)obj;
				}else{
					mJsonArr = ((JSONObject)obj).optJSONArray("books");
				}
				// Each result set gets a new adapter, and the reference is kept so the favourite
				// and broadcast handlers can refresh it.
				mListView.setAdapter(mSearchAdapter = new SearchAdapter());
				findViewById(R.id.search_history_header).setVisibility(View.GONE);
				if(mHistoryList == null){
					// Opened with a term, no history was loaded: the saved one is added to, not replaced.
					mHistoryList = CacheHandler.getInstance().getSearchRecord(mContext) == null ? new ArrayList<String>() :CacheHandler.getInstance().getSearchRecord(mContext);
					Collections.reverse(mHistoryList);
				}
				// mHistoryList is held newest first for display. It is reversed to storage order,
				// any copy of the current term is removed, the term is appended and saved, then
				// the list is reversed back. Example: shown [c,b,a], search "b": [a,b,c], then
				// [a,c], then [a,c,b] saved, then [b,c,a].
				Collections.reverse(mHistoryList);
				for (int i = 0; i < mHistoryList.size(); i++) {
					if (mHistoryList.get(i).equals(mSearchEditText.getText().toString())) {
						mHistoryList.remove(i);
					}
				}
				mHistoryList.add(mSearchEditText.getText().toString());
				CacheHandler.getInstance().saveSearchRecord(mContext, mHistoryList);
				Collections.reverse(mHistoryList);
			}
			break;
			case TaskType_Fav:{
				Toast.makeText(this, getResources().getString(R.string.add_to_fav), Toast.LENGTH_SHORT).show();
				// The toast is shown whenever the favourite call succeeds. The matching row is
				// marked isfav "1" so SearchAdapter draws it with the in-wishlist background.
				if(mAddFavId != null && mJsonArr != null && mJsonArr.length() > 0){
					for (int i = 0; i < mJsonArr.length(); i++) {
						JSONObject item = mJsonArr.optJSONObject(i);
						if(item != null && item.optString("id").equals(mAddFavId)){
							try {
								item.put("isfav", "1");
								mJsonArr.put(i, item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					mSearchAdapter.notifyDataSetChanged();
				}
				break;
			}
			case TaskType_CheckIfNeedBuy:{
				// The buy button sets mBuyId before this request. needbuy "0" opens
				// WebViewActivity with the returned url plus the token, URL-encoded as UTF-8. "1"
				// only shows a toast, and any other value does nothing.
				if(((JSONObject)obj).optString("needbuy").equals("0")){
					Intent intent = new Intent();
					intent.setClass(this, WebViewActivity.class);
					intent.putExtra("title", getResources().getString(R.string.buy));  
					intent.putExtra("id", mBuyId);  

					intent.putExtra("url", Utils.urlEncode(((JSONObject)obj).optString("url")+"&token="+DataLoader.getInstance(this).getToken(), "utf-8"));  
					startActivity(intent);  
				}else if(((JSONObject)obj).optString("needbuy").equals("1")){
					Toast.makeText(this, getString(R.string.this_book_had_buy), 0).show();
				}
			}
			break;
			case TaskType_KeywordList:{
				// The result array replaces the popup's source. A response without "result" leaves
				// mKeyWordJsArr null, which the popup treats as zero rows.
				if (js != null && obj instanceof JSONObject) {
					mKeyWordJsArr = ((JSONObject)obj).optJSONArray("result");
				}
			}
			break;
			default:
				break;
			}
		}

	}


	/**
	 * Builds a full-screen popup under the anchor view. Picking a row switches to keyword ordering
	 * with no direction and that keyword's id, searches, and closes the popup. A tap on the
	 * popup's background only closes it.
	 */
	private void showPopWindow(View v){
		BaseAdapter popAdapter = new ContentAdapter(){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(SearchActivity.this, R.layout.listcell_history_floor, null);
				}

				JSONObject jsObj = mKeyWordJsArr.optJSONObject(position);
				TextView textView = (TextView)convertView.findViewById(R.id.textView);
				textView.setText(LanguageUtils.converText(jsObj.optString("name"), jsObj.optString("en_name")));
				return convertView;

			}

			@Override
			public int getCount() {
				return mKeyWordJsArr == null ? 0 : mKeyWordJsArr.length();
			}

		};

		LinearLayout view = (LinearLayout)ViewGroup.inflate(this, R.layout.history_pop_layout, null);
		ListView popListView = (ListView)view.findViewById(R.id.listView);
		popListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				orderType = SearchOrderType.KeyWord;sort = -1;keywordid = mKeyWordJsArr.optJSONObject(position).optString("id");
				loadData();
				mPopWindow.dismiss();
			}
		});
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
			}
		});
		popListView.setAdapter(popAdapter);
		mPopWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPopWindow.setFocusable(true);
		// 设置允许在外点击消失
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0));

		// The popup is focusable and also dismisses on touches outside it.
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
		mPopWindow.showAsDropDown(v);

	}

	/**
	 * The first color is for the price label and the second for the sale label, so the chosen
	 * ordering gets the first color passed.
	 */
	private void changeTextColor(String color1, String color2){
		((TextView)findViewById(R.id.tv_price)).setTextColor(Color.parseColor(color1));
		((TextView)findViewById(R.id.tv_sale)).setTextColor(Color.parseColor(color2));
	}

	public void onBtnLeftClick(View view) {
		finish();
	}

	/**
	 * Reads mJsonArr directly rather than a copy, so replacing or editing that array and then
	 * calling notifyDataSetChanged is how the rows change.
	 */
	class SearchAdapter extends BaseAdapter{

		List<TextView> mSearch = new ArrayList<TextView>();
		public SearchAdapter(){
		}
		@Override
		public int getCount() {
			return mJsonArr == null ? 0 : mJsonArr.length();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(mContext, R.layout.listviewcell_search_listview_item,
						null);
				holder.iv = (ImageView) convertView.findViewById(R.id.search_book_image); 
				holder.bookName = (TextView)convertView.findViewById(R.id.book_name_title);
				holder.publisher = (TextView)convertView.findViewById(R.id.search_book_concern);
				holder.author = (TextView)convertView.findViewById(R.id.search_book_author);
				holder.mark = (TextView)convertView.findViewById(R.id.search_book_label);
				holder.price = (TextView)convertView.findViewById(R.id.search_book_price);
				holder.btnBuy = (TextView)convertView.findViewById(R.id.search_btn1);
				holder.btnTryRead = (TextView)convertView.findViewById(R.id.search_btn2);
				holder.btnWish = (TextView)convertView.findViewById(R.id.search_btn3);
				convertView.setTag(holder); 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Even and odd positions get slightly different grey backgrounds so that rows
			// alternate.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.rgb(46, 46, 46));
			} else {
				convertView.setBackgroundColor(Color.rgb(51, 51, 51));
			}

			// A full-width space is put before each detail field as indentation.
			String space = "　";

			JSONObject object,itemJs;
			// A missing or non-object entry is drawn from an empty JSONObject, so every optString
			// read below returns an empty string instead of failing.
			itemJs =  mJsonArr.optJSONObject(position) == null ? new JSONObject(): mJsonArr.optJSONObject(position);

			ImageConfigs.displayImage(itemJs.optString("picurl"), holder.iv);
			holder.bookName.setText(LanguageUtils.converText(itemJs.optString("name"), itemJs.optString("en_name")));
			holder.publisher.setText(space + itemJs.optString("publisher"));
			holder.author.setText(space + itemJs.optString("author"));
			holder.mark.setText(space + itemJs.optString("mark"));
			// The price defaults to 0 here and is overwritten in the branches below; the free
			// branch blanks it.
			holder.price.setText(space + getString(R.string.hk$) + "0");

			// All three buttons are made visible again first, because views are recycled and each
			// branch below hides a different set.
			holder.btnWish.setVisibility(View.VISIBLE);
			holder.btnTryRead.setVisibility(View.VISIBLE);
			holder.btnBuy.setVisibility(View.VISIBLE);
			//needbuy  0：购买，1：订阅，2：免费
			if(itemJs.optString("needbuy").equals("1")){
				if(CacheHandler.checkBookExistCach(SearchActivity.this, itemJs.optString("id"))){
					holder.btnWish.setText(mContext.getResources().getString(R.string.open));
				}else{
					holder.btnWish.setText(mContext.getResources().getString(R.string.download));
				}
				holder.btnTryRead.setVisibility(View.INVISIBLE);
				holder.btnBuy.setVisibility(View.INVISIBLE);						
				holder.price.setText(space + getString(R.string.hk$) +itemJs.optString("price"));
			}else if(itemJs.optString("needbuy").equals("2")){
				if(CacheHandler.checkBookExistCach(SearchActivity.this, itemJs.optString("id"))){
					holder.btnBuy.setText(mContext.getResources().getString(R.string.open));
				}else{
					holder.btnBuy.setText(mContext.getResources().getString(R.string.free_download));
				}
				holder.btnTryRead.setVisibility(View.GONE);	
				holder.btnWish.setVisibility(View.GONE);	
				holder.price.setText("");	
			}else{
				holder.price.setText(space + getString(R.string.hk$) + itemJs.optString("price"));
				if(itemJs.optString("hassample").equals("0")){
					holder.btnTryRead.setVisibility(View.GONE);	
				}else{
					holder.btnTryRead.setVisibility(View.VISIBLE);
				}
				holder.btnBuy.setText(mContext.getResources().getString(R.string.buy_btn2));
				holder.btnWish.setText(mContext.getResources().getString(R.string.wish_list));
				if(itemJs.optString("isfav").equals("1") || CacheHandler.getInstance().isFavExit(itemJs)){
					holder.btnWish.setBackgroundResource(R.drawable.bd_btn_inwish_selector);
				}else{
					holder.btnWish.setBackgroundResource(R.drawable.bd_btn_selector);
				}

			}		

			// object captures this position's item. The listeners are rebuilt on every getView
			// call, so a recycled row always acts on the item it now shows.
			object = itemJs;				
			holder.btnBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("needbuy="+object.optString("needbuy"));
					// Owned or free books open through tryRead. A book for sale goes to buyBook
					// when there is no token; otherwise a need-buy check is sent, handled by the
					// TaskType_CheckIfNeedBuy branch.
					if(object.optString("needbuy").equals("2")|| object.optString("needbuy").equals("1")){						
						DataLoader.tryRead(SearchActivity.this, object, object.optString("id"), true);
					}
					if(object.optString("needbuy").equals("0")){		
						if(DataLoader.getInstance(SearchActivity.this).getToken() ==  null){
							if(DataLoader.getInstance(SearchActivity.this).getToken() == null){
								DataLoader.buyBook(SearchActivity.this);
							}
						}else{
							showCustomDialog(1000);
							mBuyId = object.optString("id");
							DataLoader.getInstance(SearchActivity.this).startTask(DataLoader.getCheckIfNeedBuy(object.optString("id")), SearchActivity.this);
						}				
					}
				}
			}); 
			holder.btnTryRead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sample check is repeated here because a row's hassample value may change
					// after the button was drawn.
					if(object.optString("hassample").equals("0")){
						Toast.makeText(mContext, getString(R.string.not_exist_tryread), 0).show();
						return;
					}
					DataLoader.tryRead(SearchActivity.this, object, object.optString("id"), true);
				}
			});
			holder.btnWish.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For owned books this button is the open or download button, so it reads the
					// book instead of adding it to favourites.
					if(object.optString("needbuy").equals("1")){
						DataLoader.tryRead(SearchActivity.this, object, object.optString("id"), true);
						return;
					}
					if (object.optString("isfav").equals("1") || CacheHandler.getInstance().isFavExit(object)) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.exist_wishlist), Toast.LENGTH_SHORT).show();
					}else {
						// mAddFavId lets the TaskType_Fav response find and mark this row once the
						// server confirms.
						mAddFavId = object.optString("id");
						DataLoader.getInstance(SearchActivity.this).startTask(DataLoader.getParamsOfFav(object), SearchActivity.this);
						notifyDataSetChanged();
					}
				}

			});


			// A tap on the row opens BookDetailActivity with the book's name and id.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, BookDetailActivity.class);
					intent.putExtra("title", object.optString("name").toString()); 
					intent.putExtra("id", object.optString("id")); 
					intent.putExtra("inWishList", true);  
					startActivity(intent);  
				}

			});


			convertView.setTag(holder); 

			return convertView;
		}

		private class ViewHolder {
			public ImageView iv;
			public TextView bookName,publisher,author,mark,price,btnWish,btnBuy,btnTryRead;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate and cancels pending requests whose
		// responses would reach this finished activity.
		unregisterReceiver(mBroadcastReceiver);
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_CheckIfNeedBuy);
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_Fav);
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_Search);
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_Search_History);

	}

	/**
	 * Lists search terms; a null list is shown as empty.
	 */
	class HistoryAdapter extends BaseAdapter{
		List<String> list;
		public HistoryAdapter(List<String> list){
			this.list = list==null?new ArrayList<String>():list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(mContext, R.layout.listviewcell_search_history,
						null);
				holder.bookName = (TextView)convertView.findViewById(R.id.search_hostory_textView1);
				convertView.setTag(holder); 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.bookName.setText(list.get(position));
			// A tap on a term puts it in the search box and searches it, which also moves it to
			// the top of the saved history.
			holder.bookName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mSearchEditText.setText(list.get(position));
					loadData();
				}
			});
			convertView.setTag(holder); 

			return convertView;
		}

		public class ViewHolder {
			public TextView bookName;
		}

	}

}
