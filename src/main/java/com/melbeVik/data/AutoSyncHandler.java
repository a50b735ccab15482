/*
 * Keeps one book's notes and bookmarks in step with a copy on a sync server. A sync starts with
 * syncNote(boolean) to upload or restore(String) to download. Both ask DataLoader for the server's
 * backup timestamp, and the reply arrives in taskFinished, which passes it to
 * syncNote(JSONObject). That method compares it with the locally saved timestamp and then uploads
 * a backup archive, downloads and unpacks the server archive, or ends the sync. The OkHttp
 * callbacks post their results back to the UI thread into the same taskFinished, and recycle()
 * makes every later result be ignored. Static helpers store the reader background color per user
 * and read a book's word-link JSON.
 */
package com.melbeVik.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melbeVik.ReaderActivity;
import com.syrevan.epub.PageInformation;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.SaveInfo;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.utils.ZipUtils;
import com.bravedor.cclebook.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 笔记同步操作<br/>
 * 将本地的笔记信息文件与服务端的进行对比同步
 *
 */
public class AutoSyncHandler implements TaskListener{

	private ReaderActivity mActivity ;
	private BookCache mBookCache ;
	/**
	 * Book code as read back from BookCache; used to rebuild the cache in getBookCache and as the
	 * book key for every database write during a restore.
	 */
	private int mBookId ;
	
	private String mId;//记录下载的电子书ID
	/**
	 * Chooses the branch taken in syncNote(JSONObject): true runs the upload decision, false runs
	 * the download decision.
	 */
	private boolean mIsBackup = false ;//记录当前是否专状态为 “备份” 状态
	/**
	 * Set when a sync starts and cleared when it ends, fails or is declined; isSyncing reports it
	 * to the activity.
	 */
	private boolean mIsSyncing = false ;//记录同步状态， 同步过程中关闭界面需要进行提示
	/**
	 * Keeps isSyncing from stacking a second warning dialog while one is already open.
	 */
	private boolean mIsShow = false ;//控制弹窗显示
	
	/**
	 * When true, debugSyncToast also shows the sync log messages as toasts.
	 */
	boolean debugSyncToast = false ;
	

	//更新对象
	private String mNewTime ;// 文件时间戳
	/**
	 * Overwrite question built once by showMsgDialog and reused with a new message on each call.
	 */
	private AlertDialog mAlert;
	
	
	public AutoSyncHandler(ReaderActivity activity ,int bookCode) {
		mActivity = activity ;
		mBookCache = new BookCache(activity.getApplicationContext(), bookCode) ;
		// Read back from BookCache so that mBookId matches the code the cache holds.
		mBookId = mBookCache.mBookCode ;
	}
	
