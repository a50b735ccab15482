package com.lorrazo.cclebook;

import java.util.Locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;

/**
 * Base of the app's screens: managed progress dialogs (1000 loading, 1002 shelf sync, 1003 unzip),
 * message dialogs, toasts, the reload hook and empty TaskListener callbacks. It also applies the
 * saved language, so every screen shows it.
 */
public class BaseActivity extends FragmentActivity implements TaskListener {

	protected Context mContext;
	/** The dialog made by the last onCreateDialog. */
	public ProgressDialog mDialog;
	protected FragmentManager mFragmentManager;
	protected FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String language = CacheHandler.getInstance().getLocalLanguage(this);
		if (language != null) {
			Config.language = language;
			Utils.switchLanguage(this, getLocale(language));
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		mFragmentManager = getSupportFragmentManager();
	}

	/** The locale of a saved Language name. */
	protected static Locale getLocale(String language) {
		if (Language.ENGLISH.name().equals(language)) {
			return Locale.ENGLISH;
		} else if (Language.SIMPLIFIED_CHINESE.name().equals(language)) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		return Locale.TRADITIONAL_CHINESE;
	}

	/** Shows a managed dialog; callers close it with removeDialog(id). */
	public void showCustomDialog(int id) {
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		int msg;
		switch (id) {
		case 1000:
			msg = R.string.dialog_load;
			break;
		case 1002:
			msg = R.string.message_syncing;
			break;
		case 1003:
			msg = R.string.dialog_unzip;
			break;
		default:
			return super.onCreateDialog(id);
		}
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(msg));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		mDialog = dialog;
		return dialog;
	}

	protected void showMsgDialog(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(getString(R.string.confirm), null).show();
	}

	/** An error message whose retry button calls loadData again. */
	protected void showMsgRetryDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadData();
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** (Re)loads the screen's data; subclasses start their requests after this shows the loading dialog. */
	public void loadData() {
		showCustomDialog(1000);
	}

	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result) {
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}

	@Override
	public void taskProgress(TaskType taskType, int maxPages, int curPages) {
	}

	@Override
	public void taskShowCache(TaskType taskType, Object result) {
	}
}
