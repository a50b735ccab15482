/*
 * Signs the user in through ShareSDK social platforms and turns a successful authorization into
 * the app's own login request. onCreate initialises MobSDK and clears stored accounts for the four
 * platforms. initView reveals the QQ and WeChat buttons only when those apps are installed. A
 * click starts platform authorization. The platform callbacks post messages to handler, which
 * closes the progress dialog or shows a toast. onComplete sends a login task with the platform
 * user id, and taskFinished either saves the returned token and name or opens a registration web
 * page on first login.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.MobSDK;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.SaveInfo;
import com.lorrazo.cclebook.data.TaskType;
import com.bravedor.cclebook.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SocialLoginActivity extends NavigationActivity implements Handler.Callback, View.OnClickListener, PlatformActionListener {
	/**
	 * Marks messages posted to handler; arg1 holds 1 for complete, 2 for error and 3 for cancel.
	 */
	private static final int MSG_ACTION_CCALLBACK = 2;
	private String mNickName;
	private String mUserEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CCLebookApp) getApplication()).addActivity(this);
		setContentView(R.layout.activity_social_login);
		MobSDK.init(this.getApplicationContext());
		
		try {
			// Facebook removal is guarded, so a failure there still lets the other platforms be
			// cleared.
			ShareSDK.getPlatform(Facebook.NAME).removeAccount(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ShareSDK.getPlatform(Twitter.NAME).removeAccount(true);
		ShareSDK.getPlatform(QQ.NAME).removeAccount(true);
		ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
		ShareSDK.removeCookieOnAuthorize(true);
		
		initView();
	}
	
	protected void initView(){
		((TextView)findViewById(R.id.textView_title)).setText(getString(R.string.social_login));
		// QQ and WeChat buttons become visible only if their package is found; otherwise they stay
		// as the layout sets them.
		List<PackageInfo> list = getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (Iterator<PackageInfo> it = list.iterator(); it.hasNext();) {
			PackageInfo packageInfo = it.next();
			if(packageInfo.packageName.equalsIgnoreCase("com.tencent.mobileqq")){
				findViewById(R.id.qq).setVisibility(View.VISIBLE);
			}
			if(packageInfo.packageName.equalsIgnoreCase("com.tencent.mm")){
				findViewById(R.id.wechat).setVisibility(View.VISIBLE);
			}
		}
		//加下划线
		TextView emailLogin = (TextView) findViewById(R.id.social_email_login);
		emailLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.twitter:
			loginWithPlatform(Twitter.NAME);
			break;
		case R.id.facebook:
			loginWithPlatform(Facebook.NAME);
			break;
		case R.id.qq:
			loginWithPlatform(QQ.NAME);
			break;
		case R.id.wechat:
			loginWithPlatform(Wechat.NAME);
			break;
		case R.id.social_email_login:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void loginWithPlatform(String name){
		// Dialog 1000 stays up until handler or taskFinished removes it.
		showCustomDialog(1000);
		Platform plat = ShareSDK.getPlatform(name);
		ShareSDK.removeCookieOnAuthorize(true);
		// Dropping the cached account forces a fresh authorization. showUser then asks for the
		// user's profile and reports to onComplete, onError or onCancel.
		plat.removeAccount(true);
		plat.setPlatformActionListener(this);
		plat.showUser(null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		handler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		// arg1 of 1 makes handler leave the dialog showing while the login task runs.
		handler.sendMessage(msg);
		System.out.println("===" + "res> " + res);
		// String concatenation turns a missing email into the text "null", which taskFinished
		// filters out before passing it on.
		mUserEmail = "" + res.get("email");
		mNickName = platform.getDb().getUserName();
		String userId;
		// WeChat's id comes from the "openid" entry of the result map; the other platforms read it
		// from the platform database.
		if(platform.getName().equals(Wechat.NAME)){
			userId = (String) res.get("openid");
		}else{
			userId = platform.getDb().getUserId();
		}
		System.out.println("===" + "userId> " + userId + "===email> " + mUserEmail + "===name " + mNickName);
		// Login type codes are Twitter 1, Facebook 2, QQ 3 and WeChat 4, with 0 otherwise. The
		// user id fills both the first and second login parameters.
		int loginType = 0;
		if(platform.getName().equals(Twitter.NAME)){
			loginType = 1;
		}else if(platform.getName().equals(Facebook.NAME)){
			loginType = 2;
		}else if(platform.getName().equals(QQ.NAME)){
			loginType = 3;
		}else if(platform.getName().equals(Wechat.NAME)){
			loginType = 4;
		}
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfLogin(userId, userId, loginType, mUserEmail), this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		handler.sendMessage(msg);
		ShareSDK.logDemoEvent(4, platform);
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any result other than completion closes the dialog, but only errors also show a
			// toast.
			if(msg.arg1 != 1){
				removeDialog(1000);
			}
			switch (msg.arg1) {
			case 2: // 失败
				showToast(getString(R.string.empower_fail));
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CCLebookApp) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		if(result instanceof Error){
			// An Error result closes the dialog and shows the error's message.
			removeDialog(1000);
			showMsgDialog(((Error)result).getMessage());
		}else{
			JSONObject obj = null;
			if(result instanceof JSONObject){
				obj = (JSONObject)result;
			}
			switch (type) {
			case TaskType_Login:
				removeDialog(1000);
				if(obj!=null){
					// A "Firstlogin" of "0" stores the token and username, falling back to the
					// platform nickname when the name is empty. Completeinfo, when absent or "0",
					// becomes true and "1" becomes false; any other value leaves it unchanged. The
					// activity then finishes.
					if(obj.optString("Firstlogin").equalsIgnoreCase("0")){
						SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(this);
						saveInfo.token = obj.optString("UserToken");
						saveInfo.uername = obj.optString("Username");
						if(saveInfo.uername==null || saveInfo.uername.equalsIgnoreCase("")){
							saveInfo.uername = mNickName;
						}
						if(!obj.has("Completeinfo"))
							saveInfo.iscompleteinfo = true;
						else
							if(obj.optString("Completeinfo").equalsIgnoreCase("0"))
								saveInfo.iscompleteinfo = true;
							else if(obj.optString("Completeinfo").equalsIgnoreCase("1"))
								saveInfo.iscompleteinfo = false;
						DataLoader.getInstance(this).saveSaveInfo(saveInfo);
						this.finish();
					}else if(obj.optString("Firstlogin").equalsIgnoreCase("1")){
						Intent intent = new Intent(SocialLoginActivity.this, WebViewActivity.class);
						String url = DataLoader.getRegUrl() +"?type=1&token=" + obj.optString("UserToken");
						if(mUserEmail!=null&&!mUserEmail.equalsIgnoreCase("")&&!(mUserEmail.equalsIgnoreCase("null")))
							intent.putExtra("email", mUserEmail);
						intent.putExtra("url", url);
						intent.putExtra("token", obj.optString("UserToken"));
						intent.putExtra("nickName", obj.optString("Username"));
						intent.putExtra("isLogin", true);
						startActivity(intent);
					}
				}
				// Runs after every non-error login result, including one with no JSON object.
				CacheHandler.getInstance().deleteNullBookShelf(this);
				break;
			default:
				break;
			}
		}
	}
}
