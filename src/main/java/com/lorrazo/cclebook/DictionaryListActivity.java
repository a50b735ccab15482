/*
 * Shows the dictionary list from the server, lets the user reorder it by dragging in edit mode,
 * and starts a purchase check for dictionaries not yet bought. Pulling to refresh requests the
 * category list; taskFinished stores its "books" array in mDictionArr and copies is_gone flags
 * over by id from the cached copy loaded in onCreate. The anonymous adapter renders that array. A
 * buy click records mId and asks whether purchase is needed; the answer either opens a web page
 * carrying the token or shows a toast. A broadcast marks a bought book so its buy button
 * disappears, and each reorder is saved back through CacheHandler.
 */
package com.lorrazo.cclebook;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.dslv.DragSortListView;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryListActivity extends ListActivity implements TaskListener{
	private BaseAdapter mListAdapter;
	private DragSortListView mListView;
	
	private JSONArray mDictionArr;
	/**
	 * Ids taken from file names in the local book folder, rebuilt by getLocalDictionary each time
	 * the dictionary list arrives.
	 */
	private List<String> mLocalDictionary;
	private boolean mIsEdit = false;
	/**
	 * Cached list read once in onCreate; only its is_gone flags are used, copied onto fresh server
	 * data.
	 */
	private JSONArray mLocalDictionaryList; 
	/**
	 * Created on the first buy click that has a token, then reused; closed when the CheckIfNeedBuy
	 * task finishes.
	 */
	private ProgressDialog mCancelDialog;
	private BroadcastReceiver mBroadcastReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dictionaries);
		
		mLocalDictionaryList = CacheHandler.getInstance().getDictionary(this);
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		// The sender must use exactly this action string for the receiver to fire.
		filter.addAction("Broadcast_Update_Needbuy");
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					System.out.println("update book detail needbuy id="+intent.getStringExtra("id"));
					// Every entry whose id matches ignoring case gets needbuy 1; the integer reads
					// back through optString as "1", so the redraw hides its buy button.
					if(null!=mDictionArr&&mDictionArr.length()>0) {
						for (int i = 0; i < mDictionArr.length(); i++) {
							JSONObject obj = mDictionArr.optJSONObject(i);
							if(obj != null){
								if(obj.optString("id").equalsIgnoreCase(intent.getStringExtra("id"))) {
									obj.put("needbuy", 1);
								}
							}
						}
					}
					if(mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				};
			}
		};
		// Paired with unregisterReceiver in onDestroy; the two must stay matched.
		registerReceiver(mBroadcastReceiver, filter);
		initView();
	}
	
	protected void initView() {
		TextView tv_title = (TextView)findViewById(R.id.textView_title);
		tv_title.setText(getString(R.string.dictionaries_title));
		//show edit button
		TextView btn_edit = (TextView) findViewById(R.id.btn_edit);
		btn_edit.setVisibility(View.VISIBLE);
		btn_edit.setText(getString(R.string.dictionaries_edit));
		
		mListAdapter= new BaseAdapter() {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = View.inflate(DictionaryListActivity.this, R.layout.listviewcell_dictionaries, null);
					
				}
				// Position indexes mDictionArr directly, the same array getCount measures, so
				// indices line up.
				final JSONObject obj = mDictionArr.optJSONObject(position);
				if(obj != null){
					((TextView)convertView.findViewById(R.id.text)).setText(obj.optString("name"));
					// Drag handles appear only in edit mode, the only time reordering is meant to
					// happen.
					convertView.findViewById(R.id.drag_handle).setVisibility(mIsEdit?View.VISIBLE:View.GONE);
					final String needbuy = obj.optString("needbuy");
					View eyeBtn = convertView.findViewById(R.id.btn_eye);
					eyeBtn.setVisibility(View.GONE);
					
					View buyBtn = convertView.findViewById(R.id.btn_buy);
					if(mIsEdit){
						// Edit mode hides every buy button; otherwise one shows only when needbuy
						// is "0", so "1" or a missing value hides it.
						buyBtn.setVisibility(View.GONE);
					}else{
						buyBtn.setVisibility(needbuy.equalsIgnoreCase("0")?View.VISIBLE:View.GONE);
					}
					buyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Kept in a field because the asynchronous answer handled in
							// taskFinished needs it to build the buy page intent.
							mId= obj.optString("id");
							
							System.out.println(needbuy+"==="+mId);
							if(needbuy.equalsIgnoreCase("0")) {
								// 请求needbuy接口
								if (DataLoader.getInstance(DictionaryListActivity.this).getToken() == null) {
									// Without a token no check is sent; this case is handed to
									// DataLoader.buyBook instead.
									DataLoader.buyBook(DictionaryListActivity.this);
								} else {
									if (mCancelDialog == null) {
										mCancelDialog = new ProgressDialog(DictionaryListActivity.this);
										// Not cancelable, so the user waits until taskFinished
										// closes it on success or error.
										mCancelDialog.setCancelable(false);
									}
									mCancelDialog.show();
									DataLoader.getInstance(DictionaryListActivity.this).startTask(DataLoader.getCheckIfNeedBuy(mId), DictionaryListActivity.this);
								}
							}
						}
					});
					
					View deleteBtn = convertView.findViewById(R.id.btn_delete);
					deleteBtn.setVisibility(View.GONE);
				}
				
					return convertView;
			}
			
			public boolean hasDictionary(String id){
				boolean result = false;
				if(mLocalDictionary!=null&&mLocalDictionary.size()>0){
					for(String localid:mLocalDictionary){
						if(localid.equalsIgnoreCase(id)){
							result = true;
							break;
						}
					}
				}
				return result;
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
				return mDictionArr==null?0:mDictionArr.length();
			}
			
			class DeleteTask extends AsyncTask<String, Object, Object>{
				
				ProgressDialog progress ;
				
				public DeleteTask(ProgressDialog p) {
					progress = p;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onProgressUpdate(Object... values) {
					super.onProgressUpdate(values);
				}

				@Override
				protected Object doInBackground(String... params) {
					CacheHandler.getInstance().deleteDir(params[0]);
					File file = new File(params[1]);
					if(file.exists())
						file.delete();
					file = new File(params[2]);
					if(file.exists())
						file.delete();
					 return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					mLocalDictionary = getLocalDictionary();
					notifyDataSetChanged();
					progress.cancel();
				}
			}
			
		};
		
		mListView = getListView();
		setListAdapter(mListAdapter);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DataLoader.getInstance(DictionaryListActivity.this).startTask(DataLoader.getParamsOfDict(), DictionaryListActivity.this);
			}
		});
		mListView.setDropListener(onDrop);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Called after the refresh listener is attached, so the first refresh has a listener to
		// reach.
		mListView.startRefresh();
	}
	
	public void onBtnLeftClick(View v){
		finish();
	}
	
	public void onEditClick(View v){
		// Flipping the flag and redrawing shows the drag handles and hides the buy buttons, or the
		// reverse.
		mIsEdit = !mIsEdit;
		((TextView)findViewById(R.id.btn_edit)).setText(getString(mIsEdit?R.string.dictionaries_finish:R.string.dictionaries_edit));
		mListAdapter.notifyDataSetChanged();
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			System.out.println("==="+from+">"+to);
			if (from != to) {
				JSONObject fromObj = null;
				JSONObject toObj = null;
				try {
					// Copies through a toString round trip, so the entries put back are new
					// objects.
					fromObj = new JSONObject(mDictionArr.optJSONObject(from).toString());
					toObj = new JSONObject(mDictionArr.optJSONObject(to).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// For neighbours a swap equals a move by one, e.g. from 2 to 3 exchanges those two
				// entries.
				if (Math.abs(from - to) == 1) {
					try {
						mDictionArr.put(from, toObj);
						mDictionArr.put(to, fromObj);
						mListAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CacheHandler.getInstance().saveDictionary(DictionaryListActivity.this, mDictionArr);
				} else {
					// Otherwise the array is rebuilt as top (before both indices), middle (between
					// them) and end (after both), with the two endpoint items placed so the
					// dragged one lands at to and the rest shift by one.
					JSONArray topArr = new JSONArray();
					JSONArray ceArr = new JSONArray();
					JSONArray endArr = new JSONArray();
					for (int i = 0; i < mDictionArr.length(); i++) {
						if(from > to) {
							if(i < to){
								topArr.put(mDictionArr.optJSONObject(i));
							} else if(i > to && i < from) {
								ceArr.put(mDictionArr.optJSONObject(i));
							}else if(i > from) {
								endArr.put(mDictionArr.optJSONObject(i));
							}
						}else {
							if(i < from){
								topArr.put(mDictionArr.optJSONObject(i));
							} else if(i > from && i < to) {
								ceArr.put(mDictionArr.optJSONObject(i));
							}else if(i > to) {
								endArr.put(mDictionArr.optJSONObject(i));
							}
						}
					}

					// Trace from 4 to 1 in six items: top [0], middle [2,3], end [5] give
					// 0,4,1,2,3,5.
					if(from > to) {
						topArr.put(fromObj);
						topArr.put(toObj);
						if(ceArr.length()!=0)
							topArr = Utils.joinJSONArray(topArr, ceArr);
					}else {
						// Trace from 1 to 4 in six items: top [0] plus middle [2,3], then 4 and 1,
						// then end [5] give 0,2,3,4,1,5; with from 0 the top is empty and the
						// middle starts the list.
						if(topArr.length()!=0){
							topArr = Utils.joinJSONArray(topArr, ceArr);
						}else{
							topArr = ceArr;
						}
						topArr.put(toObj);
						topArr.put(fromObj);
					}
					if(endArr.length()!=0)
						mDictionArr = Utils.joinJSONArray(topArr, endArr);
					else
						mDictionArr = topArr;
					// Persists the new order; a later refresh still replaces mDictionArr with the
					// server's "books" array.
					CacheHandler.getInstance().saveDictionary(DictionaryListActivity.this, mDictionArr);
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	@Override
	public DragSortListView getListView() {
		// The layout's list view must be a DragSortListView or this cast throws.
		return (DragSortListView) super.getListView();
	}

	@Override
	public void taskStarted(TaskType type) {
		
	}
	
	@Override
	public void taskProgress(TaskType type, int progress, int total) {
		
	}
	
	@Override
	public void taskShowCache(TaskType type, Object result) {
		
	}
	
	private List<String> getLocalDictionary(){
		List<String> list = new ArrayList<String>();
		String path = CacheHandler.getInstance().getBookDir(this, null).getPath();
		File file = new File(path);
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// list; names are cut at the first dot, so "1234.epub" gives "1234".
		File[] files = file.listFiles();
		if(files!= null && files.length>0)
			for(File f : files){
				if(f.isFile()){
					list.add(f.getName().substring(0, f.getName().indexOf(".")));
				}
			}
		return list;
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		// Ends the refresh state for every finished task, the buy check included.
		mListView.onRefreshComplete();
		if(result != null){
			if(result instanceof Error){
				// A failed buy check closes its progress dialog too.
				if(type == TaskType.TaskType_CheckIfNeedBuy)
					mCancelDialog.cancel();
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				AlertDialog alert = alertBuilder.create();
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alert.setMessage(((Error)result).getMessage());
				alert.show();
			}
			else{
				JSONObject obj = null;
				if(result instanceof JSONObject){
					obj = (JSONObject)result;
				}

				switch (type) {
				case TaskType_Category_Dict:
					if(obj != null){
						mLocalDictionary = getLocalDictionary();
						// The local id list is refreshed alongside the server data so both reflect
						// the same moment.
						mDictionArr = obj.optJSONArray("books");
						// Flags are matched by id, so they stay with their books whatever the order.
						for(int i=0; i<mLocalDictionaryList.length();i++){  
                              // A JSONException from one cached entry is logged, and the loop goes
                              // on with the next one.
                              try {
                            	  //  将本地缓存中的 is_gone 标志复制到服务器返回的 books
                            	 JSONObject cashobj = mLocalDictionaryList.getJSONObject(i); 
                            	 // Cached entries without is_gone are skipped; each one that has
                            	 // it is compared against every server book.
                            	 if(cashobj.has("is_gone")){
                            		 for(int j=0; j<mDictionArr.length(); j++)
                            			 if(mDictionArr.getJSONObject(j).optString("id").equals(cashobj.optString("id")))
                            				 mDictionArr.getJSONObject(j).put("is_gone", cashobj.getBoolean("is_gone")); 
                            	 }
                              	} catch (JSONException e) {
                            	 	e.printStackTrace();
                             }
						}
						
						mListAdapter.notifyDataSetChanged();
					}
					break;
				case TaskType_CheckIfNeedBuy:
					// The progress dialog closes before the answer is read, whatever the answer
					// is.
					mCancelDialog.cancel();
					if(obj != null){
						// needbuy = 0  需要购买
						// needbuy = 1  不需要购买
						
						if(obj.optString("needbuy").equals("0"))
						{
							
							Intent intent = new Intent();
							intent.setClass(this, WebViewActivity.class);
							intent.putExtra("title", getResources().getString(R.string.buy));
							intent.putExtra("id", mId);
							// The token is appended to the returned url, and the whole string is
							// passed through Utils.urlEncode with "utf-8".
							String urlString=Utils.urlEncode(((JSONObject)result).optString("url")+"&token="+DataLoader.getInstance(this).getToken(),"utf-8");
							intent.putExtra("url", urlString);
									
							startActivity(intent);
						}
						else if(obj.optString("needbuy").equals("1")){
							Toast.makeText(this, getString(R.string.this_book_had_buy), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {
		
	}
	/**
	 * Id of the book whose purchase check is running, set by the buy click.
	 */
	private String mId;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// Only the dictionary request is cancelled here; a running buy check is not.
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_Category_Dict);
	}
}
