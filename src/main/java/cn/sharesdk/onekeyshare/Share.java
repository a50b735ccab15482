/*
 * Builds share content and opens the one-key share panel. The reader and settings entry points
 * each choose a link: the cached app download URL if it is set, or a fixed fallback. Both then
 * pass everything through showShareDialog to showSDKShare, which configures a new OnekeyShare and
 * shows it. When the content is not the app itself, the stock Facebook entry is hidden and
 * replaced by a custom one. That custom entry reports its outcome to the caller's Handler as one
 * of the three message codes.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.utils.UIHandler;
import com.lorrazo.cclebook.data.CacheHandler;
import com.bravedor.cclebook.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Share {
	/**
	 * Message codes sent with sendEmptyMessage to the caller's Handler by the custom Facebook
	 * entry, so a handler should compare msg.what against these three values.
	 */
	public static final int SHARE_SUCESS = 100;
	public static final int SHARE_CANCEL = 101;
	public static final int SHARE_FAIL = 102;

	/**
	 * 分享内容
	 * @param context  上下文
	 * @param extText  内容
	 * @param bookName  书名
	 * @param imageStr   发送图片
	 * @param handler   发送成功结果回调
	 */
	public static void showShareByReader(Context context, String extText, String bookName, String imageStr , final Handler handler) {
		// Wraps the book name in corner brackets before the localized share suffix; a book named X
		// gives 「X」 followed by that string.
		String title = "「" + bookName + "」"+context.getString(R.string.share);

		String linkUrl;
		 
		// The body is the caller's text, a CRLF line break, then the share_from string, the app
		// name, the book name in 《》 and the share_link string.
		String text = extText+"\r\n"+ context.getString(R.string.share_from)+context.getString(R.string.app_name)+"《"+bookName+"》"+context.getString(R.string.share_link);

		// Uses the cached download URL only when it is non-null and non-empty; otherwise it falls
		// back to the fixed address below.
		if(CacheHandler.getInstance().getAppDownUrl()!=null&&CacheHandler.getInstance().getAppDownUrl().length() > 0){
			linkUrl = CacheHandler.getInstance().getAppDownUrl();
		}
		else{
			linkUrl = "http://app-download.example/";
		}


		// Reader shares always pass isShareApp as false, so the Facebook entry is always swapped
		// for the custom one.
		showShareDialog(context, title , text , imageStr , linkUrl, false, handler);
	}


	/**
	 * 分享内容
	 * @param context  上下文
	 * @param title  标题
	 * @param shareText  内容
	 * @param imageStr   图片
	 * @param isShareApp   是否是分享app
	 * @param handler   发送成功结果回调
	 */
	public static void showShareBySetting(Context context, String title,
			String shareText, String imageStr, boolean isShareApp , Handler handler) {

		String linkUrl;
		// Same link rule as showShareByReader; change both copies together if the rule changes.
		if(CacheHandler.getInstance().getAppDownUrl()!=null&&CacheHandler.getInstance().getAppDownUrl().length() > 0){
			linkUrl = CacheHandler.getInstance().getAppDownUrl();
		}
		else{
			linkUrl = "http://app-download.example/";
		}

		showShareDialog(context, title, shareText, imageStr, linkUrl, isShareApp, handler);
	}

	/**
	 * 分享内容
	 * @param context  上下文
	 * @param title  标题
	 * @param shareText  内容
	 * @param imageStr   图片
	 * @param linkUrl   链接
	 * @param isShareApp   是否是分享app
	 * @param handler   发送成功结果回调
	 */
	private static void showShareDialog(Context context, String title,
			String shareText, String imageStr, String linkUrl, boolean isShareApp, Handler handler) {
        
		// Passes every argument through unchanged.
		showSDKShare(context, title ,shareText , imageStr, linkUrl , isShareApp, handler);
	}

	
	/**
	 * 分享内容
	 * @param context  上下文
	 * @param title  标题
	 * @param shareText  内容
	 * @param imageStr   图片
	 * @param linkUrl   链接
	 * @param isShareApp   是否是分享app
	 * @param handler   发送成功结果回调
	 */
	public static void showSDKShare(final Context context, final String title, final String shareText, String imageStr, String linkUrl , boolean isShareApp , final Handler handler){  
		 
        // A fresh OnekeyShare is built on each call, so no configuration carries over from one
        // share to the next.
        OnekeyShare oks = new OnekeyShare();  
		  
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		
		// Hides the built-in Facebook platform and adds a custom logo with its own click handler
		// in its place, so Facebook results can be routed to the caller's handler.
		if(!isShareApp){   //如果不是分享APP ，那么就屏蔽facebook
			oks.addHiddenPlatform(Facebook.NAME);
			Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_classic_facebook);
			String label = "Facebook";
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					// Only the share text goes to Facebook; the title, link and image set on oks
					// below are not part of this post.
					Facebook.ShareParams sp = new Facebook.ShareParams();
			        sp.setText(shareText);
			        
					ShareSDK.getPlatform(Facebook.NAME).share(sp);
					Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
					// Each callback maps to one message code. handler must be non-null on this
					// path, or the callback throws.
					facebook.setPlatformActionListener(new PlatformActionListener() {
							
								@Override
								public void onError(Platform platform, int i, Throwable throwable) {
									handler.sendEmptyMessage(SHARE_FAIL);
									
								}
							
						
								@Override
								public void onComplete(Platform platform,
										int i, HashMap<String, Object> hashMap) {
									 
									handler.sendEmptyMessage(SHARE_SUCESS);
								}
							
						
								@Override
								public void onCancel(Platform platform, int i) {
									handler.sendEmptyMessage(SHARE_CANCEL);
									
								}
							});
						 

					// UIHandler posts the callback so the toast is shown on the UI thread.
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								Toast.makeText(context, R.string.ssdk_oks_sharing, Toast.LENGTH_SHORT).show();
								return false;
							}
						});
				}
			};
			oks.setCustomerLogo(enableLogo, label, listener);
		}
		 
        oks.setTitle(title);
        oks.setTitleUrl(linkUrl);  
	    oks.setUrl(linkUrl);   
	    oks.setText(shareText);  
	    // Sets the image path only when one is given, so a null imageStr still yields a text-only
	    // share.
	    if(imageStr != null) {  
	       oks.setImagePath(imageStr);
	    }
	    
	    oks.setLatitude(23.169f);  
	    oks.setLongitude(112.908f);
	    
	    // Shows the panel with everything configured above, so every setter must run before this
	    // call.
	    oks.show(context);
	    
	} 

	/**
	 * Reads the signing certificates of the package named below and runs each one through a SHA
	 * digest; a missing package or algorithm only prints a message.
	 */
	public void getFaceBookHashKey(Context context){
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo("com.bravedor.cclebook", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
				}
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("get hash key fail");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("get hash key fail");
		}



	}
}
