/*
 * Shows the user's saved books in a pull-to-refresh list where each row can be selected, then
 * either checked out for purchase or deleted. The favourites load through DataLoader, and the
 * result comes back in taskFinished, which replaces the shared JSON book array mJSArr. After every
 * load or removal, dataList is rebuilt as one 0/1 selection flag per book, with the same indices
 * as mJSArr. The bottom button's label decides the mode: its text picks between checkout and
 * delete, and it also decides whether the total price is shown. A broadcast marks a book as bought
 * without a full reload.
 */
package com.lorrazo.cclebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LanguageUtils;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//填写我的选题单
public class WishListActivity extends NavigationActivity implements View.OnClickListener {

	PullToRefreshListView mListView;
	/**
	 * Current books, one JSON object each; replaced as a whole on load and delete, and read by the
	 * adapter, the click handlers and the receiver.
	 */
	JSONArray  mJSArr;

	BroadcastReceiver mBroadcastReceiver;  //监听UI刷新
	/**
	 * Comma-separated ids sent in the purchase check and passed on to the purchase page.
	 */
	String mBuyId;
	private LinearLayout mll_all_choice;
	private TextView mTv_all_choice,mTv_total_price,mTv_cal_or_del;

	/**
	 * True means checkout mode (edit label, checkout button); false means delete mode.
	 */
	private boolean isEdit = true;
	private boolean isAllChoice = false;//是否全选
	/**
	 * Parallel to mJSArr: index i holds 1 when book i is selected, else 0.
	 */
	private ArrayList<Integer> dataList = new ArrayList<>();  //每个item选择状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_list);
		initView();

