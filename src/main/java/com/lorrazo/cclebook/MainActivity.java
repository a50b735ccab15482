/*
 * Hosts the main screen: three fragments (recommendations, a classification grid and the
 * bookshelf) under a tab bar, plus a slide-out menu whose adapter shows menu entries and an unread
 * message count. Selecting a tab replaces the fragment in the content area, and a tab's first
 * selection also sets its title argument and pushes the transaction onto the back stack. On create
 * it initialises the image loader, records the screen width, selects the tab named by the
 * launching intent and requests dictionary data. Message counts are requested when the menu opens
 * or the activity restarts, and only while a token is present. Task results come back in
 * taskFinished, where a logout clears the shelf and signs out of the social platforms.
 */
package com.lorrazo.cclebook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.melbeVik.data.SkyDatabase;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.view.SlidListViewAdapter;
import com.lorrazo.cclebook.view.SlideView;
import com.lorrazo.cclebook.view.TabBarView;
import com.bravedor.cclebook.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity {

	protected TabBarView mTabBarView;
	protected String[] mTabNames;
	protected FrameLayout mSlidContentView;
	/**
	 * Indexed by tab position: 0 is recommend, 1 is the grid and 2 is the shelf. Code further down
	 * reaches the shelf by index 2, so this order must stay.
	 */
	protected ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	protected Fragment mCurrentFragment;
	/**
	 * Tab positions selected at least once; only the first selection of a position adds a back
	 * stack entry.
	 */
	protected ArrayList<Integer> mIdList = new ArrayList<Integer>();
	protected SlideView mSlideView;
	SlidListViewAdapter mSlidAdapter;
	ShelfSyncHandler mShelfHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CCLebookApp) getApplication()).addActivity(this);
		SharedPreferences preferences = getSharedPreferences(
				"setting_tip", MODE_PRIVATE);
		// Sets the video tip flag back to true on every launch of this screen.
		preferences.edit().putBoolean("first_playvideo_tip", true)
		.commit();
		ImageConfigs.initImageLoader(getApplicationContext());
		// Pops one back stack entry for each fragment the manager still holds, for example when
		// the activity is recreated, before new fragments are attached.
		if (mFragmentManager != null) {
			List<Fragment> list = mFragmentManager.getFragments();
			if (list != null) {
				int cout = list.size();
				for (int i = 0; i < cout; i++) {
					mFragmentManager.popBackStack();

				}
			}
		}
		// Stored in a shared static field so other code can read the screen width.
		Config.screen_width = getWindowManager().getDefaultDisplay().getWidth();

		setContentView(R.layout.activity_main);
		mSlidContentView = (FrameLayout) findViewById(R.id.layout_menu);

		// The slide menu layout is inflated separately and then added into the menu frame.
		FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(
				R.layout.activity_slid, null);
		ListView slidLv = (ListView) layout.findViewById(R.id.sild_listview);
		mSlidAdapter = new SlidListViewAdapter(this, slidLv);
		slidLv.setAdapter(mSlidAdapter);
		mSlidContentView.addView(layout);

		mSlideView = (SlideView) findViewById(R.id.slideView);
		mTabNames = getResources().getStringArray(R.array.main_bar);
		mFragments.add(new RecommendFragment());
		GridFragment gridFm = new GridFragment();
		// Gives the grid its cell height and cell layout before it is first shown.
		gridFm.setRes(
				getResources().getDimensionPixelSize(
						R.dimen.listviewcell_classify_height),
				R.layout.listviewcell_classify);
		mFragments.add(gridFm);
		mFragments.add(new ShelfFragment());

		mTabBarView = (TabBarView) findViewById(R.id.tabBarView);
		// A selected tab gets a dark grey background with white text, an unselected one a darker
		// background with grey text. A view is inflated only when none is passed in for reuse.
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public View getSeletedView(int position, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(MainActivity.this,
							R.layout.item_tab_recommend, null);
				}
				((TextView) convertView).setText(mTabNames[position]);
				((TextView) convertView).setBackgroundColor(Color.argb(255, 51,
						51, 51));
				((TextView) convertView).setTextColor(Color.WHITE);

				return convertView;

			}

			@Override
			public View getNoSeletedView(int position, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(MainActivity.this,
							R.layout.item_tab_recommend, null);
				}
				((TextView) convertView).setText(mTabNames[position]);
				((TextView) convertView).setBackgroundColor(Color.argb(255, 34,
						33, 33));
				((TextView) convertView).setTextColor(Color.argb(255, 163, 163,
						163));
				return convertView;
			}

			@Override
			public void onFocus(View v, boolean hasFocus) {

			}

		});
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				mCurrentFragment = mFragments.get(position);
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.layout_fragment,
						mFragments.get(position));

				// Example: selecting tab 1, then tab 2, then tab 1 again pushes two back stack
				// entries; the second visit to tab 1 only replaces the fragment.
				// commitAllowingStateLoss lets the switch go through even after the state has been
				// saved.
				if (!mIdList.contains(position)) {
					mIdList.add(position);
					Bundle bundle = new Bundle();
					bundle.putString("title", mTabNames[position]);
					mFragments.get(position).setArguments(bundle);
					mFragmentTransaction.addToBackStack(null);
				}
				mFragmentTransaction.commitAllowingStateLoss();
			}

		});
		// The intent extra "fragment" picks the starting tab; a value of 0, or no extra, opens the
		// first tab.
		if (getIntent() != null
				&& getIntent().getIntExtra("fragment", 0) != 0) {
			mTabBarView.selectItem(getIntent().getIntExtra("fragment", 0));

		} else {
			mTabBarView.selectItem(0);
		}
		DataLoader.getInstance(this).startTask(
				DataLoader.getParamsOfDict(), this);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// On returning from another screen, refreshes the menu and the message count, both only
		// while a token is present.
		updateSlid();
		loadMsgNum();
	}

	public void updateSlid() {

		if (DataLoader.getInstance(this).getToken() != null) {
			mSlidAdapter.updateAdapter();
		}
	}

	public void onBtnLeftClick(View v) {
		loadMsgNum();
		mSlideView.openMenu();
	}

	public void loadData() {
		super.loadData();
		// Here loadData starts a logout request, and its result is handled in taskFinished.
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfLogout(),
				this);
	}

	private void loadMsgNum() {
		if (DataLoader.getInstance(this).getToken() != null) {
			DataLoader.getInstance(this).startTask(
					DataLoader.getParamsOfMsgCount(), this);
		}
	}

	public void updateMenu() {
		if (mSlidAdapter != null) {
			mSlidAdapter.updateAdapter();
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// An error dialog shows only once until some task succeeds: the flag is cleared after a
		// dialog is shown and set again by any non-error result. Logout errors never show a
		// dialog. In every error case the progress dialog with id 1000 is removed.
		if (result instanceof Error) {
			if (type == TaskType.TaskType_Logout
					|| CCLebookApp.getInstance().isShowErrorDialog == false) {

				removeDialog(1000);
				return;

			}

			removeDialog(1000);
			CCLebookApp.getInstance().isShowErrorDialog = false;
			showMsgDialog(((Error) result).getMessage());
		} else {
			CCLebookApp.getInstance().isShowErrorDialog = true;
			switch (type) {
			case TaskType_MessageCount:
				if (result instanceof JSONObject) {
					// The count comes from the "count" field and is 0 when that field is missing.
					mSlidAdapter.setMsgNum(((JSONObject) result)
							.optInt("count"));
				}
				break;
			case TaskType_Logout: {
				removeDialog(1000);
				mSlidAdapter.updateAdapter();
				// After logout this clears the cached shelf, sends a broadcast telling listeners
				// to clear the bookshelf, and removes the stored account for each social platform.
				// Only the Facebook removal is guarded against exceptions.
				CacheHandler.getInstance().resetBookShelf();

				Intent intent = new Intent();
				intent.setAction("Broadcast_Clean_Bookself");
				sendBroadcast(intent);
				try {
					ShareSDK.getPlatform(Facebook.NAME).removeAccount(true);
				} catch (Exception e) {

					e.printStackTrace();
				}

				ShareSDK.getPlatform(Twitter.NAME).removeAccount(true);
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				qq.removeAccount(true);
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.removeAccount(true);
				ShareSDK.removeCookieOnAuthorize(true);

				break;
			}
			default:
				break;
			}
		}
	}

	public void onBtnRightClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("title", getResources().getString(R.string.search));
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
	}

	public void selectPage(int position) {

		mTabBarView.selectItem(position);

	}

	@Override
	public void onResume() {
		super.onResume();
		mSlidAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the shelf shows a folder, every key event sends a broadcast asking the shelf to
		// close its editor and is not passed on. As a result, back closes the folder first instead
		// of offering to exit.
		if (mCurrentFragment instanceof ShelfFragment) {
			ShelfFragment shelfFragment = (ShelfFragment) mFragments.get(2);
			boolean isShowFolder = shelfFragment.getIsShowFolder();
			if (isShowFolder) {
				Intent intent = new Intent();
				intent.setAction("Broadcast_Close_Bookself_Editor");
				sendBroadcast(intent);

				return false;
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			showExitAlertDialog();
			// Consumed: the dialog decides, so the default back handling does not run under it.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	protected void showExitAlertDialog() {
		// Confirming finishes the activity, releases the database and ends the process; cancelling
		// only closes the dialog.
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getResources().getString(R.string.exit))
				.setMessage(getResources().getString(R.string.canc_or_not))
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 取消按钮事件

							}
						})
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 确定按钮事件,强制结束
								finish();
								SkyDatabase.recycle();
								System.exit(0);

							}
						}).show();

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to all three fragments, so each fragment also sees results for
		// requests it did not start and has to tell them apart by request code.
		for (Fragment f : mFragments) {
			f.onActivityResult(requestCode, resultCode, data);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CCLebookApp) getApplication()).removeActivity(this);
	}

	public void finishAsync() {
		// Delegates to the shelf fragment at index 2.
		ShelfFragment fm = ((ShelfFragment) mFragments.get(2));
		fm.finishAsync();
	}

	/**
	 * Made again for each user who logs in: a handler keeps the folder of the user it was made for.
	 */
	public ShelfSyncHandler getShelfSyncHandler() {
		if (mShelfHandler == null || !DataLoader.getInstance(this).getUsername().equals(mShelfHandler.mBookCache.mUserName)) {
			mShelfHandler = new ShelfSyncHandler(this);
		}
		return mShelfHandler;
	}

}