	/**
	 * 备份，开始上传笔记文件到服务端<br/>
	 * 先进行对比，校验后才进行上传 
	 * @param isBackup 是否进行备份
	 */
	public void syncNote(boolean isBackup){
		// Stored now because the timestamp reply arrives later in taskFinished and is read through
		// mIsBackup.
		mIsBackup = isBackup ;
		mIsSyncing = true ;
		
		// Asks for the server timestamp of this book's backup; the reply comes back as a
		// TaskType_Backupdt result.
		DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(""+mBookCache.mBookCode), this) ;
	}
	
	public BookCache getBookCache(){
		if(mBookCache == null){
			mBookCache = new BookCache(mActivity.getApplicationContext(), mBookId) ;
		}
		return mBookCache ;
	}
	
	/**
	 * 同步状态<br/>
	 * 同步过程中不允许操作
	 * @return
	 */
	public boolean isSyncing(){
		// Returns whether a sync runs, and while it does, shows one warning dialog; mIsShow is
		// cleared on confirm and on dismiss so a later call can show it again.
		if(!mIsShow && mIsSyncing && mActivity != null){
			mIsShow = true ;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity) ;
			AlertDialog alert = alertBuilder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsShow = false ;
				}
			}) ;
			alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					mIsShow = false ;
				}
			});
			alert.setMessage(mActivity.getString(R.string.message_syncing));
			alert.show();
		}
		return mIsSyncing ;
	}

	
	/**
	 * 从服务端 下载笔记文件
	 * @param id
	 */
	public void restore(String id){
	  	// Without a login token no request is sent, and mIsSyncing keeps its previous value.
	  	if (DataLoader.getInstance(mActivity).getToken() == null) {
			return;
		}

		// Forces the download branch of syncNote(JSONObject) for this reply.
		mIsBackup = false ;
		mId = id;
		mIsSyncing = true ;
		// Queries the timestamp for the given id, whereas the backup path uses mBookCache's code.
		DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(id), this) ;
	}
	
	
	
	/**
	 * 备份到服务端
	 */
	private void doBackup() {
		mIsSyncing = true ;
		// Rebuilds the local backup file before it is uploaded; the upload outcome arrives in
		// taskFinished as TaskType_Backup.
		mBookCache.backup() ;
		uploadBackup(mBookCache.getNSFile(), ""+mBookCache.mBookCode) ;
	}


	/**
	 * 显示提示，进行备份
	 * @param msg
	 */
	protected void showMsgDialog(String msg) {
		// A null or empty message shows nothing, and mIsSyncing stays as it was.
		if(msg == null || msg.length() <= 0){
			return;
		}
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity) ;
		// Only the first call builds the dialog, so the handlers set here last for the object's
		// life; later calls only replace the message.
		if(mAlert == null){
			mAlert = alertBuilder.create();
			mAlert.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming overwrites the server copy with the local notes.
					doBackup() ;
				}
			}) ;
			mAlert.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining ends the sync without uploading or restoring.
					mIsSyncing = false ;
				}
			}) ;
			// Closed with the back key, the question is answered as Cancel.
			mAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mIsSyncing = false ;
				}
			}) ;
		}
		mAlert.setMessage(msg);
		mAlert.show();
	}

	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskProgress(TaskType type, int current, int total) {
		
	}
	@Override
	public void taskShowCache(TaskType type, Object data) {}
	
	/**
	 * 备份失败，同步失败提示对话框
	 * @param msg
	 */
	protected void showTipDialog(String msg) {

		// Plain notice with one button that only closes it.
		if(msg == null || msg.length() <= 0){
			return;
		}
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity) ;
		AlertDialog alert = alertBuilder.create();
		alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}) ;
		alert.setMessage(msg);
		alert.show();
	
	}

	/**
	 * 使用云端笔记信息替换当前本地笔记信息<br/>
	 * 只进行本地数据库替换，不进行本地文件替换
	 */
	private void restoreBySync() {
		// Reads the unpacked server files from the restore directory: note holds highlight JSON
		// and collection holds bookmark JSON.
		String path = mBookCache.getRestoreDir().getPath() ;
		
		JSONArray notes = null ;
		JSONArray bookMarks = null ;
		
		try {
			String note =mBookCache.readFileText(path + "/note") ;
			notes = new JSONArray(note) ;
			LogUtil.v("sync>>>同步note> "+note );
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		SkyDatabase database = SkyDatabase.getInstance(mActivity) ;
		// Old highlights are deleted only when the file parsed as a JSON array, so a missing or
		// malformed file leaves them in place; an empty array still clears them and inserts
		// nothing.
		if(notes != null) database.resetHighlightsByBookCode(mBookId) ;
		resetNotes(database,notes,mBookId) ;
		
		try {
			String bookmark = mBookCache.readFileText(path + "/collection") ;
			bookMarks = new JSONArray(bookmark) ;
			LogUtil.v("sync>>>同步bookmark> "+bookmark );
		} catch (Exception e) {
			e.printStackTrace() ;
		}

		// Same rule for bookmarks: they are cleared only when the collection file parsed.
		if(bookMarks != null) database.resetBookmarksByBookCode(mBookId) ;
		resetBookmark(database,bookMarks) ;
		
		//通知界面刷新笔记界面
		Intent intent = new Intent() ;
		intent.setAction("action.update.note") ;
		// Broadcast so that screens listing notes reload from the replaced database.
		mActivity.sendBroadcast(intent);
	}

	/**
	 * 更新本地笔记信息数据
	 * @param db 数据库操作对象
	 * @param notes  云端笔记对象
	 * @param bookCode 当前电子书ID
	 */
	private void resetNotes(SkyDatabase db, JSONArray notes ,int bookCode) {
		// A null or empty array inserts nothing.
		if(notes == null || (notes!= null && notes.length() == 0)){
			return ;
		}
		for(int i = 0 ; i < notes.length() ; i++){
			// Entries that are not JSON objects are skipped.
			JSONObject item = notes.optJSONObject(i) ;
			if(item != null){
				com.syrevan.epub.Highlight h = new com.syrevan.epub.Highlight() ;
				h.bookCode = bookCode ;
				h.chapterIndex = item.optInt("chapterindex") ;
				try{
					// If the color conversion throws, the highlight keeps its default color and is
					// still inserted.
					h.color = Utils.toAndroidColor(item.optInt("c")) ;
				}catch(Exception e){
					e.printStackTrace();
				}
				h.startIndex = item.optInt("startindex") ;
				h.note = item.optString("note") ;
				h.datetime = item.optString("t") ;
				h.text = item.optString("text") ;
				h.startOffset = item.optInt("startoffset") ;
				h.endOffset = item.optInt("endoffset") ;
				h.endIndex = item.optInt("endindex") ;
				// Marked as a note only when the note text is non-empty; a missing key reads as an
				// empty string, so the entry becomes a plain highlight.
				h.isNote = !(item.optString("note").equalsIgnoreCase("")) ;
				db.insertHighlight(h, item.optString("title")) ;
			}
		}
	}
	/**
	 * 更新本地收藏书签数据信息
	 * @param db 数据库操作对象
	 * @param bookmarks  云端书签对象
	 */

	private void resetBookmark(SkyDatabase db, JSONArray bookmarks) {
		if(bookmarks == null || (bookmarks!= null && bookmarks.length() == 0)){
			return ;
		}
		for(int i = 0 ; i < bookmarks.length() ; i++){
			JSONObject tempObject = bookmarks.optJSONObject(i);
			if(tempObject!= null){
				// Server key id fills pageIndex and text fills pageDescription; missing numbers
				// read as 0 and missing strings as empty.
				PageInformation tempPi = new PageInformation() ;
				tempPi.bookCode = mBookId;
				tempPi.chapterIndex = tempObject.optInt("chapterindex") ;
				tempPi.pagePositionInChapter = tempObject.optDouble("pagepositioninchapter") ;
				tempPi.pagePositionInBook = tempObject.optDouble("pagepositioninbook") ;
				tempPi.pageIndexInBook = tempObject.optInt("pageindexinbook") ;
				tempPi.pageDescription = tempObject.optString("text") ;
				tempPi.chapterTitle = tempObject.optString("title") ;
				tempPi.pageIndex = tempObject.optInt("id") ;
				tempPi.datetime = tempObject.optString("t") ;
				tempPi.startIndex = tempObject.optInt("startindex") ;
				tempPi.endIndex = tempObject.optInt("endindex") ;
				db.insertBookmark(tempPi);
			}
		}
	}

	/**
	 * 云端和本地笔记信息同步<br/>
	 * @param jsobj
	 */
	private void syncNote(JSONObject jsobj) {
		
		
		if(mIsBackup){
			// 备份
			String beforeTime = mBookCache.getBackupDate();
			mNewTime = jsobj.optString("datetime") ;
			
			if(beforeTime.equalsIgnoreCase("") && mNewTime.equalsIgnoreCase("")){// 无本地/远端时间戳（首次笔记），备份上去
				LogUtil.v("sync>>>无更新, 进行备份");
				debugSyncToast("sync>>>无更新, 进行备份");
				doBackup() ;
				
				return ;
			}
			
			
			// Also taken when only one side is empty, such as a fresh install facing an existing
			// server backup.
			if(!beforeTime.equalsIgnoreCase(mNewTime)){ //备份日期不同，云端有更新
				LogUtil.v("sync>>>云端有更新，提示是否覆盖");
				showMsgDialog(mActivity.getString(R.string.message_cloud_new));
				 
				return ;
			}else if(mBookCache.isNSChage()){
				LogUtil.v("sync>>>备份上去");
				debugSyncToast("sync>>>备份上去");
				doBackup() ;
				
				return ;
			}
			
			// Nothing to upload, so the sync ends without touching any data.
			mIsSyncing = false ;
			mActivity.finishAsync(false);
		
		}else{
			// Download decision: skip when the server timestamp is non-empty and equal to the
			// local one, or when both are empty; any other pair downloads, including an empty
			// server timestamp with a non-empty local one.
			String beforeTime = mBookCache.getBackupDate();
			mNewTime = jsobj.optString("datetime") ;
			
			
			if((!mNewTime.equalsIgnoreCase("") && beforeTime.equalsIgnoreCase(jsobj.optString("datetime"))) ||
					(beforeTime.equalsIgnoreCase("") && mNewTime.equalsIgnoreCase(""))){
				mIsSyncing = false ;
				LogUtil.v("sync>>>云端无更新，同步完成");
				debugSyncToast("sync>>>云端无更新，同步完成");
				
				mActivity.finishAsync(false);
				return ;
			}
				//更新
				LogUtil.v("sync>>>有更新，执行同步");
				debugSyncToast("sync>>>有更新，执行同步");
				// mNewTime is kept until taskFinished so it can become the local date once the
				// restore succeeds.
				downloadRestore(mBookCache.getRestoreFile(), ""+mBookId, mNewTime) ;
		}
		
		
	}


	
	private void debugSyncToast(String txt){
		if(debugSyncToast){
			mActivity.showToast(txt);
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		
		// After recycle, every late result is dropped, errors included, so no dialog opens on a
		// closed reader.
		if(result == null || mIsRecycle){
			return ;
		}
		// 任务返回错误，停止
		if(result instanceof Error){
			showTipDialog(mActivity.getString(R.string.message_sync_fail));
			mIsSyncing = false ;
			mActivity.finishAsync(false);
			return ;
		}
		
		switch (type) {
		case TaskType_Backup:
			mIsSyncing = false ;
			mBookCache.removeNSChage() ;//备份成功，修改状态更新  
			
			// A String result is the XPS-Datetime header of the upload reply; a missing header
			// gives null, which the null check above already drops.
			if(result instanceof String)
			{
				mBookCache.saveBackupDate((String)result) ; //备份成功，保存备份时间戳
				
				LogUtil.v("sync>>>備份成功"+result);
				debugSyncToast("sync>>>備份成功"+result);
			}
			
			break;
		case TaskType_Restore: //下载成功，开始拷贝
			mIsSyncing = false ;
			
		
			// finishAsync(true) runs for any Boolean result; only true replaces the database and
			// stores mNewTime as the local date.
			if(result instanceof Boolean ){
				boolean success = ((Boolean)result).booleanValue() ;
				if(success){
					this.restoreBySync() ;
					
					mBookCache.removeNSChage() ;//同步成功，修改状态更新  
					mBookCache.saveBackupDate(mNewTime) ; //本地同步时间戳
					
					LogUtil.v("sync>>>同步成功"+mNewTime);
					debugSyncToast("sync>>>同步成功"+mNewTime);
				}
				
				mActivity.finishAsync(true);
				
				// Cleared after use; the next timestamp reply sets it again.
				mNewTime = null ;
			}
			break ;
		// Timestamp reply that drives the upload or download decision.
		case TaskType_Backupdt:
			if(result instanceof JSONObject)
			{
				syncNote((JSONObject)result);
			}
			
			break ;
		default:
			break;
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {
		
	}


	boolean mIsRecycle = false ;
	public void recycle() {
		// The flag is set first so that results from tasks already in flight are ignored. The
		// OkHttp calls started by uploadBackup and downloadRestore are not cancelled here, but
		// their results pass the same check in taskFinished.
		mIsRecycle = true ;
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backup) ;//上传
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Restore) ;//下载恢复
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backupdt) ;//获取时间戳
	}

	/**
	* 保存阅读界面背景颜色
	* @param mContext
	* @param colorIndex
	*/
	public static void saveReaderBgColor(Context mContext,int colorIndex){
		// Each user has a preferences file named after the username plus _ReaderBgColor, with a
		// fixed fallback name when no username is known; commit writes synchronously.
		String name = DataLoader.getInstance(mContext).getUsername() ;
		if(name==null){
			name = "unkown";
		}
		SharedPreferences settings = mContext.getSharedPreferences(name+"_ReaderBgColor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("colorIndex", colorIndex);
		editor.commit();
	}

	/**
	* 获取阅读界面背景颜色
	* @param mContext
	* @return
	*/

	public static int getReaderBgColor(Context mContext){
		String name = DataLoader.getInstance(mContext).getUsername() ;
		if(name==null){
			name = "unkown";
		}
		SharedPreferences set = mContext.getSharedPreferences(name+"_ReaderBgColor", Context.MODE_PRIVATE);
		// Returns 0 when no color was saved for this user.
		return set.getInt("colorIndex", 0);
	}

	/**
	 * 读取联想词的文件
	 * @param context
	 * @param bookid
	 * @param name
	 * @return
	 */
	public static JSONObject readWordsLinkFile(Context context,String bookid,String name){
		JSONObject words = null;
		// Reads the file called name inside the book's dict folder; any failure, such as a missing
		// file or bad JSON, returns null.
		File bookDir = CacheHandler.getInstance().getBookDir(context, bookid);
		File dictDir = new File(bookDir,"dict");
		try {
			File file = new File(dictDir,name);
			InputStream inputStream = new FileInputStream(file);
			words = Utils.jsonParser(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return words;
	}

	/**
	 * 用户笔记文件所在目录
	 */
	public File getUserCacheDir(){
		File f = CacheHandler.getInstance().getUserDir(mActivity) ;
		// The note folder under the user directory is created on first use.
		f = new File(f.getPath()+"/note");
		if(!f.exists()){
			f.mkdirs() ;
		}
		return f ;
	}
	
	/**
	 * 上传备份文件<br/>
	 * @param file
	 * @param id
	 */
	protected void uploadBackup(File file,final String id) {
		String url = "http://sync.reader.example/mobile/sync/backup.do?id="+id;
		
		OkHttpClient client = new OkHttpClient() ;
		
		// Multipart form: the zip goes in a part named id, with the id as its filename, followed
		// by plain id and version fields.
		MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM) ;
		
		// With a null file, only the plain fields are sent.
		if (file != null) {
			// MediaType.parse() 里面是上传的文件类型。
			RequestBody body = RequestBody.create(MediaType.parse("zip/*"), file);
			// 参数分别为， 请求key ，文件名称 ， RequestBody
			requestBody.addFormDataPart("id", id, body);
		}
		
		Map<String, Object> map = new HashMap<String, Object>() ;
		map.put("id", id) ;
		map.put("version", "n3");
		if (map != null) {
			// map 里面是请求中所需要的 key 和 value
			for (Map.Entry entry : map.entrySet()) {
				requestBody.addFormDataPart(entry.getKey() + "", entry.getValue() + "");
			}
		}
		
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(mActivity);
		// User agent of the form model/appVersion (Android; sdkName; WxH); a saved screen of 1080
		// by 1920 ends in 1080x1920).
		String pStr = String.format("%s/%s (Android; %s; %sx%s)",
				android.os.Build.MODEL, Utils.getVersionName(mActivity), Utils.getAndroidSDKVersionName(),
				saveInfo.screenW, saveInfo.screenH);

		final Request request = new Request.Builder().url(url).post(requestBody.build()).
				tag(map).header("XPS-UserToken",DataLoader.getInstance(mActivity).getToken()).
				header("XPS-ID",Utils.getHardwareID(mActivity)).header("user-agent", pStr).header("XPS-Version","v2").
				addHeader("XPS-UserToken",  //添加key
						DataLoader.getInstance(mActivity)            //添加value
								.getToken())
				.addHeader("XPS-ID",Utils.getHardwareID(mActivity))
				.build();
		
		// Only this upload client gets a 5000 ms read timeout; the download uses the client
		// defaults.
		client.newBuilder().readTimeout(5000, TimeUnit.MILLISECONDS).
		build().newCall(request).enqueue(new Callback() {
			
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				
				// Runs on an OkHttp thread, so the result is handed to the UI thread, where
				// taskFinished may show dialogs.
				mIsSyncing = false ;
				final boolean isOk = response.isSuccessful() ;
			   // The server returns the new backup timestamp in the XPS-Datetime header; a failed
			   // reply passes an empty date but goes down the Error branch anyway.
			   final String date = isOk?response.header("XPS-Datetime"):"";
				mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(isOk)
					{
						LogUtil.v("备份完成====");
						taskFinished(TaskType.TaskType_Backup, date) ;
					}
					else
					{
						LogUtil.v("备份失败====");
						taskFinished(TaskType.TaskType_Backup, new Error(mActivity.getString(R.string.message_sync_fail))) ;
					}
				}
				});
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				// 对话框需在主线程中显示
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						taskFinished(TaskType.TaskType_Backup, new Error(mActivity.getString(R.string.message_sync_fail))) ;
					}
				});
			}
		});
		
	}

	/**
	 * 下载，恢复更新文件<br/>
	 * 下载服务器上的打包文件，自动覆盖解压本地缓存的下的文件中(restore)<br/>
	 * @param targetFile  下载保存的文件
	 * @param id 电子书ID
	 * @param newDate 云端备份时间戳
	 */
	public void downloadRestore(final File targetFile , final String id ,final String newDate) {
		LogUtil.v("=======>>>开始下载还原>>");
			OkHttpClient okHttpClient = new OkHttpClient();

			// Posts id and version as a form, with the same headers as the upload request.
			String url = "http://sync.reader.example/mobile/sync/restore.do";

			Request.Builder request = new Request.Builder();
			request.url(url);

			request.header("XPS-UserToken", DataLoader.getInstance(mActivity).getToken());
			SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(mActivity);
			String pStr = String.format("%s/%s (Android; %s; %sx%s)",
					android.os.Build.MODEL, Utils.getVersionName(mActivity), Utils.getAndroidSDKVersionName(),
					saveInfo.screenW, saveInfo.screenH);
			request.header("user-agent", pStr);

			request.header("XPS-ID",Utils.getHardwareID(mActivity));

			request.header("XPS-Version","v2");

			FormBody.Builder formBody = new FormBody.Builder();
			formBody.add("id", id);
			formBody.add("version", "n3");
			okHttpClient.newCall(request
					.post(formBody.build())
					.build()).enqueue(new Callback() {


				@Override
				public void onFailure(Call call, IOException e) {
					LogUtil.v("=====download failure");
					// 对话框需在主线程中显示
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							taskFinished(TaskType.TaskType_Restore, new Error(mActivity.getString(R.string.message_sync_fail))) ;
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					LogUtil.v("====download success");
					// 下载完成
					if (response.isSuccessful()) {

						// Writes the whole body into targetFile, then unpacks it into a restore
						// folder beside that file.
						targetFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(targetFile);
						final byte[] buffer = new byte[1024];
						int len = 0;

						InputStream inStream = response.body().byteStream();
						long total = response.body().contentLength();


						long sum = 0;
						int progress = 0;
						while ((len = inStream.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							sum += len;
							// Percentage received so far; for example, 512 of 2048 bytes gives 25.
							progress = (int) (sum * 1.0f / total * 100);
						}
						// 下载完成
						fos.close();

						// Starts as true and becomes an Error if unpacking throws, so taskFinished
						// either restores the database or shows the failure notice.
						Object unzipped = true;
						try {

							ZipUtils.upZipFile(targetFile.getAbsolutePath(), targetFile.getParent() + "/restore");


						} catch (Exception e) {
							e.printStackTrace();

							LogUtil.v("download>>>===" + e.getMessage());
							unzipped = new Error(mActivity.getString(R.string.message_sync_fail));
						}
						final Object restored = unzipped;

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								taskFinished(TaskType.TaskType_Restore, restored) ;
							}
						});
					} else {
						// A non-success HTTP status is reported the same way as a network failure.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								taskFinished(TaskType.TaskType_Restore, new Error(mActivity.getString(R.string.message_sync_fail))) ;
							}
						});

					}




				}
			});

		}
	}
