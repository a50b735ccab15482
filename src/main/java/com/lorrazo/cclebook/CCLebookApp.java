package com.lorrazo.cclebook;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;

import com.syrevan.epub.SkyKeyManager;

/**
 * The application: a registry of open activities and state shared by all screens.
 */
public class CCLebookApp extends Application {

	private static CCLebookApp instance;

	/** Only one network error dialog at a time: cleared while one is shown. */
	public boolean isShowErrorDialog = true;

	/** Decryption keys of the EPUB reader; no client credentials are known, so it stays unset. */
	public SkyKeyManager keyManager;

	private ArrayList<Activity> mActivities = new ArrayList<Activity>();

	public static CCLebookApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/** Finishes every registered activity of the given class name. */
	public void removeActivityByName(String className) {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (activity.getClass().getName().equals(className)) {
				activity.finish();
				mActivities.remove(activity);
			}
		}
	}
}
