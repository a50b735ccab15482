/*
 * Builds and runs the reader app's server calls, and opens books, dictionaries and videos. Each
 * static builder returns a HashMap describing one call. In that map "url" is the endpoint and
 * "taskType" picks the handling; keys prefixed "header_" become request headers and keys prefixed
 * "params_" become query parameters. Other keys such as filePath, dirPath, jsobject and postParams
 * are read only by getResult. startTask or startTaskOldApi runs a map as a task that calls
 * getResult on a worker; the builders read the token through the static singleton, so getInstance
 * must have run before any of them.
 */
package com.lorrazo.cclebook.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melbeVik.BookViewActivity;
import com.melbeVik.TestActivity;
import com.widget.BaseTransparentDialog;
import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.ImageConfigs;
import com.lorrazo.cclebook.SocialLoginActivity;
import com.lorrazo.cclebook.VideoPlayActivity;
import com.lorrazo.cclebook.reader.BookActivity;
import com.lorrazo.cclebook.reader.DictionaryActivity;
import com.lorrazo.cclebook.reader.data.SearchOrderType;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.FileTransfers;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.utils.ZipUtils;
import com.bravedor.cclebook.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader{
	/**
	 * Created lazily by getInstance; the static builders read the token through this field, so
	 * they need getInstance to have been called first.
	 */
	private static DataLoader dataloader;
	public static final String serverUrl = "http://reader-books.example/mobile/";
	
	/**
	 * Id that marks the bookshelf in backup and restore; getResult compares params_id against the
	 * same "-1" to tell the shelf file from a zipped notes folder.
	 */
	public static final String Shelf_Id = "-1";

	public static final boolean isTest = false;
	public static final boolean testLocalBook = false;
	
	private Context mContext;
	/**
	 * At most one entry per TaskType; startTask refuses a second request of a type that already
	 * has an entry.
	 */
	private HashMap<TaskType, NetWorkTask> mTaskMap = new HashMap<TaskType, NetWorkTask>();
	/**
	 * Cached login state (token, username, screen size), loaded from CacheHandler at construction
	 * and replaced through saveSaveInfo.
	 */
	private SaveInfo mSaveInfo=null;
	
	/**
	 * Holds the most recent Wi-Fi warning dialog and its view; showTipDialog replaces both on each
	 * call, and the button handlers dismiss whatever the field holds when clicked.
	 */
	static BaseTransparentDialog tipDialog;
	static View tip_view;
	
	/**
	 * Set to true by downLoadBook when a download the user is told about starts.
	 */
	public static boolean isRefresh = false;
	
	private DataLoader(Context mContext) {
		super();
		// Only the application context is kept, so the long-lived singleton does not hold an
		// Activity.
		this.mContext = mContext.getApplicationContext();
		mSaveInfo = CacheHandler.getInstance().getSaveInfo(mContext);
	}
	
	/**
	 * Not synchronized; the first caller's context fixes the instance and later contexts are
	 * ignored.
	 */
	public static DataLoader getInstance(Context mContext) {
		if(dataloader==null)
		{
			dataloader = new DataLoader(mContext.getApplicationContext());
		}
		return dataloader;
	}
	
	/**
	 * Updates the in-memory copy and persists it, so getToken sees the new value at once and after
	 * a restart.
	 */
	public void saveSaveInfo(SaveInfo saveInfo)
	{
		this.mSaveInfo = saveInfo;
		CacheHandler.getInstance().saveSaveInfo(mContext, saveInfo);
	}
	
	public String getToken()
	{
		// Null when nothing was cached; builders treat that as logged out and leave out the token
		// header.
		return mSaveInfo==null?null:mSaveInfo.token;
	}
	
	public String getUsername()
	{
		// Returns the placeholder "unkown" when nothing is cached.
		return mSaveInfo==null?"unkown":mSaveInfo.uername;
	}
	
	
	 /**
	  * 获取登陆地址和先关参数
	  */
	 public static HashMap<String, Object> getParamsOfLogin(String username,String password,int isPerson,String facebookEmail)
	 {

		// Password handling depends on login type: isPerson 0 sends the MD5 string of the
		// password, left as passed in if hashing throws. Any other value is a social login, where
		// the password header carries the 3DES encoding of the username. That branch adds the
		// email header only when facebookEmail is non-empty and not the text "null".
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "user/login.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-Username", username);
		params.put("header_XPS-Logintype", ""+isPerson);
		
		if(isPerson==0)
		{
			try {
				password = MD5.getStringMD5String(password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			if(facebookEmail!=null&&!facebookEmail.equalsIgnoreCase("")&&!facebookEmail.equalsIgnoreCase("null"))
			{
				params.put("header_XPS-Loginemail", facebookEmail);
			}
			try {
				password = Des3Utils.encode(username);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		params.put("header_XPS-Password", password);

		// The task type keys startTask's duplicate check and selects the branch taken in
		// getResult.
		params.put("taskType", TaskType.TaskType_Login);
		return params;
	}
	
	 /**
	  * 获取登出地址和先关参数
	  */
 public static HashMap<String, Object> getParamsOfLogout()
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "user/logout.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 // A null token still creates the key; getResult overwrites this header with the stored token
	 // whenever one exists.
	 params.put("header_XPS-UserToken", dataloader.getToken());

	 params.put("taskType", TaskType.TaskType_Logout);
	 return params;
 }
 
	 /**
	  * 获取消息详情地址和先关参数
	  */
	public static HashMap<String, Object> getParamsOfUserMsgDetail(String mId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/usermsgdetail.do";
		urlStr = "http://reader-books.example/mobile/" + urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("params_id",mId);
		params.put("taskType", TaskType.TaskType_UserMsgDetail);
		return params;
	}
	 
	 /**
	  * 获取信息列表地址和先关参数
	  */
	 public static HashMap<String, Object> getParamsOfMsg(int pageNo,int pageSize)
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/usermsglist.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		// In getResult these become "pageNo=..&pageSize=..&" in the query, ordered by HashMap
		// iteration rather than insertion.
		params.put("params_pageNo", pageNo);
		params.put("params_pageSize", pageSize);
		params.put("taskType", TaskType.TaskType_Message);
		return params;
	}

	 /**
	  * 删除消息地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfDeleteMsg(String mId)
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/deleteusermsg.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("params_id",mId);
		params.put("taskType", TaskType.TaskType_MessageDel);
		return params;
	}

	 /**
	  * 获得消息条数地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfMsgCount()
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/waitreadcount.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("taskType", TaskType.TaskType_MessageCount);
		return params;
	}

	 /**
	  * 获得FAQ地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfFAQ()
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/faqlist.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("taskType", TaskType.TaskType_Faq);
		return params;
	}
	 
	 /**
		 * 获得FAQ地址和参数
		 */
		public static HashMap<String, Object> getParamsOfFAQDetail(String faqID)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			String urlStr = "book/faqdetail.do";
			urlStr = "http://reader-books.example/mobile/"+urlStr;
			params.put("url", urlStr);
			params.put("header_XPS-UserToken", dataloader.getToken());
			params.put("params_id", faqID);
			params.put("taskType", TaskType.TaskType_FaqDetail);
			return params;
		}
	 

	 /**
	  * 获得设备列表地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfDev()
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/deviceidlist.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("taskType", TaskType.TaskType_Dev);
		return params;
	}
	 
	 /**
	  * 删除设备地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfDelDev(JSONObject obj)
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/deletedeviceid.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		
		// A missing "id" gives the empty string from optString; a null obj stores a null value,
		// which getResult skips when building the query.
		Object id = obj != null ? obj.optString("id") : obj;
		params.put("params_id", id);
		
		params.put("taskType", TaskType.TaskType_DevDel);
		return params;
	}
	 
	 /**
	  * 添加收藏地址和参数
	  */
	 public static HashMap<String, Object> getParamsOfFav(JSONObject obj)
	 {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/fav.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		// Stored under an unprefixed key so it is not sent; getResult uses it to save the
		// favourite locally when no token exists.
		params.put("jsobject", obj);
		
		Object id = obj!=null?obj.optString("id"):obj;
		params.put("params_id", id);

		params.put("taskType", TaskType.TaskType_Fav);
		return params;
	}
	 
/**
 * 删除收藏夹地址和参数
 */
 public static HashMap<String, Object> getParamsOfDeleteFav(String id)
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "book/fav.do";
	 
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 // No token header is put here; getResult adds the stored token to the request anyway when one
	 // exists.
	 params.put("params_id", id);
	 params.put("params_opt", "del");

	 params.put("taskType", TaskType.TaskType_FavDel);
	 return params;
}
 
 /**
  * 获得收藏详情地址和参数
  */
 public static HashMap<String, Object> getParamsOfFavs(Context context)
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/fav.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	params.put("header_XPS-UserToken", dataloader.getToken());
	
	// Builds a comma list with a trailing comma: cached ids 5 and 9 give "5,9,", and an empty
	// cache gives "".
	String idstr = "";
	JSONArray arr = CacheHandler.getInstance().getFavJSArr(context);
	for(int i = 0;i<arr.length();i++)
	{
		idstr +=arr.optJSONObject(i).optString("id")+",";
	}
	params.put("params_id", idstr);

	params.put("taskType", TaskType.TaskType_Fav);
	return params;
}

 
public static String getRegUrl()
{
	String urlStr = "user/reg.do";
	return "http://reader-books.example/mobile/"+urlStr;
}

