/*
 * Keeps a book's local notes in step with a cloud copy through DataLoader tasks, and acts as the
 * TaskListener for every task it starts. Both restore and backup first fetch the cloud record's
 * datetime with a Backupdt task. taskFinished then compares that time with the locally saved
 * "save_time" and the local change flag, and either uploads, downloads or asks the user through
 * showMsgDialog. mIsBackup tells taskFinished which method started the round, mId carries the book
 * id into later tasks, and mNewTime holds the cloud time until a restore succeeds.
 */
package com.lorrazo.cclebook.reader;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;

import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.reader.data.BookCache;
import com.bravedor.cclebook.R;

import org.json.JSONObject;

/**
 * 自动同步管理类。
 */
public class AutoSyncHandler implements TaskListener {
	private BookActivity mActivity;

	private boolean mIsBackup = false;
	private boolean mIsSyncing = false;

	private String mId;

	private BookCache mBookCache;
	private AlertDialog mAlert;
	private String mNewTime;

	public AutoSyncHandler(BookActivity activity, BookCache bookCache) {
		mActivity = activity;
		mBookCache = bookCache;
	}

	private boolean mIsShow = false;
	/**
	 * Besides reporting mIsSyncing, shows a notice while a sync runs; mIsShow stops a second
	 * notice from opening until the first is confirmed or dismissed.
	 */
	public boolean isSyncing() {
		if (!mIsShow && mIsSyncing && mActivity != null) {
			mIsShow = true;
			Builder alertBuilder = new Builder(mActivity);
			AlertDialog alert = alertBuilder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.confirm), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mIsShow = false;
				}
			});
			alert.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mIsShow = false;
				}
			});
			alert.setMessage(mActivity.getString(R.string.message_syncing));
			alert.show();
		}
		return mIsSyncing;
	}

	/**
	 * 还原操作，本地如果不存在该书必须用此方法先还原这本书
	 */
	public void restore(String id) {
		// Without a token nothing starts, and mIsSyncing keeps its value; only restore ever raises
		// it.
		if (DataLoader.getInstance(mActivity).getToken() != null) {
			mIsBackup = false;
			mId = id;
			mIsSyncing = true;
			DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(id), this);
		}
	}

	/**
	 * 更新备份数据
	 */
	public void backup(String id) {
		// Runs only when the content handler reports changes and a token exists; unlike restore,
		// it leaves mIsSyncing untouched.
		if (mActivity.getContentHandler().isChange && DataLoader.getInstance(mActivity).getToken() != null) {
			mIsBackup = true;
			mId = id;
			DataLoader.getInstance(mActivity).startTask(DataLoader.getParamsOfBackupdt(id), this);
		}
	}

	protected void showMsgDialog(String msg) {
		if(msg == null || msg.length()<=0) return;
		final String msgConst = msg;
		Builder alertBuilder = new Builder(mActivity);
		// The dialog is built once and reused, so its listeners keep msgConst from the first call;
		// later calls only change the text.
		if (mAlert == null) {
			mAlert = alertBuilder.create();
			mAlert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.confirm), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming starts the same upload that taskFinished starts; in restore mode,
					// mIsSyncing is cleared when that Backup result arrives.
					if (msgConst.equalsIgnoreCase(mActivity.getString(R.string.message_cloud_new))) {
						DataLoader.getInstance(mActivity).startTaskOldApi(
								DataLoader.getParamsOfBackup(mId,
										mBookCache.getUserCacheDir(null).getAbsolutePath() + "/nsfoler.zip",
										mBookCache.getUserCacheDir("nsfoler").getAbsolutePath()), AutoSyncHandler.this);
					}
				}
			});
			mAlert.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Declining ends the round without uploading or downloading.
					mIsSyncing = false;
				}
			});
			// Closed with the back key, the question is answered as Cancel.
			mAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mIsSyncing = false;
				}
			});
		}
		mAlert.setMessage(msg);
		mAlert.show();
	}

	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskProgress(TaskType type, int count, int all) {
	}

	@Override
	public void taskShowCache(TaskType type, Object result) {
	}

	public void taskFinished(TaskType type, Object result) {
		// Any task failure ends the round and is reported through the activity's own dialog.
		if (result instanceof Error) {
			mActivity.showMsgDialog(mActivity.getString(R.string.message_sync_fail));
			mIsSyncing = false;
			return;
		}

		switch (type) {
		case TaskType_Backup:
			// In backup mode mIsSyncing was never raised, so only restore mode clears it here.
			if (!mIsBackup) mIsSyncing = false;
			if (result instanceof String) {
				// 记录本次的保存时间
				mBookCache.removeNSChage();
				// The upload's result string becomes save_time, which the next Backupdt comparison
				// uses.
				mBookCache.saveString("save_time", (String) result);
			}
			break;
		case TaskType_Backupdt:
			if (result instanceof JSONObject) {
				JSONObject jsobj = (JSONObject) result;
				String beforeTime;
				if (mIsBackup) {
					beforeTime = mBookCache.getString("save_time");
					mNewTime = jsobj.optString("datetime");
					// Matching times mean the cloud holds the copy last recorded here, so pending
					// local changes are uploaded; a different time asks the user first.
					if (beforeTime.equalsIgnoreCase(mNewTime)) {
						if (mBookCache.isNSChage()) DataLoader.getInstance(mActivity).startTaskOldApi(
								DataLoader.getParamsOfBackup(mId,
										mBookCache.getUserCacheDir(null).getAbsolutePath() + "/nsfoler.zip",
										mBookCache.getUserCacheDir("nsfoler").getAbsolutePath()), this);
					} else {
						showMsgDialog(mActivity.getString(R.string.message_cloud_new));
					}
				} else {
					beforeTime = mBookCache.getString("save_time");
					mNewTime = jsobj.optString("datetime");
					// Matching times upload pending changes or end the round; a differing time
					// downloads at once, or asks first when local changes would be overwritten.
					if (beforeTime.equalsIgnoreCase(jsobj.optString("datetime"))) {
						if (mBookCache.isNSChage()) DataLoader.getInstance(mActivity).startTaskOldApi(
								DataLoader.getParamsOfBackup(mId,
										mBookCache.getUserCacheDir(null).getAbsolutePath() + "/nsfoler.zip",
										mBookCache.getUserCacheDir("nsfoler").getAbsolutePath()), this);
						else
							mIsSyncing = false;
					} else {
						if (mBookCache.isNSChage()) {
							showMsgDialog(mActivity.getString(R.string.message_cloud_new));
						} else {
							// Downloads to nsfoler.zip in the user cache dir and unpacks into that
							// dir; mNewTime waits for the TaskType_Restore result.
							DataLoader.getInstance(mActivity).startTaskOldApi(
									DataLoader.getParamsOfRestore(mId,
											mBookCache.getUserCacheDir(null).getAbsolutePath() + "/nsfoler.zip",
											mBookCache.getUserCacheDir(null).getAbsolutePath()), this);
						}
					}
				}
			}
			break;
		case TaskType_Restore:
			// 记录本次的保存时间
			mIsSyncing = false;
			// save_time moves to the cloud time only after a successful restore, so a failed
			// download leaves the next comparison as it was.
			if (result instanceof Boolean && ((Boolean) result).booleanValue()) {
				mActivity.finishAsync();
				if (mNewTime != null) {
					mBookCache.saveString("save_time", mNewTime);
					mBookCache.removeNSChage();
					mNewTime = null;
				}
			}
			break;
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}

	/**
	 * Cancels each of the three task types this handler can start.
	 */
	public void recycle() {
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backup);
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Restore);
		DataLoader.getInstance(mActivity).cancelTask(TaskType.TaskType_Backupdt);
	}

}
