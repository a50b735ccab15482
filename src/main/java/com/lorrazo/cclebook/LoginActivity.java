/*
 * Runs the login screen: it checks that the account and password are filled, sends a login request
 * through the shared data loader and, when the result returns, stores the token and user name in
 * the saved info, then closes itself and the social login screen. Other buttons open the web view
 * screen with one of three pages: the contact page chosen by language, the forgotten-password
 * page, or the registration page with the typed email and password encrypted and URL-encoded as
 * query parameters. The activity registers with the application on create and unregisters on
 * destroy, where it also cancels any login task still running.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.data.SaveInfo;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends NavigationActivity {
	/**
	 * Language index from getLanguageIndex: 0 is English, 1 is simplified Chinese and 2 is
	 * anything else. It is refreshed on each contact-us click.
	 */
	int languageType = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CCLebookApp) getApplication()).addActivity(this);
		setContentView(R.layout.activity_login);
		setTitle(getString(R.string.login_title));

	}

	public void onLoginClick(View v) {

		// Input that is blank after trimming, such as three spaces, counts as empty, and only the
		// first missing field is reported.
		if (((EditText) findViewById(R.id.user_name_editText1)).getText()
				.toString().trim().equalsIgnoreCase("")) {
			showMsgDialog(getString(R.string.login_account_tip));

		} else if (((EditText) findViewById(R.id.user_pass_editText2))
				.getText().toString().trim().equalsIgnoreCase("")) {
			showMsgDialog(getString(R.string.login_pwd_tip));

		} else {
			loadData();
		}
	}

	public void loadData() {
		// Calls the base class first, then starts the login task with this activity as listener,
		// so the result arrives in taskFinished.
		super.loadData();
		String name = ((EditText) findViewById(R.id.user_name_editText1))
				.getText().toString().trim();
		String pwd = ((EditText) findViewById(R.id.user_pass_editText2))
				.getText().toString().trim();
		DataLoader.getInstance(this).startTask(
				DataLoader.getParamsOfLogin(name, pwd, 0, null), this);

	}

	public void onContactUsClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("title", getResources().getString(R.string.contact_us));
		// Picks one of three bundled pages from assets; any language that is neither English nor
		// simplified Chinese gets the plain contact page.
		languageType = getLanguageIndex();
		if (languageType == 0) {
			intent.putExtra("textHtml", Utils.getFromAssets(mContext,
					"contact_en.htm"));
		} else if (languageType == 1) {
			intent.putExtra("textHtml", Utils.getFromAssets(mContext,
					"contact_zh-rCN.htm"));
		} else {
			intent.putExtra("textHtml", Utils.getFromAssets(mContext,
					"contact.htm"));
		}
		startActivity(intent);
	}

	public void onForgetPwd(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("title",
				getResources().getString(R.string.page_title_2));
		String url = DataLoader.getForgetpwdUrl();
		intent.putExtra("url", url);
		startActivity(intent);
	}

	public void onRegisterClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("title",
				getResources().getString(R.string.page_title_1));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String email = ((EditText) findViewById(R.id.user_name_editText1))
				.getText().toString().trim();
		String pwd = ((EditText) findViewById(R.id.user_pass_editText2))
				.getText().toString();
		// The query starts with "?" and gets an "&" only when both values are present. Email only
		// gives "?email=E", password only gives "?password=P", both give "?email=E&password=P",
		// and neither leaves a bare "?".
		String url = DataLoader.getRegUrl() + "?";
		if (!email.equalsIgnoreCase("")) {
			url = url + "email=" + encodeStr(email);
		}
		if (!pwd.equalsIgnoreCase("")) {
			if (!email.equalsIgnoreCase("")) {
				url = url + "&password=" + encodeStr(pwd);
			} else {
				url = url + "password=" + encodeStr(pwd);
			}
		}
		intent.putExtra("url", url);
		startActivity(intent);
	}

	public String encodeStr(String params) {
		String p = params;
		// Encrypts first, then URL-encodes the result. If either step throws, the value built so
		// far is returned, which is either the raw input or the encrypted text not yet encoded.
		try {
			p = Des3Utils.encode(params);
			p = URLEncoder.encode(p);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return p;

	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// An Error result closes the progress dialog with id 1000 and shows its message; any other
		// result is handled by task type.
		if (result instanceof Error) {
			removeDialog(1000);
			showMsgDialog(((Error) result).getMessage());
		} else {
			switch (type) {
			case TaskType_Login: {
				// Clears empty book shelf records before the result is even checked.
				CacheHandler.getInstance().deleteNullBookShelf(this);
				removeDialog(1000);
				if (result instanceof JSONObject) {
					JSONObject loginObj = (JSONObject) result;
					if (loginObj != null) {
						// Starts from the stored info so the screen size saved at start is kept.
						SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(this);
						saveInfo.token = loginObj.optString("UserToken");
						saveInfo.uername = loginObj.optString("Username");
						// A missing Completeinfo or a value of "0" marks the profile complete. A
						// value of "1" marks it incomplete and opens the registration page with
						// type=2 and the token the data loader currently holds. Any other value
						// leaves the stored flag unchanged.
						if (!loginObj.has("Completeinfo")) {
							saveInfo.iscompleteinfo = true;
						} else {
							if (loginObj.optString("Completeinfo")
									.equalsIgnoreCase("0")) {
								saveInfo.iscompleteinfo = true;
							} else if (loginObj.optString("Completeinfo")
									.equalsIgnoreCase("1")) {
								saveInfo.iscompleteinfo = false;
								Intent intent = new Intent(this,
										WebViewActivity.class);
								String url = DataLoader.getRegUrl()
										+ "?type=2&token="
										+ DataLoader.getInstance(this)
												.getToken();
								intent.putExtra("url", url);
								startActivity(intent);
							}

						}
						// Saves only after all fields are set, then finishes this screen and
						// removes the social login screen from the application's activity list.
						DataLoader.getInstance(this).saveSaveInfo(saveInfo);
						finish();
						((CCLebookApp) getApplication())
								.removeActivityByName(SocialLoginActivity.class
										.getName());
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
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending login task when this screen is destroyed.
		DataLoader.getInstance(this).cancelTask(TaskType.TaskType_Login);
		((CCLebookApp) getApplication()).removeActivity(this);
	}

	private int getLanguageIndex() {
		// A stored language choice wins. With none stored, the device locale decides: zh_CN gives
		// simplified Chinese, any other zh_ locale such as zh_TW gives traditional Chinese, and
		// everything else gives English.
		String language = CacheHandler.getInstance().getLocalLanguage(mContext);
		if (language == null) {
			String localLanguage = Locale.getDefault().toString();
			if(localLanguage.startsWith("zh_") ){
				if(localLanguage.equalsIgnoreCase("zh_CN")){
					language = Language.SIMPLIFIED_CHINESE.name();
				}else{
					language = Language.TRADITIONAL_CHINESE.name();
				}
			}else{
				language = Language.ENGLISH.name();
			}
		}
		return language.equals(Language.ENGLISH.name()) ? 0 : (language.equals(Language.SIMPLIFIED_CHINESE.name())? 1:2);
	}
}