public static String getDownLoadUrl(String id)
{
	// Unlike the map builders this returns a finished URL; downLoadBook hands it to
	// CCLFileTransfer.
	String urlStr = "book/dl.do?id=%s";
	urlStr = String.format(urlStr,id);
	return "http://reader-books.example/mobile/"+urlStr;
}

public static String getChangepwdUrl(Context context)
{
	String urlStr = "user/changepwd.do?token=%s&deviceid=%s";
	// Token and device id go into the query; a null token is formatted as the text "null".
	urlStr = String.format(urlStr,new Object[]{dataloader.getToken(),Utils.getHardwareID(context)});
	return "http://reader-books.example/mobile/"+urlStr;
}

public static String getQrcodeUrl(Context context)
{
	String urlStr = "user/qrcode.do?token=%s&deviceid=%s";
	urlStr = String.format(urlStr,new Object[]{dataloader.getToken(),Utils.getHardwareID(context)});
	return "http://reader-books.example/mobile/"+urlStr;
}

public static String getForgetpwdUrl()
{
	String urlStr = "user/forgetpwd.do";
	return "http://reader-books.example/mobile/"+urlStr;
}

//==================================Sync===========================================

	 /**
	  * 备份数据
	  */
	 public static HashMap<String, Object> getParamsOfBackupdt(String diffdt)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "sync/backupdt.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		params.put("header_XPS-UserToken", dataloader.getToken());
		params.put("params_id", diffdt);

		params.put("taskType", TaskType.TaskType_Backupdt);
		return params;
	}

//================================Book===========================================
	
/**
 * 删除书籍地址和参数
 */
 public static HashMap<String, Object> getParamsOfBookDel(String download_ids)
{
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "/book/dl.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 params.put("header_XPS-UserToken", dataloader.getToken());
	 // Same endpoint as the isdl query; opt=del turns it into a removal of the given download ids.
	 params.put("params_id", download_ids);
	 params.put("params_opt", "del");
	
	 params.put("taskType", TaskType.TaskType_BookDel);
	 return params;
}

