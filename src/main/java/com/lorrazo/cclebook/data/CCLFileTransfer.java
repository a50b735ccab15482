/*
 * Downloads files over HTTP in the background, resuming partial transfers, with at most one task
 * per tag. A lazily created singleton holds mTaskMap. startDownLoadTask registers a Task under its
 * tag and runs it, checkTask attaches a new Listener and replays the current progress, and
 * cancelTask stops the download. Task streams into a temp file named after the url and renames it
 * once the stream ends. onPostExecute then removes the tag and passes the listener null on success
 * or an Error with a message. A tag leaves the map only on completion or cancel, and only after
 * that can it be started again.
 */
package com.lorrazo.cclebook.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class CCLFileTransfer {

	private static CCLFileTransfer transfer;

	private CCLFileTransfer() {
	}

	/**
	 * Creates the single instance on the first call.
	 */
	public static CCLFileTransfer getInstance() {
		if (transfer == null) {
			transfer = new CCLFileTransfer();
		}
		return transfer;
	}


	/**
	 * progress and total are updated by the background loop and read again by showProgress when a
	 * listener is reattached.
	 */
	class Task extends AsyncTask<String, Object, Object> {
		Listener listener = null;
		HashMap<String, Object> params = null;
		int progress = 0;
		int total = 0;
		RandomAccessFile threadfile;
		InputStream inStream;
		HttpURLConnection con;
		Context context;
		File dir;
		String url, fileName, tag, version;

		public Task(Context context, Listener listener, String url, File dir,
				String fileName, String tag) {
			super();
			this.context = context;
			this.dir = dir;
			this.fileName = fileName;
			this.listener = listener;
			this.url = url;
			this.tag = tag;
		}

		/**
		 * Downloads into CacheHandler's book directory as "<id>.epub", and the version, when
		 * present, is added to the url later in doInBackground.
		 */
		public Task(Context context, Listener listener,
				HashMap<String, Object> params) {
			super();
			this.context = context;
			this.params = params;
			this.listener = listener;
			url = (String) params.get("url");
			tag = (String) params.get("tag");
			dir = CacheHandler.getInstance().getBookDir(context, null);
			fileName = (String) params.get("id") + ".epub";
			version = (String) params.get("version");
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Replays the last known progress at once, so a listener attached through checkTask does
		 * not wait for the next chunk.
		 */
		public void showProgress() {
			if (listener != null)
				listener.taskProgress(tag, progress, total);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (listener != null)
				listener.taskProgress(tag, (Integer) values[0],
						(Integer) values[1]);
		}

		/**
		 * Removes the tag right away, so isTaskRunning turns false and onPostExecute will not
		 * report a result. Disconnecting and closing the streams happen on a new thread, and
		 * taskIsCanceled is called from there, not on the UI thread, and only when a connection
		 * exists.
		 */
		public void cancelTask() {
			cancel(true);
			if (mTaskMap.containsKey(tag)) {
				if (con != null)
					new Thread() {
						public void run() {
							// 断开连接
							con.disconnect();
							try {
								if (threadfile != null)
									threadfile.close();
								if (inStream != null)
									inStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 通知监听者下载已取消
							if (listener != null)
								listener.taskIsCanceled(tag);
						}
					}.start();
				mTaskMap.remove(tag);
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			try {

				String urlStr=url;
				if(version!=null)
					urlStr=url+"&version="+version;
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				// The user agent is "model/appVersion (Android; sdk; widthxheight)". The Context
				// must be an Activity, or the cast throws and the task returns an Error.
				String userAgent = String.format("%s/%s (Android; %s; %sx%s)",
						Build.MODEL, Utils.getVersionName(context),
						Utils.getAndroidSDKVersionName(), ((Activity)context).getWindowManager()
								.getDefaultDisplay().getWidth(), ((Activity)context).getWindowManager()
								.getDefaultDisplay().getHeight());
				con.setRequestProperty("user-agent", userAgent);
				con.setRequestProperty("XPS-ID", Utils.getHardwareID(context));
				con.setRequestProperty("XPS-Version", "v2");
				if (DataLoader.getInstance(context).getToken() != null)
					con.setRequestProperty("XPS-UserToken", DataLoader
							.getInstance(context).getToken());
				con.setConnectTimeout(30 * 1000);
				// 由url生成临时文件名
				String tmpFileName = urlStr.replaceAll("[?]", "_").replaceAll(
						"[:]", "_").replaceAll("[/]", "_");

				System.out.println("===url=" + urlStr);
				File f = new File(dir, tmpFileName + ".tmp");
				if (!f.exists()) {
					f.createNewFile();
				}
				// Sends a first 0 of 10 update before the connection opens.
				publishProgress(0, 10);
				// 随机访问文件，可以指定断点续传的起始位置
				threadfile = new RandomAccessFile(f, "rw");
				// The bytes already on disk give the resume offset: with 4096 bytes the file seeks
				// to 4096 and asks for "bytes=4096-". The header must be set before getInputStream
				// opens the connection.
				progress = (int) threadfile.length();
				threadfile.seek(progress);
				con.setRequestProperty("Range", "bytes=" + progress + "-");
				// 获得输入流
				inStream = con.getInputStream();
				// A server that ignores the range sends the whole file (200, not 206): it is written from the start.
				if (progress > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					progress = 0;
					threadfile.setLength(0);
				}
				// The total counts this response plus the offset, e.g. 4096 already saved plus
				// 6000 sent gives 10096.
				total = con.getContentLength() + progress;
				System.out.println("===progress> " + progress + "/" + total);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Progress is published after each read of up to 1024 bytes. The loop does not
				// check isCancelled and ends when cancelTask closes the stream.
				while ((len = inStream.read(buffer)) != -1) {
					progress += len;
					threadfile.write(buffer, 0, len);
					publishProgress(progress, total);
				}
				// 下载完成关闭各种流
				threadfile.close();
				inStream.close();
				// The rename happens only after the whole stream is read, so a failed download
				// leaves the .tmp file to resume next time.
				f.renameTo(new File(dir, fileName));
				return null;
			} catch (Exception e) {
				System.out.println("e===" + e.getMessage());
				// A missing network is checked first, then any IOException maps to the generic
				// download failure, and other errors keep their own message. The Error is
				// returned, not thrown, so onPostExecute receives it.
				if (!Utils.isInternetAvaiable(context))
					return new Error(
							context.getString(R.string.message_not_net));
				if (e instanceof IOException)
					return new Error(
							context.getString(R.string.message_download_fail));
				e.printStackTrace();
				return new Error(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The listener is told of a result only while the tag is still registered.
			if (mTaskMap.containsKey(tag)) {
				mTaskMap.remove(tag);
				if (listener != null)
					listener.taskFinished(tag, result);
			}
		}
	}

	/**
	 * Every callback is keyed by the task's tag. onProgressUpdate delivers progress on the UI
	 * thread, but showProgress uses the caller's thread.
	 */
	public static interface Listener {
		public void taskProgress(String tag, int progress, int total);

		public void taskFinished(String tag, Object result);

		public void taskIsCanceled(String tag);
	}

	private HashMap<String, Task> mTaskMap;

	/**
	 * The id serves as tag and as file name. If the id is already running, the call does nothing
	 * and the new listener is not attached; checkTask does that. From HONEYCOMB on, tasks use the
	 * thread pool so downloads run in parallel.
	 */
	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context, String url, String id,
			String version, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, CCLFileTransfer.Task>();
		}
		if (!mTaskMap.containsKey(id)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", id);
			params.put("id", id);
			params.put("version", version);
			Task task = new Task(context, listener, params);
			mTaskMap.put(id, task);
			if (Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute(new String[]{});
		}
	}

	/**
	 * The caller chooses the directory and final file name, and no version is appended.
	 */
	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context, String url, File dir,
			String fileName, String tag, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, CCLFileTransfer.Task>();
		}
		if (!mTaskMap.containsKey(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", tag);
			params.put("id", tag);
			Task task = new Task(context, listener, url, dir, fileName, tag);
			mTaskMap.put(tag, task);
			if (Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute(new String[]{});
		}
	}

	/**
	 * Returns true and swaps in the listener when the tag is running, or false otherwise.
	 */
	public boolean checkTask(String tag, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, CCLFileTransfer.Task>();
		}
		boolean result = false;
		if (mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.setListener(listener);
			task.showProgress();
			result = true;
		}
		return result;
	}

	public boolean isTaskRunning(String tag) {
		if (mTaskMap != null && mTaskMap.containsKey(tag)) {
			return true;
		}
		return false;
	}

	public void cancelTask(String tag) {
		if (mTaskMap != null && mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.cancelTask();
		}
	}

}