		mListView = (PullToRefreshListView)findViewById(R.id.wish_list_listview);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Pulling re-runs the same favourites request as loadData; the list's complete()
				// is called when TaskType_Fav finishes.
				DataLoader.getInstance(WishListActivity.this).startTask(DataLoader.getParamsOfFav(null), WishListActivity.this);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});


		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//点击进入详情
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){
				if(mJSArr == null || mJSArr.length() == 0) return;
				// The click position is offset by one, so position 1 opens book 0; position 0
				// gives index -1, optJSONObject returns null and nothing opens.
				JSONObject bookObj = mJSArr.optJSONObject(position - 1);
				if(bookObj != null){
					Intent intent = new Intent();
					intent.setClass(WishListActivity.this, BookDetailActivity.class);	
					intent.putExtra("title", bookObj.optString("name").toString());
					intent.putExtra("id", bookObj.optString("id")+"");
					intent.putExtra("inWishList", true);
					startActivity(intent);
				}
			}
		});

		
		mWishAdapter = new WishListAdapter(this);
		mListView.setAdapter(mWishAdapter);

		loadData();

		IntentFilter   intentFilter = new IntentFilter();
		intentFilter.addAction("Broadcast_Update_Needbuy" );
		mBroadcastReceiver = new  BroadcastReceiver(){
			@Override
			public void onReceive( Context context, Intent intent) {
				try {
					System.out.println("update book wishlist needbuy id=" + intent.getStringExtra("id"));
					if(mJSArr != null){
						String id = intent.getStringExtra("id");
						for(int i = 0; i < mJSArr.length(); i++){
							// String.equals on the raw opt value matches only when the stored id
							// is a string with the same text.
							if(id != null && id.equals(mJSArr.optJSONObject(i).opt("id"))){
								mJSArr.optJSONObject(i).put("needbuy", 1);
								refreshWishAdapter();
							}
						}
						// An empty list is refetched, since there is nothing local to update.
						if(mJSArr.length() == 0){
							loadData();		// reload fav data
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// From API 33 the receiver must state its export flag; it is registered as not exported,
		// so only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	private void initView(){
		//填写我的选题单
		findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.btn_edit)).setText(getString(R.string.wish_list_edit));

		mll_all_choice = (LinearLayout) findViewById(R.id.ll_all_choice);
		mTv_all_choice = (TextView) findViewById(R.id.tv_all_choice);
		mTv_total_price = (TextView) findViewById(R.id.tv_total_price);
		mTv_cal_or_del = (TextView) findViewById(R.id.tv_cal_or_del);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		mll_all_choice.setOnClickListener(this);
		mTv_cal_or_del.setOnClickListener(this);
	}

	/**
	 * Starts the favourites request; the books arrive later in taskFinished under TaskType_Fav.
	 */
	public void loadData() {
		super.loadData();
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfFav(null), this);
	}

	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// Dialog 1000 is the progress dialog shown by showCustomDialog(1000) before each request.
		removeDialog(1000);

		if(result instanceof Error){
			showMsgDialog(((Error)result).getMessage());
		}else{
			switch (type) {
			case TaskType_Fav:
				mListView.complete();
				// The favourites result may be a bare array or an object holding it under "books";
				// any other type leaves mJSArr unchanged.
				if(result instanceof JSONArray){
					mJSArr = (JSONArray)result;
				}else if(result instanceof JSONObject){
					mJSArr = ((JSONObject)result).optJSONArray("books");
				}
				
				// Resets every selection to 0, sized to the new list, before the rows are redrawn.
				mWishAdapter.setData();
				
				//填写我的选题单
				refreshWishAdapter();

				break;
			case TaskType_CheckIfNeedBuy:
				removeDialog(1000);
				if(result instanceof JSONObject){
					// "0" means the selected books still need buying, so the purchase page opens
					// with the returned url plus the login token, encoded as UTF-8.
					if(((JSONObject)result).optString("needbuy").equals("0")){
						//需要购买
						Intent intent = new Intent();
						intent.setClass(this, WebViewActivity.class);	
						intent.putExtra("title", getResources().getString(R.string.buy));
						intent.putExtra("id", mBuyId);
						intent.putExtra("url", Utils.urlEncode(
								((JSONObject)result).optString("url") + "&token=" + DataLoader.getInstance(this).getToken(), 
								"utf-8"));
						startActivity(intent);
					}else if(((JSONObject)result).optString("needbuy").equals("1")){
						Toast.makeText(this, getString(R.string.this_book_had_buy), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case TaskType_FavDel:
				//填写我的选题单
				removeBookById(mDelId);
				refreshWishAdapter();
				removeDialog(1000);
				break;
			default:
				break;
			}
		}
	}

	String mDelId; //记录当前点击删除的书
	/**
	 * Takes comma-separated ids and keeps each book whose id matches none of them, ignoring case.
	 * For example, "a,b," splits to ["a","b"] because split drops trailing empty strings, so books
	 * "A" and "b" go and "c" stays. Null entries are dropped too. Select-all and all selection
	 * flags are reset afterwards.
	 */
	public void removeBookById(String _bookId){
		if(mJSArr != null && mJSArr.length() > 0){
			JSONArray tempArr = new JSONArray();
			String[] _bookIdStr = _bookId.split(",");
			for(int i = 0; i < mJSArr.length(); i++){
				JSONObject obj = mJSArr.optJSONObject(i);
				if(obj != null){
					boolean isSame = false;
					for(int j =0; j < _bookIdStr.length; j++){
						if(obj.optString("id").equalsIgnoreCase(_bookIdStr[j])){
							isSame = true;
							break;
						}
					}
					if(!isSame){
						tempArr.put(obj);
					}
				}
			}
			mJSArr = tempArr;
		}

		//填写我的选题单
		isAllChoice = false;
		mTv_all_choice.setBackgroundResource(R.drawable.ico_yuan);
		if(mWishAdapter != null){
			mWishAdapter.setData();
		}
	}

	WishListAdapter  mWishAdapter;

	protected void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled so none can finish after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
		DataLoader.getInstance(WishListActivity.this).cancelTask(TaskType.TaskType_Fav);
		DataLoader.getInstance(WishListActivity.this).cancelTask(TaskType.TaskType_CheckIfNeedBuy);
		DataLoader.getInstance(WishListActivity.this).cancelTask(TaskType.TaskType_FavDel);
	}

	class WishListAdapter extends ContentAdapter{
		Context mContext;

		public WishListAdapter(Context context) {
			this.mContext = context;
		}

		/**
		 * Rebuilds dataList as one 0 per book; when mJSArr is null the old flags stay.
		 */
		public void setData(){
			if(mJSArr != null){
				//填写我的选题单
				dataList.clear();
				for(int i = 0;i < mJSArr.length(); i++){
					dataList.add(i,0);
				}
			}
		}
		
		@Override
		public int getCount() {
			return mJSArr == null ? 0 : mJSArr.length();
		}

		@Override
		public Object getItem(int position)	{
			return position;
		}

		@Override
		public long getItemId(int position)	{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listviewcell_wish_list_lv_item, null);
			}

			// The selection icon, and the toggle that flips dataList at this position, are reset
			// on every bind, so recycled rows show their current book's state.
			JSONObject bookObj = mJSArr.optJSONObject(position);
			if(bookObj != null){
				TextView price = (TextView)convertView.findViewById(R.id.wish_book_price);
				TextView bookName = (TextView)convertView.findViewById(R.id.wish_book_name);

				//填写我的选题单     将按钮都换成全选的圆圈
				final TextView btnChoice = (TextView) convertView.findViewById(R.id.wish_btn_choice);


				TextView publisher = (TextView)convertView.findViewById(R.id.wish_book_concern);
				TextView  author = (TextView)convertView.findViewById(R.id.wish_book_author);
				TextView  mark = (TextView)convertView.findViewById(R.id.wish_book_label);

				ImageConfigs.displayImage(bookObj.optString("picurl"), ((ImageView)convertView.findViewById(R.id.wish_book_image)));
				bookName.setText(LanguageUtils.converText(bookObj.optString("name"), bookObj.optString("en_name")));
				
				// A full-width space, used as a leading indent before each detail line.
				String likeEmpty = "　";
				publisher.setText(likeEmpty + LanguageUtils.converText(bookObj.optString("publisher"), bookObj.optString("en_publisher")));
				author.setText(likeEmpty + LanguageUtils.converText(bookObj.optString("author"), bookObj.optString("en_author")));
				mark.setText(likeEmpty + LanguageUtils.converText(bookObj.optString("mark"), bookObj.optString("en_mark")));
				price.setText(likeEmpty + "HK$" +bookObj.optString("price"));

				btnChoice.setBackgroundResource(dataList.get(position) == 0 ? R.drawable.ico_yuan : R.drawable.ico_yuan_p);
				convertView.findViewById(R.id.ll_wish_choice).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dataList.get(position) == 0) {
							dataList.set(position, 1);
							btnChoice.setBackgroundResource(R.drawable.ico_yuan_p);
						} else {
							dataList.set(position, 0);
							btnChoice.setBackgroundResource(R.drawable.ico_yuan);
						}
						// Redraws the rows and, in checkout mode, recomputes the total from the
						// new flags.
						refreshWishAdapter();
					}
				});
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_edit://单击编辑或者完成
				resetEditStatus();
				break;
			case R.id.ll_all_choice:
				choiceAllByIsAllChoice();
				break;
			case R.id.tv_cal_or_del://单击结算或者删除
				calOrDelByStatus();
				break;
		}
	}

	private void calOrDelByStatus() {
		// Runs only when the flags match the book count and the list is not empty. Because every
		// flag is 0 or 1, "[0, 1]".contains("1") is true exactly when some book is selected.
		if(mJSArr != null && mJSArr.length() == dataList.size() && dataList.size() > 0){
			if (dataList.toString().contains("1")){
				// The button text decides the action: the delete label deletes, and any other
				// label checks out.
				if (TextUtils.equals(mTv_cal_or_del.getText(),getString(R.string.wish_list_del))){
					delOperate();//判断是否有选择要删除的图书
				}else{
					calOperate();//判断是否有选择要结算的图书
				}
			}else{//没有选中的可操作项
				showToast(getString(mTv_cal_or_del.getText().equals(getString(R.string.wish_list_del))
						? R.string.wish_list_del_tip : R.string.wish_list_cal_tip));
			}
		}
	}

	private void choiceAllByIsAllChoice() {
		// Every index up to mJSArr.length() is set, so dataList must already hold that many
		// entries, as setData ensures.
		if (mJSArr == null) return; // nothing to select until a load has given the list
		isAllChoice = !isAllChoice;
		for (int i=0;i<mJSArr.length();i++){
			dataList.set(i,isAllChoice ? 1 : 0);
		}
		mTv_all_choice.setBackgroundResource(isAllChoice ? R.drawable.ico_yuan_p : R.drawable.ico_yuan);
		refreshWishAdapter();
	}

	private void resetEditStatus() {
		// The mode flips even with no list loaded, but labels and colours update only when mJSArr
		// exists.
		isEdit =!isEdit;
		if (mJSArr != null){//清空选中状态
			for (int i=0;i<mJSArr.length();i++){
				dataList.set(i,0);
			}
			refreshWishAdapter();
			isAllChoice = false;
			mTv_all_choice.setBackgroundResource(R.drawable.ico_yuan);
			((TextView)findViewById(R.id.btn_edit)).setText(getString(isEdit ?R.string.wish_list_edit : R.string.wish_list_finish ));
			mTv_cal_or_del.setText(getString(isEdit ?R.string.wish_list_cal : R.string.wish_list_del ));
			mTv_cal_or_del.setBackgroundResource(isEdit ?  R.drawable.sel_bg_rect_wathet :R.drawable.sel_bg_rect_red);
		}
	}

	/**
	 * Gathers the ids of selected books whose needbuy is "0" and asks the server whether they must
	 * be bought. Without a login token it hands off to DataLoader.buyBook and sends nothing.
	 */
	private void calOperate() {
		mBuyId = "";
		for (int i=0; i<mJSArr.length();i++){
			if (mJSArr.length() == dataList.size() && dataList.get(i) == 1){
				JSONObject bookObj = mJSArr.optJSONObject(i);
				if(bookObj.optString("needbuy").equals("0")){
					//需要购买
					if(DataLoader.getInstance(this).getToken() == null){
						if (DataLoader.getInstance(this).getToken() == null) {
							DataLoader.buyBook(this);
						}
						return;
					}else{
						showCustomDialog(1000);
						// A comma is skipped only after the last index. With three books and 0 and
						// 2 selected this gives "id0,id2". With 0 and 1 selected it gives
						// "id0,id1,", which the trim below cuts down.
						if(dataList.size()-1 == i){
							mBuyId += bookObj.optString("id");
						}else{
							mBuyId += bookObj.optString("id") + ",";
						}
					}
				}
			}
		}
		//去掉mBuyId末尾多余的逗号
		if (mBuyId.startsWith(",",mBuyId.length()-1)){
			// On an empty string the offset is -1 and startsWith returns false, so nothing is cut.
			mBuyId = mBuyId.substring(0,mBuyId.length()-1);
		}
		// The request is sent even when no selected book needed buying, with an empty id list; the
		// answer is handled under TaskType_CheckIfNeedBuy.
		DataLoader.getInstance(this).startTask(DataLoader.getCheckIfNeedBuy(mBuyId), this);
	}

	//判断是否有选择要删除的图书
	private void delOperate() {
		mDelId = "";
		for (int i = 0; i < mJSArr.length(); i++){
			if (mJSArr.length() == dataList.size() && dataList.get(i) == 1){
				// Every selected id is followed by a comma, for example "id0,id3,".
				mDelId += mJSArr.optJSONObject(i).optString("id") + ",";
			}
		}
		//用户没有登录
		if (DataLoader.getInstance(this).getToken() == null){
			// Without a login, favourites live in the local cache, so they are filtered and saved
			// there, and mJSArr is replaced at once with no request.
			ArrayList<String> delIds=new ArrayList<>(Arrays.asList(mDelId.split(",")));

			JSONArray favArr = CacheHandler.getInstance().getFavJSArr(WishListActivity.this);
			JSONArray tempArr = new JSONArray();
			if (favArr != null && favArr.length() > 0){
				for(int i = 0; i < favArr.length(); i++){
					JSONObject item = favArr.optJSONObject(i);
					if(item != null){
						if(!delIds.contains(item.optString("id"))){
							tempArr.put(item);
						}
					}
				}
			}
			//将剩余收藏数据保存至本地
			CacheHandler.getInstance().saveFav(WishListActivity.this, tempArr);
			mJSArr = tempArr;
			mWishAdapter.setData();
			mWishAdapter.notifyDataSetChanged();
		}else{//用户已登陆，从网络删除收藏
			showCustomDialog(1000);
			// When logged in, the books stay listed until TaskType_FavDel finishes and
			// removeBookById drops them.
			DataLoader.getInstance(this).startTask(DataLoader.getParamsOfDeleteFav(mDelId), this);
		}
	}

	//填写我的选题单    刷新已选中的图书总价格
	public void refreshWishAdapter() {
		// The total is shown only in checkout mode. It sums optDouble("price") over selected
		// books; for example, 12.5 and 30 give 42.5 through the total_price format, and a sum of
		// zero shows "HK$" alone. The rows are redrawn in both modes.
		if (TextUtils.equals(mTv_cal_or_del.getText(),getString(R.string.wish_list_cal))){//结算状态下计算总价格
			float totalPrice = 0;
			if (mJSArr != null){
				for (int i=0;i<mJSArr.length();i++){
					if (mJSArr.length() == dataList.size() && dataList.get(i) == 1){
						JSONObject bookObj = mJSArr.optJSONObject(i);
						totalPrice += bookObj.optDouble("price");
					}
				}
			}
			mTv_total_price.setText(totalPrice  <= 0 ? "HK$" : getString(R.string.wish_list_total_price,totalPrice));
		}
		mWishAdapter.notifyDataSetChanged();
	}
}