//================================Sync==========================================
 
 /**
  * 备份数据地址和参数
  */
 public static HashMap<String, Object> getParamsOfBackup(String isShelf,String filePath,String dirPath)
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "sync/backup.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 // The token header is added only when logged in; filePath and dirPath are unprefixed, so they
	 // stay local and drive the zip and unzip steps in getResult.
	 if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	 if (isShelf != null) {
		 // Pass Shelf_Id ("-1") for the shelf file and a book id for that book's notes folder;
		 // getResult casts and compares this value.
		 params.put("params_id", isShelf);
	 }
	 params.put("filePath", filePath);
	 params.put("dirPath", dirPath);

	 params.put("taskType", TaskType.TaskType_Backup);
	 return params;
}
 
 /**
  * 重置数据地址和参数
  */
 public static HashMap<String, Object> getParamsOfRestore(String isShelf,String filePath,String dirPath)
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 // getResult downloads the backup into filePath and, for non-shelf ids, unzips it into
	 // dirPath.
	 String urlStr = "sync/restore.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	 if (isShelf != null) {
		 params.put("params_id", isShelf);
	 }
	 params.put("filePath", filePath);
	 params.put("dirPath", dirPath);
	 
	 params.put("taskType", TaskType.TaskType_Restore);
	 return params;
}
 
//=============================Book================================================
 /**
  * 获得书架列表地址和参数
  */
 public static HashMap<String, Object> getParamsOfShelf()
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "/book/shelf.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	 
	 params.put("taskType", TaskType.TaskType_Shelf);
	 return params;
}
 
 /**
  * 查询书籍是否已下载地址和参数
  */
 public static HashMap<String, Object> getParamsOfIsdl(String info_ids)
{
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "/book/dl.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	params.put("params_id", info_ids);
	params.put("params_opt", "isdl");
	
	params.put("taskType", TaskType.TaskType_Isdl);
	return params;
}
	 
 /**
  * 搜索地址和参数
  */
 public static HashMap<String, Object> getParamsOfSearch(String searchname,SearchOrderType ordertype,int sort,String keywordid)
{
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/search.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	// Encoded here because getResult appends parameter values to the URL without encoding.
	String s = Utils.urlEncode(searchname, "utf-8");
	params.put("params_searchname",s);

	if(dataloader.getToken()!=null){
		params.put("header_XPS-UserToken", dataloader.getToken());
	}

	// Maps the order to the server's numeric code: KeyWord 1, Price 2, Sale 3; any value that
	// leaves type at 0 sends no ordertype.
	if(ordertype!=SearchOrderType.Null)
	{
		int type = 0;
		switch(ordertype)
		{
		case KeyWord:
			type = 1;
			break;
		case Price:
			type = 2;
			break;
		case Sale:
			type = 3;
			break;
		}
		if(type!=0){
			params.put("params_ordertype", type);
		}
	}
	
	// -1 means no sort parameter is sent.
	if(sort!=-1)
	{
		params.put("params_sort", sort);
	}
	
	// A null or empty keyword id is left out.
	if (!TextUtils.isEmpty(keywordid)) {
		params.put("params_keywordid", keywordid);
	}
	
	params.put("taskType", TaskType.TaskType_Search);
	return params;
}

 /**
  * 历史记录地址和参数
  */
 public static HashMap<String, Object> getParamsOfSearchHoistory()
{
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/search.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	// Unlike the other builders, the token goes into the query together with the device id and
	// opt=history, and only when logged in; a logged-out call requests search.do with no
	// parameters.
	if(dataloader.getToken()!=null){
		params.put("params_XPS-Usertoken", dataloader.getToken());
		params.put("params_XPS-ID", Utils.getHardwareID(CCLebookApp.getInstance()));
		params.put("params_opt", "history");
	}
	
	params.put("taskType", TaskType.TaskType_Search_History);
	return params;
}
 
 
 /**
  * 搜索列表地址和参数
  */
 public static HashMap<String, Object> getParamsOfKeywordList()
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/keywords.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);

	if (dataloader.getToken() != null) {
		params.put("header_XPS-UserToken", dataloader.getToken());
	}
	
	params.put("taskType", TaskType.TaskType_KeywordList);
	return params;
}
 
 /**
  * 获得推荐地址和参数
  */
 public static HashMap<String, Object> getParamsOfRecommend()
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/recommend.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	params.put("taskType", TaskType.TaskType_Recommend);
	return params;
}

 
 /**
  * 获得分类列表地址和参数
  */
 public static HashMap<String, Object> getParamsOfCategory(String id)
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/category.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	if(id!=null)
	{
		params.put("params_id", id);
	}

	params.put("taskType", TaskType.TaskType_Category);
	return params;
}
 
 /**
  * 获取字典列表地址和参数
  */
 public static HashMap<String, Object> getParamsOfDict(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		String urlStr = "book/category.do";
		urlStr = "http://reader-books.example/mobile/"+urlStr;
		params.put("url", urlStr);
		if(dataloader.getToken()!=null){
			 params.put("header_XPS-UserToken", dataloader.getToken());
		 }
		params.put("taskType", TaskType.TaskType_Category_Dict);
		// Same endpoint as getParamsOfCategory; isdict=1 plus the separate task type make
		// getResult merge the reply into the locally cached dictionary list.
		params.put("params_isdict", 1);
		return params;
	}

 /**
  * 添加视频到书架
  */
 public static HashMap<String, Object> getParamsAddVieoToBookself(String bookId)
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/dl.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }

	params.put("taskType", TaskType.TaskType_VieoAddToBookself);
	// dl.do with opt=video adds the video entry to the shelf.
	params.put("params_opt", "video");
	params.put("params_id", bookId);
	return params;
}
 /**
  * 获得书籍详情地址和参数
  */
 public static HashMap<String, Object> getParamsOfInfo(String bookId)
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/info.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	params.put("params_id", bookId);

	if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	params.put("taskType", TaskType.TaskType_Info);
	return params;
}

 /**
  *  检测是否购买
  */
 public static HashMap<String, Object> getCheckIfNeedBuy(String id)
 {
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/check.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	params.put("params_id", id);

	if(dataloader.getToken()!=null){
		 params.put("header_XPS-UserToken", dataloader.getToken());
	 }
	params.put("taskType", TaskType.TaskType_CheckIfNeedBuy);
	return params;
}

/**
 * 获得关键字书籍列表地址和参数
 */
