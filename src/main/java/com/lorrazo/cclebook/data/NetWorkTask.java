/*
 * Sends one form-encoded POST with OkHttp on a background thread and hands the outcome to a
 * TaskListener on the UI thread. doInBackground first republishes cached shelf JSON and answers
 * some not-logged-in favorite calls from local storage. It then turns "params_" entries into query
 * and form fields and "header_" entries into headers. getResult maps the response to JSON or an
 * Error and, per TaskType, updates the CacheHandler and DataLoader singletons. onPostExecute turns
 * code/message replies into an Error, notifies the listener, then unregisters the task from
 * DataLoader.
 */
package com.lorrazo.cclebook.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkTask extends AsyncTask<String, Object, Object> {
	public Context mContext;
	TaskListener mTaskListener;
	TaskType mTaskType;
	HashMap<String, Object> mParams;
	Object mTag;
	Object mResult;
	/**
	 * Applied only as the connect timeout, in seconds; read and write timeouts stay at OkHttp's
	 * defaults.
	 */
	int TIME_OUT = 30;//s
	/**
	 * Kept once the call is created so cancelTask, run from another thread, can abort a request in
	 * flight.
	 */
	Call mCall;
	/**
	 * A null map is replaced because doInBackground always writes the version entry, and maybe the
	 * token, into it.
	 */
	public NetWorkTask(Context context,TaskType type,TaskListener listener,HashMap<String, Object> params,Object tag) {
		mContext = context;
		mTaskType = type;
		mTaskListener = listener;
		mParams = params;
		mTag = tag;
		if(mParams==null){
			mParams = new HashMap<String, Object>();
		}
	}
	
	/**
	 * Only shelf tasks have a cache, stored under the MD5 of the saved user name, or of the string
	 * "null" when none is saved; getResult saves under the same name. The parsed JSON reaches the
	 * listener through taskShowCache before the network reply, and any failure is swallowed so the
	 * request still runs.
	 */
	private void showCache() {
		try {
			if (mTaskType == TaskType.TaskType_Shelf) {
				SaveInfo s = CacheHandler.getInstance().getSaveInfo(mContext);
				String fileName = MD5.getStringMD5String(s.uername == null?"null":s.uername);
				InputStream inStream = CacheHandler.getInstance().getAPI(mContext, fileName);
				if(inStream != null){
					JSONObject jsObj = jsonParser(inStream);
					publishProgress(jsObj);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(String... arg0) {
		showCache();//先发布本地数据
		DataLoader dataloader = DataLoader.getInstance(mContext);
		// Search history requests never carry the user token; the Fav branch below reads the token
		// back from this map to tell whether the user is logged in.
		if(dataloader.getToken() != null && mTaskType != TaskType.TaskType_Search_History){
			mParams.put("header_XPS-UserToken", dataloader.getToken());
		}
		// Because this non-null entry is always present, the URL always gains a "?" and ends with
		// "&"; with params_id=5 it becomes url?version=n3&id=5&, in HashMap iteration order.
		mParams.put("params_version", "n3");
		switch (mTaskType) {
		case TaskType_Fav:
			String token = (String) mParams.get("header_XPS-UserToken");
			String id =  (String) mParams.get("params_id");
			JSONObject obj =  (JSONObject) mParams.get("jsobject");
			// Without a token, a missing params_id returns the locally stored favorites array, and
			// a jsobject is stored locally and returns true; with neither, the request goes to the
			// server anyway.
			if(token==null){
				if(id == null ){//未登录且无id时，返回本地收藏
					return  CacheHandler.getInstance().getFavJSArr(mContext);
				}
				if(obj!=null){//未登录时，保存到本地收藏
					CacheHandler.getInstance().saveFav(mContext, obj);
					return true;
				}
			}
			break;
		default:
			break;
		}
		
		boolean isFirst = true;
		String urlStr = (String) mParams.get("url");
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
		FormBody.Builder formBody = new FormBody.Builder();
		// Each params_ entry is sent twice, in the query string and in the form body, named from
		// the first underscore on: "params_id" becomes "id". Null values are dropped.
		for (Map.Entry<String, Object> entry : mParams.entrySet()) {
			String key = entry.getKey();
			if(key.startsWith("params_")){
				if(isFirst){
					isFirst = false;
					urlStr += "?";
				}
				Object value = entry.getValue();
				if (value != null) {
					urlStr += (key.substring(key.indexOf("_")+1)) + "=" + (value) + "&";
					formBody.add(key.substring(key.indexOf("_")+1), value+"");
				}
			}
		}
		// The brand is cut from the model before joining, so brand "Foo" with model "FooX1" yields
		// "Foo X1" rather than repeating the brand.
		String deviceName = Build.BRAND;
		String deviceModel = Build.MODEL;
		if (deviceModel.contains(deviceName)) {
			deviceModel = deviceModel.replace(deviceName, "");
		}
		deviceName = deviceName + " " + deviceModel;
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(mContext);
		// Gives, for example, "Foo X1/<versionName> (Android; <sdk>; 1080x1920)", with the sizes
		// taken from the saved screenW and screenH strings.
		String userAgent = String.format("%s/%s (Android; %s; %sx%s)", deviceName,Utils.getVersionName(mContext),Utils.getAndroidSDKVersionName(),saveInfo.screenW, saveInfo.screenH);
		Request.Builder request = new Request.Builder();
		request.url(urlStr);
		request.removeHeader("User-Agent");
		request.addHeader("user-agent", userAgent);
		if (mTaskType != TaskType.TaskType_Search_History) {
			request.addHeader("XPS-ID",Utils.getHardwareID(mContext));
		}
		request.addHeader("XPS-Version", "v2");
		// Only exact enum names match: SIMPLIFIED_CHINESE sends 3 and ENGLISH sends 2; null,
		// TRADITIONAL_CHINESE or "cn" send 1.
		String language = Config.language;
		if(language == null){
			request.addHeader("XPS-Language", "1");
		}else if (language.equals(Language.SIMPLIFIED_CHINESE.name())) {
			request.addHeader("XPS-Language", "3");
		} else if (language.equals(Language.ENGLISH.name())) {
			request.addHeader("XPS-Language", "2");
		} else {     
			request.addHeader("XPS-Language", "1");
		}
		LogUtil.v("urlStr===" + urlStr);
		// OkHttp refuses header values that are not ASCII (e.g. a login name typed in Chinese): the request is then not sent.
		try {
		for (Map.Entry<String, Object> entry : mParams.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Header names are cut at the first underscore, so "header_XPS-UserToken" becomes
			// XPS-UserToken.
			if (!(value == null) && key.startsWith("header_")) {
				request.addHeader((key.substring(key.indexOf("_")+1)), value + "");

			}
		}
		request.post(formBody.build());
			Response response = null;
			try {
				// An IOException leaves response null, which getResult turns into the not-visit
				// Error instead of throwing.
				response = (mCall = httpClient.build().newCall(request.build())).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mResult = getResult(response);
			if (response != null)
				response.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if anything in the outer try throws, including a rejected header value or a
		// failure inside getResult.
		return mResult;
	}

	/**
	 * A missing response gives an Error with the message_not_visit text. A non-2xx status gives an
	 * Error such as "Not Found 404". A 2xx gives the parsed body, which is null if it is not a
	 * JSON object. Several branches return early and skip the steps after the switch, including
	 * the 401 check.
	 */
	private Object getResult(Response response) throws Exception{
		JSONObject jsObj = null;
		Object result = null;
		if(response==null){
			result = new Error(mContext.getString(R.string.message_not_visit));
		}else{
			if (response.isSuccessful()) {
				try {
					jsObj = jsonParser(response.body().byteStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			String fileName = null;
			SaveInfo s = CacheHandler.getInstance().getSaveInfo(mContext);
			// The fresh shelf reply is also pushed through taskShowCache, but only when a cached
			// copy already existed; fileName is what the TaskType_Shelf case saves under.
			if (mTaskType == TaskType.TaskType_Shelf) {
				fileName = MD5.getStringMD5String(s.uername == null?"null":s.uername);
				if(CacheHandler.getInstance().getAPI(mContext, fileName)!=null){
					publishProgress(jsObj);
				}
			}else if(mTaskType == TaskType.TaskType_Logout){
				fileName = MD5.getStringMD5String(s.uername == null ? "null":s.uername);
			}
			switch (mTaskType) {
				// A JSON body with both code and message is a server-side failure and becomes an
				// Error; any other JSON body is the result.
				case TaskType_Login:
					if(jsObj!=null){
						if (jsObj.has("code") && jsObj.has("message")) {
							if (mTaskType == TaskType.TaskType_Logout) {
								DataLoader.getInstance(mContext).saveSaveInfo(null);
								CacheHandler.getInstance().saveSaveInfo(mContext, null);
								return null;
							}else{
								return new Error(jsObj.optString("message"));
							}
						}
						result = jsObj;
					}else{
						// A body that is not JSON means the login data came in XPS-* response
						// headers, and each present header is copied; XPS-UserToken abc gives
						// {"UserToken":"abc"}.
						result = new JSONObject();
						try {
							if (response.header("XPS-UserToken") != null) {
								((JSONObject) result).put("UserToken", "" + response.header("XPS-UserToken"));
							}
							if (response.header("XPS-Firstlogin") != null) {
								((JSONObject) result).put("Firstlogin", ""+ response.header("XPS-Firstlogin"));
							}
							if (response.header("XPS-Completeinfo") != null) {
								((JSONObject) result).put("Completeinfo", "" + response.header("XPS-Completeinfo"));
							}
							if (response.header("XPS-Username") != null) {
								((JSONObject) result).put("Username", ""+ response.header("XPS-Username"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(CacheHandler.getInstance().getFavJSArr(mContext).length()>0){
							// The new token is saved later, on the UI thread, so the upload carries it itself.
							HashMap<String, Object> favs = DataLoader.getParamsOfFavs(mContext);
							favs.put("header_XPS-UserToken", response.header("XPS-UserToken"));
							DataLoader.getInstance(mContext).startTask(favs, null);
						}
						// Returning here skips the login cache deletion and the 401 check further
						// down, so that deletion runs only for a JSON login reply without code and
						// message.
						return result;
					}
					break;
				case TaskType_Logout:
					// Logout clears the saved login in both DataLoader and CacheHandler, whatever
					// the reply says.
					DataLoader.getInstance(mContext).saveSaveInfo(null);
					CacheHandler.getInstance().saveSaveInfo(mContext, null);
					result = jsObj;
					break;
				case TaskType_Shelf:
					CacheHandler.getInstance().saveAPI(mContext,jsObj.toString(),fileName);
					result = jsObj;		
					break;
				default:
					result = jsObj;	
					break;
				}
			} else {
				result = new Error(response.message() + " " + response.code());
			}
			// Local favorites are removed after a successful Fav response; an HTTP error keeps them.
			if(mTaskType == TaskType.TaskType_Fav){
				
				if (response.isSuccessful())
					CacheHandler.getInstance().removeFav(mContext);
				
			}else if(mTaskType == TaskType.TaskType_Login){//登录后删除缓存
				CacheHandler.getInstance().delAPI(mContext);
				
			}else if(mTaskType == TaskType.TaskType_Category_Dict){
				// Merges the server's dictionary list into the cached one, copies the is_gone
				// flags, saves the result and returns it wrapped as {"books": [...]}.
				if(jsObj!=null)
				{
					JSONArray newDictionArr = new JSONArray();
					JSONArray dictionArr = CacheHandler.getInstance().getDictionary(mContext);	
					if(dictionArr==null||dictionArr.length()==0)
					{
						newDictionArr=jsObj.optJSONArray("books");	
					}
					else
					{
						newDictionArr=dealDictData(jsObj.optJSONArray("books"),dictionArr);	
					} 
					// is_gone is copied by array position, not by id, from the cached list onto
					// the merged one.
					JSONArray mDictionArr = CacheHandler.getInstance().getDictionary(mContext);
					for (int i = 0; i < mDictionArr.length(); i++) {
						try {
							JSONObject obj = mDictionArr.getJSONObject(i);
							if(obj.has("is_gone"))
							{
								newDictionArr.getJSONObject(i).put("is_gone", obj.getBoolean("is_gone"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					CacheHandler.getInstance().saveDictionary(mContext,newDictionArr);	
					JSONObject newDictionObj=new JSONObject();
					try {
						newDictionObj.put("books",newDictionArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return newDictionObj;
				}
			}
			else if (mTaskType==TaskType.TaskType_Shelf) {
				// Every shelf book with needbuy "1" marks the dictionary entry with the same id
				// (the last match if several), or is appended to the dictionary itself. The saved
				// dictionary therefore records which books need purchase.
				if(jsObj!=null)
				{
					JSONArray dictionArr =jsObj.optJSONArray("books");	
					JSONArray booksdictionArr = CacheHandler.getInstance().getDictionary(mContext);
					if(dictionArr!=null&&dictionArr.length()>0)
					{
						for (int i = 0; i < dictionArr.length(); i++) {
							JSONObject temp=dictionArr.optJSONObject(i);
							if (temp!=null&&temp.optString("needbuy").equalsIgnoreCase("1")) {
								JSONObject isNull=null;
								for (int j = 0; j < booksdictionArr.length(); j++) {
									JSONObject obj=booksdictionArr.optJSONObject(j);
									if(obj!=null&&obj.optString("id").equalsIgnoreCase(temp.optString("id")))
									{
										isNull=obj;
									}
								}
								if(isNull==null)
								{
									isNull=temp;
									booksdictionArr.put(isNull);
								}
								try {
									isNull.put("needbuy", "1");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} 
						}
						CacheHandler.getInstance().saveDictionary(mContext,booksdictionArr);			
					} 				
				}
			}
			LogUtil.v("result===" + result);
			if(result instanceof JSONObject){
				JSONObject js = (JSONObject) result;
				// A 401 code in any JSON result that reaches here clears the saved login in
				// DataLoader.
				if(js.optInt("code", 0) ==401){
					DataLoader.getInstance(CCLebookApp.getInstance()).saveSaveInfo(null);
				}
			}
		}
		return result;
	}
	
	/**
	 * 合并字典数据：先按本地顺序放入新数据中已有的条目，再追加本地没有的新条目
	 */
	private JSONArray dealDictData(JSONArray newArr,JSONArray localArr) {	
		// Cached ids [3,1] and server ids [1,2,3] give [3,1,2], where 3 and 1 are the server
		// objects carrying the cached dictnum. A cached id absent from the server is dropped. Ids
		// compare with optInt, so a missing id counts as 0. If either array is null or empty, the
		// server array is returned as it is.
		final JSONArray jsonArr = new JSONArray();
		if (localArr!=null&&localArr.length()!=0) {
			if (newArr!=null&&newArr.length()!=0) {
				for (int i = 0; i < localArr.length(); i++) {
					JSONObject localObj =localArr.optJSONObject(i);
				
					if (localObj!=null) {
						for (int j = 0; j < newArr.length(); j++) {
							JSONObject newObj = newArr.optJSONObject(j);
							if (newObj!=null) {
								if(newObj.optInt("id")==localObj.optInt("id"))
								{
									// The local trial count stays with its dictionary.
									try {
										newObj.put("dictnum", localObj.optInt("dictnum"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									jsonArr.put(newObj);					
								}
							}
						}	
					}
				}
				for (int i = 0; i < newArr.length(); i++) {
					JSONObject newObj=newArr.optJSONObject(i);
					if (newObj!=null) {
						boolean temp=false;
						for (int j = 0; j < localArr.length(); j++) {
							JSONObject localObj =localArr.optJSONObject(j);
							if (localObj!=null) {
								if(newObj.optInt("id")==localObj.optInt("id"))
								{
									temp=true;					
								}
							}
						}
						if (!temp) {
							jsonArr.put(newObj);
						}
					}
				}
			}else{
				return newArr;
			}
		}else{
			return newArr;
		}
		return jsonArr;
	}
	
    /**
     * Reads the whole stream as UTF-8, joining lines without separators, then parses a JSON
     * object; any failure, including a root that is an array, returns null.
     */
    public static JSONObject jsonParser(InputStream inputStream){
    	JSONObject dataJson = null;
    	StringBuffer sb = new StringBuffer();
    	String line;
    	try {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		while ((line = bufferReader.readLine()) != null) {
			sb.append(line);
		}
		dataJson = new JSONObject(sb.toString());
		}catch (Exception e) {
		e.printStackTrace();
		}
    	return dataJson;
    }

	
	/**
	 * Clearing the listener first stops further callbacks. The OkHttp call is cancelled only if it
	 * was created, and this type's entry leaves DataLoader's task map.
	 */
	public void cancelTask()
	{
		mTaskListener = null;
		if (mCall != null) {
			mCall.cancel();
		}
		DataLoader.getInstance(mContext).getTaskMap().remove(mTaskType);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (mTaskListener != null) {
			// An Integer first value means page progress given as two Integers (max, current);
			// anything else, even null from an unparsed shelf reply, goes to taskShowCache.
			if(values[0] instanceof Integer){
				mTaskListener.taskProgress(mTaskType, (Integer) values[0], (Integer)values[1]);
			}else{
				mTaskListener.taskShowCache(mTaskType, values[0]);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		//这个方法是在UI线程中执行，可以直接更新UI
		LogUtil.v("result===" + result);
		if (result instanceof JSONObject) {
			JSONObject jsObj = (JSONObject) result;
			// A code/message reply becomes an Error, except on logout, where it clears the saved
			// login and the listener receives null.
			if (jsObj.has("code") && jsObj.has("message")) {
				if (mTaskType == TaskType.TaskType_Logout) {
					CacheHandler.getInstance().saveSaveInfo(mContext, null);
					result = null;
				}else{
					result = new Error(jsObj.optString("message"));
				}
			}
		}
		// The listener must be called before cancelTask, which nulls it.
		if (mTaskListener != null) {
			mTaskListener.taskFinished(mTaskType, result);
		}
		cancelTask();
		DataLoader.getInstance(mContext).cancelTask(mTaskType);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mTaskListener != null) {
			mTaskListener.taskStarted(mTaskType);
		}
	}

}
