package com.lorrazo.cclebook;

import java.net.URLEncoder;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.SaveInfo;

/**
 * Web page screen: a server page ("url") or given HTML ("textHtml", e.g. an asset or an image).
 * Extras "email" and "nickName" are passed on to the page as query parameters.
 * <p>
 * A page reports its outcome by navigating to an openItem:// address:
 * <ul>
 * <li>openItem://bought[?id=1,2] - purchase done: Broadcast_Update_Needbuy is sent for each id
 * (default: the "id" extra), result 1005, screen closed;</li>
 * <li>openItem://login[?token=T&amp;username=U] - registration or profile completed: the login is
 * saved (defaults: the "token" extra or the current token, the "nickName" extra or the current
 * user), the login screens and this one are closed;</li>
 * <li>openItem://close - result 1005, screen closed.</li>
 * </ul>
 */
public class WebViewActivity extends NavigationActivity {

	protected WebView mWebView;
	protected ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
		mWebView = (WebView) findViewById(R.id.webview_view);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		// Message texts come with white links, so they are shown on the dark screen background.
		if (mIntent.getBooleanExtra("fromMsg", false)) {
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		}

		String html = mIntent.getStringExtra("textHtml");
		String url = mIntent.getStringExtra("url");
		if (html != null) {
			mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		} else if (url != null) {
			url = addParam(url, "email", mIntent.getStringExtra("email"));
			url = addParam(url, "nickname", mIntent.getStringExtra("nickName"));
			mWebView.loadUrl(url);
		}
	}

	private static String addParam(String url, String name, String value) {
		if (value == null || value.length() == 0) {
			return url;
		}
		try {
			return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {
			return url;
		}
	}

	/** Handles the openItem:// addresses of the class comment; other addresses load in the page. */
	protected boolean handleUrl(String url) {
		if (!url.toLowerCase().startsWith("openitem://")) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String action = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
		if (action.equals("bought")) {
			String ids = uri.getQueryParameter("id");
			if (ids == null) {
				ids = mIntent.getStringExtra("id");
			}
			for (String id : (ids == null ? "" : ids).split(",")) {
				if (id.length() > 0) {
					Intent intent = new Intent("Broadcast_Update_Needbuy");
					intent.putExtra("id", id);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}
			setResult(Config.ResultCode_Web);
			finish();
		} else if (action.equals("login")) {
			saveLogin(uri.getQueryParameter("token"), uri.getQueryParameter("username"));
			finish();
		} else if (action.equals("close")) {
			setResult(Config.ResultCode_Web);
			finish();
		}
		return true;
	}

	private void saveLogin(String token, String username) {
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(this);
		if (token == null || token.length() == 0) {
			token = mIntent.getStringExtra("token") != null ? mIntent.getStringExtra("token") : saveInfo.token;
		}
		if (username == null || username.length() == 0) {
			username = mIntent.getStringExtra("nickName") != null ? mIntent.getStringExtra("nickName") : saveInfo.uername;
		}
		if (token == null) {
			return;
		}
		saveInfo.token = token;
		saveInfo.uername = username;
		saveInfo.iscompleteinfo = true;
		DataLoader.getInstance(this).saveSaveInfo(saveInfo);
		CCLebookApp app = (CCLebookApp) getApplication();
		app.removeActivityByName(LoginActivity.class.getName());
		app.removeActivityByName(SocialLoginActivity.class.getName());
	}
}
