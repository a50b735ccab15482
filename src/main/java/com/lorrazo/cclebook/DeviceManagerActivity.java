/*
 * Lists the devices returned for the account and lets the user remove any of them except the one
 * running the app. The first load and every pull-to-refresh send the same device request through
 * DataLoader, with this activity as listener. taskFinished stores the returned "result" array in
 * mJSArr, which the inner adapter reads directly. A delete click remembers the row's id in mDelId
 * and shows dialog 1000; when the delete task finishes, that id is dropped from mJSArr locally
 * instead of reloading the list.
 */
package com.lorrazo.cclebook;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManagerActivity extends NavigationActivity {
	private PullToRefreshListView mListView;
	private JSONArray mJSArr;
	
	private DeviceManagerAdapter managerAdapter;
	/**
	 * Rows whose "deviceid" equals this hardware id hide their delete button.
	 */
	private String mCurrentDeviceId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);
		// Set before initView so that rows compare against the real id rather than the empty
		// default.
		mCurrentDeviceId = Utils.getHardwareID(getApplicationContext());
		initView();
	}

	private void initView() {
		setTitle(getString(R.string.deviceset));
		mListView = (PullToRefreshListView) findViewById(R.id.lv_device_manager);
		mListView.setCacheColorHint(0);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				DataLoader.getInstance(DeviceManagerActivity.this).startTask(DataLoader.getParamsOfDev(), DeviceManagerActivity.this);
			}
		});
		managerAdapter = new DeviceManagerAdapter(this);
		mListView.setAdapter(managerAdapter);
		loadData();
	}
	
	@Override
	public void loadData() {
		super.loadData();
		
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfDev(), this);
	}
	
	/**
	 * Id of the device whose delete request is in flight, set by a row's delete click and read
	 * when TaskType_DevDel finishes; a second delete started before the first returns overwrites
	 * it.
	 */
	private String mDelId = "";
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// Any failure closes progress dialog 1000 and shows the error text, whichever task
		// produced it.
		if(result instanceof Error) {
			removeDialog(1000);
			showMsgDialog(((Error)result).getMessage());
		}else {
			switch (type) {
			case TaskType_Dev:
				removeDialog(1000);
				mListView.complete();
				if(result instanceof JSONObject) {
					// A result that is not a JSONObject keeps the previous list; a missing
					// "result" key makes mJSArr null, and getCount then reports zero rows.
					mJSArr = ((JSONObject)result).optJSONArray("result");
				}
				managerAdapter.notifyDataSetChanged();
				break;

			case TaskType_DevDel:
				// Filters the local copy rather than refetching, e.g. entries with ids "a" and "b"
				// and mDelId "B" leave only "a", since the match ignores case.
				removeDevById(mDelId);
				managerAdapter.notifyDataSetChanged();
				removeDialog(1000);
				break;
			}
		}
	}
	
	private void removeDevById(String devId) {
		// A null or empty array is left as is; entries that are not JSON objects are dropped while
		// rebuilding.
		if(null!=mJSArr&&mJSArr.length()>0) {
			JSONArray tempArr = new JSONArray();
			for (int i = 0; i < mJSArr.length(); i++) {
				JSONObject obj = mJSArr.optJSONObject(i);
				if(obj != null){
					if(!obj.optString("id").equalsIgnoreCase(devId))
						tempArr.put(obj);
				}
			}
			mJSArr = tempArr;
		}
	}
	
	/**
	 * Backed by the outer mJSArr, so row count and content follow whatever array taskFinished last
	 * stored.
	 */
	class DeviceManagerAdapter extends ContentAdapter {
		Context mContext;
		
		public DeviceManagerAdapter(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return mJSArr == null?0:mJSArr.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row's JSON object.
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.listviewcell_devmanager_lv_item, null);
			}
			JSONObject devObj = null;
 			devObj = mJSArr.optJSONObject(position);
			if(devObj!=null) {
				String devName = devObj.optString("devicename");
				final String deviceid = devObj.optString("deviceid");
				// Only one branch runs, so a name containing both "iphone" and "ipad" gets only
				// its iPhone capitalised; every occurrence of the matched word is replaced.
				if(devName.contains("iphone")){
					devName=devName.replace("iphone", "iPhone");
				}
				else if(devName.contains("ipad")){
					devName=devName.replace("ipad", "iPad");
				}
				// An empty device name falls back to showing the raw deviceid.
				if(devName.equals("")){
					((TextView)convertView.findViewById(R.id.tv_device_name)).setText(deviceid);
				}
				else{
					((TextView)convertView.findViewById(R.id.tv_device_name)).setText(devName);
				}
				
				// the current device cannot be removed; recycled rows need the button back
				if(deviceid.equals(mCurrentDeviceId)) {
					convertView.findViewById(R.id.ll_clear_device).setVisibility(View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.ll_clear_device).setVisibility(View.VISIBLE);
				}
			}
			// Rebound on every getView, recycled rows included; the listener reads mJSArr at click
			// time by the captured position, so it acts on whatever entry sits at that index then.
			convertView.findViewById(R.id.ll_clear_device).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mJSArr!=null && mJSArr.length()!=0){
						JSONObject devObj = null;
						devObj = mJSArr.optJSONObject(position);
						if(devObj!=null) {
							// The dialog stays up until taskFinished closes it on either success
							// or error.
							showCustomDialog(1000);
							mDelId = devObj.optString("id");
							DataLoader.getInstance(DeviceManagerActivity.this).startTask(DataLoader.getParamsOfDelDev(devObj), DeviceManagerActivity.this);
						}
					}
				}
			});
			return convertView;
		}
		
	}
}
