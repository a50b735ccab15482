/*
 * Keeps a user's local bookshelf cache in step with a server copy. backup and restore record the
 * direction and id, show a progress dialog and start a query task whose JSON "datetime"
 * taskFinished compares with the locally saved modify time. From that comparison taskFinished
 * uploads, downloads or asks the user through showMsgDialog, and it saves the server time once a
 * backup or restore succeeds. mId, mIsBackup and mNewTime carry state from one call to the next.
 * uploadBackup posts the shelf with OkHttp and sends its outcome back into taskFinished as a
 * backup result on the UI thread.
 */
package com.lorrazo.cclebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.lorrazo.cclebook.data.BookShelfCache;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.SaveInfo;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ShelfSyncHandler implements TaskListener{

	private MainActivity mActivity;
	/**
	 * Cache scoped to the bookshelf path and the current username, built once per handler.
	 */
	BookShelfCache mBookCache;
	/**
	 * Set by backup and restore, then reused by the dialog buttons and taskFinished to start the
	 * follow-up upload or download.
	 */
	private String mId;
	/**
	 * Chooses the backup or restore branch when the datetime query result arrives.
	 */
	private boolean mIsBackup = false;
	/**
	 * Server datetime from the latest query, held until a restore succeeds so it can become the
	 * local modify time.
	 */
	private String mNewTime;
	
	public ShelfSyncHandler(MainActivity activity){
		mActivity = activity;
		mBookCache = new BookShelfCache(CacheHandler.getInstance().getBSPath(mActivity), DataLoader.getInstance(mActivity).getUsername());
	}
	
	/**
	 * Does nothing, and shows no dialog, when there is no token; backup differs only in the flag
	 * it sets before the same query.
	 */
	public void restore(String id){
		if(DataLoader.getInstance(mActivity).getToken()!=null){
			mIsBackup = false;
			mId = id;
			mActivity.showCustomDialog(1002);
			DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(id), this);
		}
	}
	
	public void backup(String id){
		if(DataLoader.getInstance(mActivity).getToken()!=null){
			mIsBackup = true;
			mId = id;
			mActivity.showCustomDialog(1002);
			DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(id), this);
		}
	}
	
	/**
	 * A null or empty message shows nothing. The positive button uploads only when the message
	 * equals the cloud-newer text, compared ignoring case. The negative button always starts a
	 * restore.
	 */
	protected void showMsgDialog(final String msg) {
		if(msg != null && msg.length() > 0){
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
			AlertDialog alert = alertBuilder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.message_shelf_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(msg.equalsIgnoreCase(mActivity.getString(R.string.message_shelf_cloud_new))){
						mActivity.showCustomDialog(1002);
						DataLoader.getInstance(mActivity).startTaskOldApi(DataLoader.getParamsOfBackup(mId, mBookCache.getUserCacheDir(null).getAbsolutePath()+"/bookshelf", null), ShelfSyncHandler.this);
					}
				}
			});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.message_shelf_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.showCustomDialog(1002);
					DataLoader.getInstance(mActivity).startTaskOldApi(DataLoader.getParamsOfRestore(mId, mBookCache.getUserCacheDir(null).getAbsolutePath()+"/bookshelf", null), ShelfSyncHandler.this);
				}
				
			});
			alert.setMessage(msg);
			alert.show();
		}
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

	@Override
	public void taskFinished(TaskType type, Object result) {
		// The progress dialog is dismissed for every result; branches that start another task show
		// it again.
		mActivity.removeDialog(1002);
		// Error results only show the failure message; the cached times and change flag stay as
		// they were.
		if(result instanceof Error){
			mActivity.showMsgDialog(mActivity.getString(R.string.message_sync_fail));
		}else{
			switch (type) {
			case TaskType_Backup:
				System.out.println("===TaskType_Backup");
				if(result instanceof String){
					// After an upload, clearing the change flag and storing the server's time
					// makes the next comparison match, so no repeat upload happens.
					mBookCache.removeNSChage();
					mBookCache.saveModifyTime((String) result);
				}
				break;
			case TaskType_Backupdt:
				System.out.println("===TaskType_Backupdt");
				if(result instanceof JSONObject){
					JSONObject jsobj = (JSONObject) result;
					// Backup: equal times with local changes upload; any difference in time asks
					// the user first, because the server copy has moved on.
					if(mIsBackup){
						String beforeTime = mBookCache.getModifyTime();
						mNewTime = jsobj.optString("datetime");
						if(beforeTime.equalsIgnoreCase(mNewTime)){
							if(mBookCache.isNSChage()){
								mActivity.showCustomDialog(1002);
								DataLoader.getInstance(mActivity).startTaskOldApi(DataLoader.getParamsOfBackup(mId, mBookCache.getUserCacheDir(null).getAbsolutePath()+"/bookshelf", null), this);
							}
						}else{
							showMsgDialog(mActivity.getString(R.string.message_shelf_cloud_new));
						}
					}else{
						// Restore: equal times with local changes upload instead of download.
						// Different times with local changes ask the user. Different times with no
						// changes download directly. Example: local "t1", server "t2", no changes
						// leads to a restore, and "t2" is stored after it succeeds.
						String beforeTime = mBookCache.getModifyTime();
						mNewTime = jsobj.optString("datetime");
						if(beforeTime.equalsIgnoreCase(mNewTime)){
							if(mBookCache.isNSChage()){
								mActivity.showCustomDialog(1002);
								DataLoader.getInstance(mActivity).startTaskOldApi(DataLoader.getParamsOfBackup(mId, mBookCache.getUserCacheDir(null).getAbsolutePath()+"/bookshelf", null), this);
							}
						}else{
							if(mBookCache.isNSChage()){
								showMsgDialog(mActivity.getString(R.string.message_shelf_cloud_new));
							}else{
								mActivity.showCustomDialog(1002);
								DataLoader.getInstance(mActivity).startTaskOldApi(DataLoader.getParamsOfRestore(mId, mBookCache.getUserCacheDir(null).getAbsolutePath()+"/bookshelf", null), this);
							}
						}
					}
				}
				break;
			case TaskType_Restore:
				System.out.println("===TaskType_Restore");
				if(result instanceof Boolean){
					boolean isSuccess = (Boolean) result;
					if(isSuccess){
						mActivity.finishAsync();
						// Only a restore that follows a datetime query has a time to store;
						// clearing it keeps a later restore from reusing a stale value.
						if(mNewTime!=null){
							mBookCache.saveModifyTime(mNewTime);
							mBookCache.removeNSChage();
							mNewTime = null;
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {
		
	}
	
	public void recycle(){
		// Cancels the three task types this handler can start.
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backup);
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Restore);
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backupdt);
	}

	protected void uploadBackup(File file, final String id){
		String url = "http://books.example/mobile/sync/backup.do?id="+id;
		OkHttpClient client = new OkHttpClient();
		final MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// With a null file only the text fields are sent.
		if(file!=null){
			RequestBody fileBody = RequestBody.create(MediaType.parse("zip/*"), file);
			String fileName = file.getName();
			requestBody.addFormDataPart("id", id, fileBody);
		}
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("version", "n3");
		if(map!=null){
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				requestBody.addFormDataPart(""+entry.getKey(), ""+entry.getValue());
			}
		}
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(mActivity);
		// Gives, for example, "Model/1.0 (Android; sdk; 1080x1920)", built from device, app
		// version, SDK name and the saved screen size.
		String userAgent = String.format("%s/%s (Android; %s; %sx%s)", Build.MODEL, Utils.getVersionName(mActivity), Utils.getAndroidSDKVersionName(), saveInfo.screenW, saveInfo.screenH);
		// header() replaces any earlier value and addHeader() appends one, so the token and
		// hardware ID headers are each sent twice.
		Request request = new Request.Builder()
				.url(url)
				.post(requestBody.build())
				.tag(map)
				.header("XPS-UserToken", DataLoader.getInstance(mActivity).getToken())
				.header("XPS-ID", Utils.getHardwareID(mActivity))
				.header("user-agent", userAgent)
				.header("XPS-Version", "v2")
				.addHeader("XPS-UserToken", DataLoader.getInstance(mActivity).getToken())
				.addHeader("XPS-ID",Utils.getHardwareID(mActivity))
				.build();
		// Derived client that shares the base client's settings but uses a 5-second read timeout.
		OkHttpClient clientN = client.newBuilder()
			    .readTimeout(5000L, TimeUnit.MILLISECONDS)
			    .build();
		Call call = clientN.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// callbacks arrive off the main thread; dialogs must be handled on it
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Wrapping the failure in Error routes it to the failure-message branch of
						// taskFinished.
						ShelfSyncHandler.this.taskFinished(TaskType.TaskType_Backup, new Error(mActivity.getString(R.string.message_sync_fail)));
					}
				});
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The status and the XPS-Datetime header are read before close. A failed response
				// gets an empty date, but that branch passes an Error instead of the date.
				final boolean isOk = response.isSuccessful();
				final String date = isOk?response.header("XPS-Datetime"):"";
				response.close();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isOk){
							LogUtil.v("备份完成====");
							ShelfSyncHandler.this.taskFinished(TaskType.TaskType_Backup, date);
						}else{
							LogUtil.v("备份失败====");
							ShelfSyncHandler.this.taskFinished(TaskType.TaskType_Backup, new Error(mActivity.getString(R.string.message_sync_fail)));
						}
					}
				});
			}
		});
	}
	
}
