/*
 * Runs one DataLoader request off the UI thread: doInBackground hands the params and this task to
 * DataLoader.getResult. The listener receives started, progress, cache and finished callbacks on
 * the UI thread. The task type comes from the "taskType" entry of the params. cancelTask cancels
 * the AsyncTask and, when the type is registered with DataLoader and a "connection" is stored,
 * disconnects it, reports the cancel and unregisters the type.
 */
package com.lorrazo.cclebook.data;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrazo.cclebook.utils.LogUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class Task extends AsyncTask<String, Object, Object> {

	private TaskListener mTaskListener = null;
	public TaskType mTaskType = null;
	private HashMap<String,Object> mTaskParams = null;

	private Context mContext;
	
	
	public Task(Context context,TaskListener listener,HashMap<String,Object> params)
	{
		this.mContext = context;
		// params must be non-null, and its "taskType" entry must be a TaskType or the cast throws.
		mTaskType = (TaskType) params.get("taskType");
		mTaskListener = listener;
		mTaskParams = params;
	}
		
	
	//这个方法是在UI线程中执行，可以直接更新UI
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    if (mTaskListener != null)
		{
	    	mTaskListener.taskStarted(mTaskType);
		}
	}
	/**
	 * 在UI线程回调进度或缓存数据
	 */
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (mTaskListener != null) {
			// An Integer first value means page progress from two Integers (max, current);
			// anything else is cached data.
			if(values[0] instanceof Integer){
				mTaskListener.taskProgress(mTaskType, (Integer) values[0], (Integer)values[1]);
			}else{
				mTaskListener.taskShowCache(mTaskType, values[0]);
			}
		}
	 }
	/**
	 * 在UI线程发布数据
	 * @param progress
	 */
	public void runOnUI(Object... progress){
		// publishProgress is protected, so this public wrapper lets code holding the task, which
		// doInBackground passes to DataLoader.getResult, push progress or cached data to
		// onProgressUpdate.
		publishProgress(progress);
	}
	public void cancelTask()
	{
		cancel(true);
		if(DataLoader.getInstance(mContext).getTaskMap().containsKey(mTaskType) 
				&& mTaskParams.containsKey("connection")){
			if((HttpURLConnection) mTaskParams.get("connection")!=null){
				// The disconnect runs on its own thread, keeping it off the caller, which is often
				// the UI thread.
				new Thread(){
					@Override
					public void run() {
						((HttpURLConnection) mTaskParams.get("connection")).disconnect();
					}
				}.start();
				
				if (mTaskListener != null)
				{
					mTaskListener.taskIsCanceled(mTaskType);
				}
			}
			// The task map entry is removed only when the type was registered and a "connection"
			// key exists; otherwise it is left in place.
			DataLoader.getInstance(mContext).getTaskMap().remove(mTaskType);
		}
	}

	@Override
	protected Object doInBackground(String... params) {
		Object result = DataLoader.getInstance(mContext).getResult(mTaskParams, this, false, true);
		if(result !=null){
			LogUtil.v("result===" + result.toString());
		}
		return result;
	}

	// 这个方法是在UI线程中执行，可以直接更新UI
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mTaskListener != null)
		{
			mTaskListener.taskFinished(mTaskType, result);
		}
	}

}