public static HashMap<String, Object> getParamsOfKeywordbooks(String infoId)
{
	HashMap<String, Object> params = new HashMap<String, Object>();
	String urlStr = "book/keywordbooks.do";
	urlStr = "http://reader-books.example/mobile/"+urlStr;
	params.put("url", urlStr);
	params.put("params_id", infoId);

	if (dataloader.getToken() != null) {
		params.put("header_XPS-UserToken", dataloader.getToken());
	}
	
	params.put("taskType", TaskType.TaskType_Keywordbooks);
	return params;
}
 
 /**
  * 检测软件版本号地址和参数
  */
 public static HashMap<String, Object> getCheckAppVersion()
 {
	 HashMap<String, Object> params = new HashMap<String, Object>();
	 String urlStr = "user/config.do";
	 urlStr = "http://reader-books.example/mobile/"+urlStr;
	 params.put("url", urlStr);
	 params.put("url", urlStr);
	 
	 params.put("taskType", TaskType.TaskType_CheckAppVersion);
	 return params;
}
	
	/**
	 * Returns the live map, not a copy; changes to it affect startTask's duplicate check.
	 */
	public HashMap<TaskType, NetWorkTask> getTaskMap() {
		return mTaskMap;
	}
	
	/**
	 * Only tasks started through startTask are reachable here.
	 */
	public void cancelTask(TaskType taskType)
	{
		if(mTaskMap.containsKey(taskType))
		{
			mTaskMap.get(taskType).cancelTask();
		}
	}
	
	public void cancelAllTask()
	{
		for(NetWorkTask nwt:mTaskMap.values())
		{
			nwt.cancelTask();
		}
	}
	
	
	@SuppressLint("NewApi")
	public void startTask(HashMap<String, Object> map,TaskListener tasklistener)
	{
		// The map must carry the "taskType" entry every builder puts in.
		TaskType type = (TaskType)map.get("taskType");
		// If a task of this type is already recorded, the request is dropped and tasklistener is
		// never called for it.
		if(!mTaskMap.containsKey(type))
		{
			NetWorkTask networkTask = new NetWorkTask(this.mContext, type, tasklistener, map, null);
			// The start time in milliseconds is passed as the task's only argument.
			networkTask.execute(new String[]{System.currentTimeMillis()+""});
			mTaskMap.put(type, networkTask);
		}
	}
	
	/**
	 * No duplicate check and no entry in mTaskMap, so cancelTask and cancelAllTask cannot stop
	 * this task.
	 */
	public void startTaskOldApi(HashMap<String, Object> map,TaskListener tasklistener)
	{
		Task networkTask = new Task(this.mContext, tasklistener, map);
		networkTask.execute(new String[]{System.currentTimeMillis()+""});
	}
	
	
	//获取返回结果
	public Object getResult(HashMap<String, Object> params,Task task,boolean isPost,boolean isAddtoken)
	{
		// Not a copy: the token header and the "connection" entry are written into the caller's
		// map.
		HashMap<String, Object> hm = params;
		Object result = null;
		TaskType type = (TaskType)hm.get("taskType");
		
		// Every request gets the stored token header when logged in, replacing any value a builder
		// put there. Builders that omit the header therefore still send it.
		if(dataloader.getToken()!=null){
			hm.put("header_XPS-UserToken", dataloader.getToken());
		}
		
		switch(type)
		{
		// Favourites work offline. With no token, a null params_id (getParamsOfFav with a null
		// object) returns the cached favourites array, and a non-null id with a JSON object saves
		// that object locally and returns true. Every other case falls through into default and
		// goes to the server.
		case TaskType_Fav:
			String token = (String) hm.get("header_XPS-UserToken");
			String id = (String) hm.get("params_id");
			JSONObject obj = (JSONObject) hm.get("jsobject");
			if(token==null)
			{
				if(id==null)
				{
					result = CacheHandler.getInstance().getFavJSArr(mContext);
					break;
				}
				else if(obj!=null)
				{
					CacheHandler.getInstance().saveFav(mContext, obj);
					result = true;
					break;
				}
			}
		default:
			// Each "params_" key adds "name=value&" with the prefix cut at the first underscore:
			// params_pageNo=1 gives "pageNo=1&". Order follows HashMap iteration, and a trailing
			// "&" remains.
			String urlStr = (String) hm.get("url");
			boolean first = true;
			
			Set<Map.Entry<String, Object>> set = hm.entrySet();
			for(Map.Entry<String, Object> entry:set)
			{
				String key = entry.getKey();
				if(key.startsWith("params_"))
				{
					if(first)
					{
						first = false;
						// The "?" is added at the first params_ key even if that key's value turns
						// out to be null.
						urlStr += "?";
					}
					
					// Null values are skipped, which is how optional ids set to null are left out
					// of the query.
					if(entry.getValue()!=null)
					{
						urlStr+= key.substring(key.indexOf("_")+1)+"="+entry.getValue()+"&";
					}
				}
			}
			
			// the query may carry the user token, so only the base address is logged
			LogUtil.v("urlStr===>"+hm.get("url"));
			
			// Backup and restore skip the generic connection below; FileTransfers does the
			// transfer and its return value becomes the result.
			if(type==TaskType.TaskType_Backup)
			{
				Map<String,File> files = new HashMap<String,File>();
				File target = null;
				// The shelf id "-1" uploads filePath as it is; any other id first zips dirPath
				// into filePath. If zipping throws, the upload still runs with whatever is at
				// filePath.
				if(((String) hm.get("params_id")).equalsIgnoreCase("-1"))
				{
					target = new File((String) hm.get("filePath"));
				}
				else
				{
					try {
						target = new File((String) hm.get("filePath"));
						Collection<File> c = new ArrayList<File>();
						c.add(new File((String) hm.get("dirPath")));
						ZipUtils.zipFiles(c, target);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				files.put("data", target);
				result = FileTransfers.uploadBackup(mContext,target, (String) hm.get("params_id"));
				
			}else if(type==TaskType.TaskType_Restore)
			{
				// The download's own result is returned unchanged; unzipping happens only when it
				// is Boolean.TRUE.
				Object data = FileTransfers.downloadRestore(mContext,new File(hm.get("filePath")+""), hm.get("params_id")+"");
				// Book notes arrive zipped and are unpacked into dirPath; the shelf (-1) is the file itself.
				if(Boolean.TRUE.equals(data) && !((String) hm.get("params_id")).equalsIgnoreCase("-1"))
				{
					try {
						ZipUtils.upZipFile(new File((String) hm.get("filePath")).getAbsolutePath(), (String) hm.get("dirPath"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				result = data;
			}else
			{
			
			InputStream is = null;
			JSONObject jsObj = null;
			
				try {
				
					String fileName = null;
					// For the shelf, the cached reply is keyed by the MD5 of the username, or of
					// "null" when none is stored. It is parsed and handed to task.runOnUI before
					// the request, so the last shelf can be shown while the network call runs.
					if (type==TaskType.TaskType_Shelf)
					{
						fileName = MD5.getStringMD5String(mSaveInfo.uername == null ? "null" : mSaveInfo.uername);
						
						is = CacheHandler.getInstance().getAPI(mContext, fileName);
						if (is != null) {
							jsObj = Utils.jsonParser(is);
							if (task != null) {
								task.runOnUI(jsObj);
							}
						}
					} else if (type == TaskType.TaskType_Logout) {
						fileName = MD5.getStringMD5String(mSaveInfo.uername == null ? "null" : mSaveInfo.uername);
					}
					
					URL url=new URL(urlStr);
					
					HttpURLConnection con =(HttpURLConnection) url.openConnection();
					// Stored in the caller's map so code holding that map can reach the open
					// connection.
					params.put("connection", con);
					
					// isAddtoken adds the client headers and copies every header_ entry; without
					// it only the URL and query reach the server.
					if(isAddtoken)
					{
						// Screen size is reloaded from the cache when the in-memory SaveInfo lacks
						// it.
						if(mSaveInfo.screenW==null)
						{
							mSaveInfo = CacheHandler.getInstance().getSaveInfo(mContext);
						}
						// Format is model/app version (Android; SDK version name; width x height);
						// a 1080 by 1920 screen ends the string with "1080x1920)".
						String userAgent = String.format("%s/%s (Android; %s; %sx%s)", android.os.Build.MODEL
								,Utils.getVersionName(mContext),Utils.getAndroidSDKVersionName()
								, mSaveInfo.screenW, mSaveInfo.screenH);
						con.setRequestProperty("user-agent", userAgent);
						
						con.setRequestProperty("XPS-ID", Utils.getHardwareID(mContext));
						con.setRequestProperty("XPS-Version", "v2");
						
						for(Map.Entry<String, Object> entry:set)
						{
							String key = entry.getKey();
							if(key.startsWith("header_"))
							{
								// "header_XPS-UserToken" becomes header "XPS-UserToken"; values
								// are cast to String, so header entries must hold strings.
								con.setRequestProperty(key.substring(key.indexOf("_")+1), (String)entry.getValue());
							}
						}
					}
					
					// Sends the "postParams" entry as a text/xml body, so callers passing isPost
					// must put that key in the map.
					if(isPost)
					{
						con.setRequestProperty("content-type", "text/xml");
						con.setDoOutput(true);
						con.setDoInput(true);
						con.setRequestMethod("POST");
						DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
						outStream.write(((String)hm.get("postParams")).getBytes());
						con.getOutputStream().flush();
						con.getOutputStream().close();
					}
					
					con.setConnectTimeout(30*1000);
					// getResponseCode sends the request; getInputStream throws an IOException for
					// HTTP error statuses, which the catch below reports.
					int code = con.getResponseCode();
					is=con.getInputStream();
					switch(type)
					{
					case TaskType_Login://登陆完成后添加收藏记录
						
						// A JSON body with code and message is a server error and is returned as
						// an Error. When jsonParser returns null, the call is taken as a success
						// and the login data is read from the response headers.
						jsObj = Utils.jsonParser(is);
						if(jsObj!=null)
						{
							if(jsObj.has("code")&&jsObj.has("message"))
							{
								if(type == TaskType.TaskType_Logout)
								{
									mSaveInfo.token = null;
									mSaveInfo.uername = null;
									CacheHandler.getInstance().saveSaveInfo(mContext, mSaveInfo);
									result =null;
									return result;
								}
								
								result =  new Error(jsObj.optString("message"));
								return result;
							}
						}
						else
						{

							System.out.println("===login > "+con.getHeaderField("XPS-Firstlogin"));
							System.out.println("===login > "+con.getHeaderField("XPS-Completeinfo"));
							System.out.println("===login > "+con.getHeaderField("XPS-Username"));
                           JSONObject object = new JSONObject();
							
							// Each header is copied only when present, so callers must handle
							// missing keys such as Firstlogin or Completeinfo.
							if(con.getHeaderField("XPS-UserToken")!=null)
							{							
								object.put("UserToken", con.getHeaderField("XPS-UserToken"));							
							}
							if(con.getHeaderField("XPS-Firstlogin")!=null)
							{							
								object.put("Firstlogin",con.getHeaderField("XPS-Firstlogin"));							
							}
							if(con.getHeaderField("XPS-Completeinfo")!=null)
								{							
									object.put("Completeinfo",con.getHeaderField("XPS-Completeinfo"));							
								}
							if(con.getHeaderField("XPS-Username")!=null)
							{							
								object.put("Username",""+con.getHeaderField("XPS-Username"));							
							}	
							
							
							if(CacheHandler.getInstance().getFavJSArr(mContext).length()>0)
							{
								// The new token is saved later by the caller, so the upload carries it itself.
								HashMap<String, Object> favs = getParamsOfFavs(mContext);
								favs.put("header_XPS-UserToken", con.getHeaderField("XPS-UserToken"));
								getResult(favs,task,false,true);
							}
						
							result = object;
							return result;
						}
						
						break;
					// Logout clears the local token and username before the reply is parsed, so
					// the user is logged out locally whatever the server answers.
					case TaskType_Logout:
						mSaveInfo.token = null;
						mSaveInfo.uername = null;
						CacheHandler.getInstance().saveSaveInfo(mContext, mSaveInfo);
						
						break;
					case TaskType_Shelf:
						// The stream is saved to the cache file and reopened from it, because
						// saving consumes the response. The reopened stream is parsed below, and
						// the cache serves the next early shelf display.
						CacheHandler.getInstance().saveAPI(mContext, is, fileName);
						is =  CacheHandler.getInstance().getAPI(mContext, fileName);
						break;
					case TaskType_Backup:
						if(code==HttpURLConnection.HTTP_OK)
						{
							result = con.getHeaderField("XPS-Datetime");
							return result;
						}
						else
						{
							break ;
						}
					case TaskType_Restore:
						if(code==HttpURLConnection.HTTP_OK)
						{
							File f =new File((String) hm.get("filePath"));
							f.createNewFile();
							FileOutputStream fos = new FileOutputStream(f);
							String str = Utils.stringParser(is);
							fos.write(str.getBytes());
							fos.close();
							
							if(!((String) hm.get("params_id")).equalsIgnoreCase("-1"))
							{
								try {
									ZipUtils.upZipFile(new File((String) hm.get("filePath")).getAbsolutePath(), (String) hm.get("dirPath"));
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							
							result = true;
							return result;
						}
						else
						{
							break ;
						}
					}
						
					// For calls that reach here, the reply is parsed once and a body with code and
					// message becomes an Error. The breaks in this block leave the outer switch,
					// so the type-specific steps below are skipped for errors.
					jsObj = Utils.jsonParser(is);
					if(jsObj!=null)
					{
						if(jsObj.has("code")&&jsObj.has("message"))
						{
							// For logout, an error reply still ends with local state cleared and a
							// null result.
							if(type == TaskType.TaskType_Logout)
							{
								mSaveInfo.token = null;
								mSaveInfo.uername = null;
								CacheHandler.getInstance().saveSaveInfo(mContext, mSaveInfo);
								result =null;
								break ;
							}
							result =  new Error(jsObj.optString("message"));
							break ;
						}
					}
						
						if(type==TaskType.TaskType_Fav)
						{
							// After a successful favourites call the local favourites are removed,
							// since the server now holds them.
							CacheHandler.getInstance().removeFav(mContext);
						}
						else if(type==TaskType.TaskType_Login)
						{
							// A login that reaches here clears the cached API replies.
							CacheHandler.getInstance().delAPI(mContext);
						}
						else if(type==TaskType.TaskType_Shelf)
						{
							// Shelf books marked needbuy "1" are recorded in the local dictionary
							// list: a local entry with the same id is updated, otherwise the
							// server object is appended. For example, server books 7 (needbuy 1)
							// and 8 (needbuy 0) with local [7] update 7 and leave 8 out. The list
							// is saved only when the shelf has at least one book.
							if(jsObj!=null)
							{
								JSONArray books = jsObj.optJSONArray("books");
								JSONArray localBook = CacheHandler.getInstance().getDictionary(mContext);
								
								if(books!=null&&books.length()>0)
								{
									for(int i = 0;i<books.length();i++)
									{
										JSONObject b = books.optJSONObject(i);
										if(b!=null)
										{
											if(b.optString("needbuy").equalsIgnoreCase("1"))
											{
												JSONObject tempObj = null;
												for(int j = 0;j<localBook.length();j++)
												{
													JSONObject lb = localBook.optJSONObject(j);
													if(lb!=null)
													{
														// If ids repeat in the local list, the last match is
														// the one updated.
														if(lb.optString("id").equalsIgnoreCase(b.optString("id")))
														{
															tempObj = lb;
														}
													}
												}
												
												if(tempObj==null)
												{
													tempObj = b;
													localBook.put(tempObj);
												}
												
												try {
													tempObj.put("needbuy", "1");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												
											}
										}
									}
									CacheHandler.getInstance().saveDictionary(mContext, localBook);
								}
							}
						}
						else if(type==TaskType.TaskType_Category_Dict)
						{
							if(jsObj!=null)
							{
							    JSONArray data = new JSONArray();
								JSONArray localDict = CacheHandler.getInstance().getDictionary(mContext);
								
								// With no local list the server order is taken; otherwise
								// dealDictData keeps the existing local order. The merged list is
								// saved and returned wrapped as {"books": [...]}, unlike other
								// types, which return the raw reply.
								if(localDict==null||localDict.length()==0)
								{
									data = jsObj.optJSONArray("books");
								}
								else
								{
									data = dealDictData(jsObj.optJSONArray("books"),localDict);
								}									
									
								CacheHandler.getInstance().saveDictionary(mContext, data);
								JSONObject dictObj = new JSONObject();
								try {
									dictObj.put("books", data);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								result = dictObj;
								break ;							
							}
						}
						
						// Result types vary by task: JSONObject, JSONArray, Boolean, String, null
						// or Error, so callers must test for Error before using the value.
						result = jsObj;
					
			} catch (Exception e) {
				// Network state is checked first, so any failure while offline reports no network.
				// Otherwise an IOException, including an HTTP error status, reports the server as
				// unreachable, and other exceptions carry their own message.
				if(!Utils.isInternetAvaiable(mContext))
				{
					result = new Error(mContext.getString(R.string.message_not_net));
					break;
				}
				
				if(e instanceof IOException)
				{
					result = new Error(mContext.getString(R.string.message_not_visit));
					break;
				}
				e.printStackTrace();
				result = new Error(e.getMessage());
			}
			}
			break;
		}
		return result;
	}
	
	
	
	/**
	 * Merges a fresh dictionary list into the locally ordered one. It takes first the new objects
	 * whose numeric id appears locally, in local order, then the new objects absent locally, in
	 * server order; local-only items are dropped. For example, local ids [3,1] and new [1,2,3]
	 * give [3,1,2]. Ids are compared with optInt, so a missing or non-numeric id counts as 0, and
	 * if either list is null or empty the new list is returned as is.
	 */
	private JSONArray dealDictData(JSONArray newData, JSONArray localData) {
		JSONArray result = new JSONArray();
		if(localData==null||localData.length()==0||newData==null||newData.length()==0)
		{
			return newData;
		}
		
		//将已有的数据按照新数据进行排序，并加入到新数组中
		for(int i = 0;i<localData.length();i++)
		{
			JSONObject localObj = localData.optJSONObject(i);
			if(localObj!=null)
			{
				for(int j = 0;j<newData.length();j++)
				{
					JSONObject newObj = newData.optJSONObject(j);
					
					if(newObj!=null)
					{
						if(newObj.optInt("id")==localObj.optInt("id"))
						{
							result.put(newObj);
						}
					}
				}
			}
		}
		
		//将在新数据中存在，而老数据中不存在的数据，追加到新数据的后面
		for(int i = 0;i<newData.length();i++)
		{
			JSONObject newObj = newData.optJSONObject(i);
			if(newObj!=null)
			{
				boolean hasObj = false;
				for(int j = 0;j<localData.length();j++)
				{
					JSONObject localObj = localData.optJSONObject(j);
					if(localObj!=null)
					{
						if(newObj.optInt("id")==localObj.optInt("id"))
						{
							hasObj = true;
						}
					}
				}
				
				if(!hasObj)
				{
					result.put(newObj);
				}
			}
		}
		
		
		return result;

	}

	/**
	 * Opens the social login screen under the login title; no new-task flag is set, so the context
	 * must be able to start activities directly, such as an Activity.
	 */
	public  static void buyBook(Context context){
    	 Intent intent = new Intent();
    	 intent.setClass(context, SocialLoginActivity.class);
    	 intent.putExtra("title", context.getResources().getString(R.string.login_slid));
    	 context.startActivity(intent);
	}
	
	public static void playVideo(Context context, JSONObject js) {
		String address = js.optString("address");// 第一优先
		String address1 = js.optString("address1");// 第二优先
		String address2 = js.optString("address2");// 第三优先

		Intent intent = new Intent(context, VideoPlayActivity.class);
		// The intent gets the first non-empty address; when all three are empty nothing is
		// started.
		if (address.length() > 0) {
			intent.putExtra("address", address);
		} else if (address1.length() > 0) {
			intent.putExtra("address", address1);
		} else if (address2.length() > 0) {
			intent.putExtra("address", address2);
		}
		
		if (address.length() > 0 || address1.length() > 0 || address2.length() > 0) {
			intent.putExtra("title", js.optString("name"));
			intent.putExtra("videoId", js.optString("id"));

			context.startActivity(intent);
		}
	}

	public static void tryRead(BaseActivity activity)
	{	
		// Opens the test reader on a fixed sample book file, passing one fixed id as both id and
		// bookCode.
		int id = 1116;
		Intent intent = new Intent(activity, TestActivity.class);
		intent.putExtra("bookPath", CacheHandler.getInstance().getBookDir(activity, "1299.epub").getPath());
		intent.putExtra("bookName", "Alice");
		intent.putExtra("id", id);
		intent.putExtra("bookCode", id);
		
		JSONObject js = new JSONObject();
		try {
			js.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("bookInfo", js.toString());
		activity.startActivity(intent);
	}
	
	public static void openBook(Activity activity,JSONObject object,String filePath)
	{
		Intent intent = new Intent(activity, BookViewActivity.class);
		intent.putExtra("bookName", object.optString("name"));
		// The epub path comes from the book id, not from filePath; the needbuy extra is true when
		// the object's needbuy field is "0".
		intent.putExtra("bookPath", CacheHandler.getInstance().getBookDir(activity, object.optString("id")+".epub").getPath());
		intent.putExtra("needbuy", object.optString("needbuy").equalsIgnoreCase("0"));
		intent.putExtra("id", object.optInt("id"));
		intent.putExtra("bookCode", object.optInt("id"));
		intent.putExtra("imgpath", ImageConfigs.getImgLocPath(object.optString("picurl")));
		
		intent.putExtra("bookInfo", object.toString());
		activity.startActivity(intent);
	}
	
	public static void openDictionary(Activity activity,JSONObject object,String filePath)
	{
		Intent intent = new Intent(activity, DictionaryActivity.class);
		intent.putExtra("js", object.toString());
		intent.putExtra("filePath", filePath);
		// From BookActivity the dictionary is started for a result under
		// Config.RequestCode_Change_Size so the reader receives its reply; from any other activity
		// it is a plain start.
		if(activity instanceof BookActivity)
		{
			activity.startActivityForResult(intent, Config.RequestCode_Change_Size);
		}
		else
		{
			activity.startActivity(intent);
		}
	}

	/**
	 * Opens an entry from the store or shelf. A null object does nothing, a videobook plays
	 * through operate, and a book missing from disk is downloaded through operate. A downloaded
	 * epub is unzipped on a background thread and then opened.
	 */
	public static void tryRead(final BaseActivity activity,JSONObject object,final String id,final boolean needToast)
	{
		
		if(object==null)
		{
			return;
		}
		
		boolean isVideobook;
		if(object.optInt("videobook")==1)
		{
			isVideobook = true;
		}
		else
		{
			isVideobook = false;
		}
		
		if(isVideobook)
		{
			// Video entries pass the JSONObject itself while downloads pass a Bundle;
			// playOrDownload and showTipDialog cast data by type, so this pairing must be kept.
			operate(isVideobook?OperateType.PlayVieo:OperateType.DownLoad,object,activity);
			return;
		}

		final File dirFile = CacheHandler.getInstance().getBookDir(activity, null);
		// An id of "42" gives 42.epub in the book directory, and its unzipped copy is the sibling
		// folder "42".
		final File f = new File(dirFile, id+".epub");
		final String fullPath = f.getAbsolutePath();
		
		
		final JSONObject object2 = object;
		
		final Timer timer;
		final TimerTask timerTask;

		if(!f.exists())//没有下载
		{
			Bundle bundle = new Bundle();
			// The Bundle carries the object as a JSON string; downLoadBook rebuilds it from that
			// string.
			bundle.putString("object", object.toString());
			bundle.putString("id", id);
			bundle.putBoolean("needToast", needToast);
			
			// isVideobook is false here because the video case has already returned, so this
			// always downloads.
			operate(isVideobook?OperateType.PlayVieo:OperateType.DownLoad,bundle,activity);
			
		}
		else
		{

			
			timer = new Timer(true);
			

			// Dialog 1003 is the unzip progress dialog; the timer updates its message and the UI
			// callbacks remove it.
			activity.showDialog(1003);
			
			final Thread unzipThread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					// An existing folder counts as a finished unzip, so the epub is not unpacked
					// again.
					File dir = new File(fullPath.substring(0,fullPath.lastIndexOf(".")));
					if (!dir.exists()) {
						try {
							ZipUtils.upZipFile(
									f.getAbsolutePath(),
									CacheHandler
											.getInstance()
											.getBookDir(
													activity,
													fullPath.substring(
															fullPath.lastIndexOf("/") + 1,
															fullPath.lastIndexOf("."))).getAbsolutePath());
							
							if(timer!=null)
							{
								timer.cancel();
							}
						
						} catch (Exception e1) {
							if(timer!=null)
							{
								timer.cancel();
							}
							e1.printStackTrace();
							// A failed unzip deletes the partial folder, so a later attempt does
							// not take it for a complete one.
							CacheHandler.getInstance().deleteDir(dir.getPath());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.removeDialog(1003);
									Toast.makeText(activity, activity.getString(R.string.message_unzip_fail) , Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
					
						
					} else {
						// Already unzipped: the progress timer stops here too.
						timer.cancel();
					}


					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (object2 == null) {
								activity.removeDialog(1003);
							} else {
								// With needToast, an isdl task reports to the activity as its
								// listener. Entries with isdict 1 then open DictionaryActivity and
								// all others open the book viewer.
								if (needToast) {
									getInstance(activity).startTask(getParamsOfIsdl(object2.optString("id")), activity);
								}
								activity.removeDialog(1003);

								if (object2.optInt("isdict") == 1) {
									openDictionary(activity, object2, f.getAbsolutePath());
								} else {
									openBook(activity, object2, f.getAbsolutePath());
								}
							}
						}
					});
				}
			});
			
			
			timerTask = new TimerTask() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Reads the static ZipUtils.zipPercent on the UI thread to show
							// progress.
							activity.mDialog.setMessage(activity.getString(R.string.dialog_unzip)+ZipUtils.zipPercent+"%");
						}
					});
				}
			};
				// First update after 200 ms, then every 300 ms, until the unzip thread cancels the
				// daemon timer.
				timer.schedule(timerTask, 200, 300);
				// Started after the timer is scheduled: a quick unzip cancels the timer, and scheduling on a cancelled timer throws.
				unzipThread.start();
		}
		
	}
	
	private static void downLoadBook(BaseActivity activity,JSONObject object,String id,boolean needToast)
	{
		// The download is queued with the object's version and no progress listener.
		CCLFileTransfer.getInstance().startDownLoadTask(activity, getDownLoadUrl(id), id,object.optString("version"), null);
			
		if(needToast)
		{
			// isRefresh is raised only for downloads the user is told about.
			isRefresh= true;
			Toast.makeText(activity, R.string.message_start_download, Toast.LENGTH_LONG).show();
		}
	}
	
	private enum OperateType
	{
		DownLoad,
		PlayVieo
	}
	
	/**
	 * Without a network only a toast appears, and on Wi-Fi the action runs at once. On any other
	 * network the "wifi_tip" preference in "setting_tip" (default true) chooses between the
	 * confirmation dialog and running directly.
	 */
	public static void operate(OperateType type, Object data, BaseActivity activity) {

		if (Utils.isInternetAvaiable(activity)) {
			if (Utils.isNetworkConnect(activity, ConnectivityManager.TYPE_WIFI)) {
				playOrDownload(type, data, activity);
			} else {
				SharedPreferences mSharedPreferences = activity.getSharedPreferences("setting_tip", Context.MODE_PRIVATE);
				boolean mWifiTip = mSharedPreferences.getBoolean("wifi_tip", true);
				if (mWifiTip) {
					showTipDialog(type, data, activity);
				} else {
					playOrDownload(type, data, activity);
				}
			}
		} else {
			activity.showToast(activity.getResources().getString(R.string.connect_network));
		}
	}

	/**
	 * data must be a JSONObject for PlayVieo and, for DownLoad, a Bundle holding object, id and
	 * needToast. A malformed object string is logged and nothing starts.
	 */
	static void playOrDownload(OperateType type, Object data,
			BaseActivity activity) {
		
		switch (type) {
		case PlayVieo:
			playVideo(activity, (JSONObject) data);
			break;
		case DownLoad:
			Bundle bundle = (Bundle) data;
			try {
				downLoadBook(activity, new JSONObject(bundle.getString("object")), bundle.getString("id"), bundle.getBoolean("needToast"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm performs the same action as playOrDownload and then dismisses the dialog; cancel
	 * only dismisses it.
	 */
	public static void showTipDialog(final OperateType type, final Object data, final BaseActivity activity) {
		tipDialog = new BaseTransparentDialog(activity, R.style.dialog_bg_full);
		tip_view = View.inflate(activity, R.layout.dialog_common_tip, null);
		
		((Button)tip_view.findViewById(R.id.btn_comfirm)).setText(activity.getString(R.string.confirm));
		
		tip_view.findViewById(R.id.btn_comfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (type) {
				case DownLoad:
					Bundle bundle = (Bundle) data;
					try {
						downLoadBook(activity, new JSONObject(bundle.getString("object")), bundle.getString("id"), bundle.getBoolean("needToast"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case PlayVieo:
					playVideo(activity, (JSONObject) data);
					break;
				default:
					break;
				}
				tipDialog.dismiss();
			}
		});

		tip_view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipDialog.dismiss();
			}
		});
		tipDialog.setView(tip_view);
		tipDialog.show();
	}
	
}
