/*
 * Stores the app's reader settings, language, login info, dictionary list, favorites and
 * bookshelf. Small values go into SharedPreferences files, and larger data goes into files under a
 * cache root that getCacheDir resolves. getSpecifyDir builds a named subfolder under that root,
 * and getUserDir builds a per-username folder under "user"; folders are created on demand, so no
 * setup call is needed first. The single instance from getInstance also holds in-memory copies of
 * the favorites array and the serialized bookshelf list, loaded lazily from disk and kept until
 * replaced or reset. Serialized reads go through openObjectInput, which only resolves java.lang
 * and java.util classes.
 */
package com.lorrazo.cclebook.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.gson.Gson;
import com.melbeVik.ReaderActivity;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheHandler {
	
	/**
	 * Tags passed to LoadListener.finishLoad to tell the listener which kind of operation
	 * finished.
	 */
	public enum Type {
		GetRecord, SaveRecord
	}

	/**
	 * Shared instance, so the favorites and bookshelf caches below are the same for every caller.
	 */
	private static CacheHandler cacheHandler;

	/**
	 * Name of the SharedPreferences file that holds the line space, simplified flag and dictionary
	 * label settings.
	 */
	public static final String reader_tag = "reader3A";
	/**
	 * File name inside the user's folder for the dictionary usage JSON; saveDictUseInfo writes a
	 * ".tmp" sibling first and renames it to this name.
	 */
	public static final String dictUseInfo = "dictUseInfo";

	/**
	 * Subfolder names for getSpecifyDir; in this class only Dir_User and Dir_API are passed to it.
	 */
	public static final String Dir_Record = "record";
	public static final String Dir_Image = "image";
	public static final String Dir_Crashlog = "crashlog";
	public static final String Dir_User = "user";
	public static final String Dir_API = "api";

	private CacheHandler() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CacheHandler getInstance() {
		if (cacheHandler == null) {
			cacheHandler = new CacheHandler();
		}
		return cacheHandler;
	}

	public void saveReaderScreen(Context context, ReaderActivity.Screen screen) {
		SharedPreferences settings = context.getSharedPreferences(
				"Reader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("screenWidth", screen.width);
		editor.putInt("screenHeight", screen.height);
		editor.commit();
	}

	/**
	 * The -1 defaults mark values that were never saved.
	 */
	public ReaderActivity.Screen getReaderScreen(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"Reader", Context.MODE_PRIVATE);
		ReaderActivity.Screen screen = new ReaderActivity.Screen();
		screen.width = settings.getInt("screenWidth", -1);
		screen.height = settings.getInt("screenHeight", -1);
		// Only the width is tested, so a screen that was never stored yields null rather than a -1
		// by -1 screen.
		if (screen.width == -1) {
			screen = null;
		}
		return screen;
	}

	public void saveLocalLanguage(Context context, String language) {
		SharedPreferences settings = context.getSharedPreferences(
				"LocalLanguage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", language);
		editor.commit();
		// Also updates Config.language, so code reading the in-process value sees the change
		// without rereading the preferences.
		Config.language = language;
	}

	/**
	 * Returns null when no language was saved; the catch also covers a ClassCastException if the
	 * key holds a non-string value.
	 */
	public String getLocalLanguage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"LocalLanguage", Context.MODE_PRIVATE);
		String language=null;
		try{
			 language = settings.getString("language",null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return language;
	}
	
	/**
	 * Kept in the same "LocalLanguage" file as the language, under the separate key "change".
	 */
	public void setLanguageChange(Context context,boolean isChange){
		SharedPreferences settings = context.getSharedPreferences(
				"LocalLanguage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("change", isChange);
		editor.commit();
	}
	
	public boolean isLanguageChange(Context context){
		SharedPreferences settings = context.getSharedPreferences(
				"LocalLanguage", Context.MODE_PRIVATE);
		boolean change=false;
		try{
			 change = settings.getBoolean("change",false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return change;
	}

	public String getReaderSearchCache(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_search_cache", Context.MODE_PRIVATE);
		return settings.getString("searchText", "");
	}

	public void saveReaderSearchCache(Context context, String searchText) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_search_cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("searchText", searchText);
		editor.commit();
	}

	/**
	 * Each book has its own preferences file named "reader_" plus the id, for example "reader_42",
	 * which also holds that book's read position.
	 */
	public String getBSBackupDate(Context context, int bookId) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_" + bookId, Context.MODE_PRIVATE);
		return settings.getString("BSBackupDate", "");
	}

	public void saveBSBackupDate(Context context, int bookId, String date) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_" + bookId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BSBackupDate", date);
		editor.commit();
	}

	/**
	 * Returns 0f for a book that has no saved position.
	 */
	public float getLastReaderPosition(Context context, int bookId) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_" + bookId, Context.MODE_PRIVATE);
		return settings.getFloat("readPosition", 0f);
	}

	public void saveLastReaderPosition(Context context, int bookId,
			float position) {
		SharedPreferences settings = context.getSharedPreferences(
				"reader_" + bookId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("readPosition", position);
		editor.commit();
	}

	public int getLineSpace(Context context) {
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE);
		return settings.getInt("lineSpace", 0);
	}

	public void saveLineSpace(Context context, int lineSpace) {
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lineSpace", lineSpace);
		editor.commit();
	}

	public boolean isSimplifie(Context context) {
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE); 
		return settings.getBoolean("isSimplifie", false);
	}
	
	public void saveSimplifie(Context context,boolean isSimplifie){
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isSimplifie", isSimplifie);
		editor.commit();
	}
	


	/**
	 * Unlike the other reader flags, this one defaults to true when never saved.
	 */
	public boolean isShowDicLable(Context context) {
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE); 
		return settings.getBoolean("ShowDicLable", true);
	}
	
	public void saveShowDicLable(Context context,boolean showDicLable){
		SharedPreferences settings = context.getSharedPreferences(reader_tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ShowDicLable", showDicLable);
		editor.commit();
	}

	/**
	 * Returns the path of image/icon/icon.png under the cache root, which is the file
	 * saveAppIconBitmap writes. It creates the parent folders but not the file itself.
	 */
	public String getAppIconDir(Context context) {
		File cacheDir = new File(
				CacheHandler.getInstance().getCacheDir(context),"image/icon/icon.png");
		if (!cacheDir.getParentFile().exists())
			cacheDir.getParentFile().mkdirs();
		return cacheDir.getPath();
	}

	public void saveAppIconBitmap(Context context, Bitmap bm) {
		File file = new File(CacheHandler.getInstance().getCacheDir(context)+"/image/icon");
		if(!file.exists()) 
		    file.mkdirs();
		File icon= new File(file, "icon.png");
		try {
			icon.createNewFile();
			FileOutputStream fos = new FileOutputStream(icon);
			// PNG is lossless, so Bitmap.compress ignores the quality value 50 here.
			bm.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null bookName gives the shared "book" folder; otherwise it gives book/<bookName>. The
	 * folder is created if absent.
	 */
	public File getBookDir(Context context, String bookName) {
		File cacheDir = new File(
				CacheHandler.getInstance().getCacheDir(context),
				bookName == null ? "book" : "book/" + bookName);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}

	public File getEpubBookDir(Context context, String bookName) {
		File cacheDir = new File(
				CacheHandler.getInstance().getCacheDir(context),
				bookName == null ? "book" : "book/" + bookName);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}

	/**
	 * Looks only at <id>.epub directly inside the shared "book" folder; for example, id "123"
	 * checks book/123.epub.
	 */
	public static boolean checkBookExistCach(Context context, String id) {
		String ep = CacheHandler.getInstance().getBookDir(context, null) + "/"
				+ id + ".epub";
		File f = new File(ep);
		if (f.exists())
			return true;
		return false;
	}

	public void getBookVersion() {
	}

	// 词典使用信息
	public void saveDictUseInfo(Context context, JSONObject info) {
		// The whole JSON text goes to a ".tmp" file first and is then renamed over the real file.
		// If the write throws, the previous file is left as it was. The rename result is not
		// checked.
		try {
			File txtfiles = new File(getInstance().getUserDir(context), dictUseInfo+".tmp");
			FileOutputStream fos = new FileOutputStream(txtfiles);
			fos.write(info.toString().getBytes());
			fos.close();
			txtfiles.renameTo(new File(getInstance().getUserDir(context), dictUseInfo));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getDictUseInfo(Context context) {
		// Returns null when the file is missing, cannot be read, or does not parse as a JSON
		// object. The lines are joined without separators, which is harmless because JSON treats
		// newlines as whitespace.
		JSONObject object = null;
		try {
			File txtfiles = new File(getInstance()
					.getUserDir(context), dictUseInfo);
			FileInputStream fis = new FileInputStream(txtfiles);
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(fis, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			fis.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Rebuilds the object without every key that equals id ignoring case, so removing "ABC" also
	 * drops "abc", and then saves the result. If no file could be read, nothing is written.
	 */
	public void removeDictUseInfo(Context context,String id){
		JSONObject obj = getInstance().getDictUseInfo(context);
		if (obj != null){
			JSONObject newObj = new JSONObject();
			if (obj != null){
				for (Iterator<?> it = obj.keys(); it.hasNext();) {
					String key = (String) it.next();
					if (!key.equalsIgnoreCase(id)){
						try {
							newObj.put(key, obj.opt(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				getInstance().saveDictUseInfo(context, newObj);
			}
		}
	}

	// 保存用户信息
	public void saveSaveInfo(Context context, SaveInfo item) {
		// A null item clears every key in the "SaveInfo" file; otherwise all five fields are
		// written together in one commit.
		SharedPreferences settings = context.getSharedPreferences(
				"SaveInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (item == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putString("token",item.token);
			editor.putString("uername",item.uername);
			editor.putString("screenW", item.screenW);
			editor.putString("screenH", item.screenH);
			editor.putBoolean("iscompleteinfo", item.iscompleteinfo);
			editor.commit();
		}
	}
	/**
	 * 获得保存的用户信息
	 */
	public SaveInfo getSaveInfo(Context context) {
		// Always returns a non-null SaveInfo; fields that were never saved come back as null or
		// false.
		SharedPreferences settings = context.getSharedPreferences(
				"SaveInfo", Context.MODE_PRIVATE);
		SaveInfo item=new SaveInfo();
		item.token=settings.getString("token",null);
		item.uername=settings.getString("uername",null);
		item.screenW=settings.getString("screenW",null);
		item.screenH=settings.getString("screenH",null);
		item.iscompleteinfo=settings.getBoolean("iscompleteinfo",false);
		return item;
	}
	
	//保存词典信息
	public void saveDictionary(Context context,JSONArray jsArr){
		
		// Each username gets its own preferences file "<username>_Dictionary", with "unkown" used
		// when there is no username. A null array clears that file.
		String userName = null;
		userName = DataLoader.getInstance(context).getUsername();
		if (userName == null) {
			userName = "unkown";
		}
		SharedPreferences settings = context.getSharedPreferences(
				userName+"_Dictionary", 0);
		SharedPreferences.Editor editor = settings.edit();
		if (jsArr == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putString("js", jsArr.toString());
			editor.commit();
		}
	}
	
	//获得词典信息
	public JSONArray getDictionary(Context context){
		
		String userName = null;
		userName = DataLoader.getInstance(context).getUsername();
		if (userName == null) {
			userName = "unkown";
		}
		SharedPreferences settings = context.getSharedPreferences(
				userName+"_Dictionary", 0);
		JSONArray js=null;
		try{
			 // A missing key passes null to the JSONArray constructor and malformed text fails to
			 // parse; in both cases the constructor throws, the catch leaves js null, and an empty
			 // array is returned instead.
			 js=new JSONArray(settings.getString("js",null));
		}catch(Exception e){
			e.printStackTrace();
		}
		if(js==null){
			js=new JSONArray();
		}
		return js;
	}

	/**
	 * The root is "CCLebook3" on external storage while it is mounted, and in the app's internal
	 * cache dir otherwise. So the same call can return different folders depending on the mount
	 * state at that moment.
	 */
	public File getCacheDir(Context context) {
		File sdDir;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			sdDir = context.getCacheDir();
		}

		File cacheDir = new File(sdDir, "CCLebook3");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		// Created as a directory here. Media scanners check for an entry named .nomedia to skip a
		// folder.
		File noMediaFolder = new File(cacheDir, ".nomedia");
		if(!noMediaFolder.exists()){
			noMediaFolder.mkdirs();
		}

		return cacheDir;
	}

	/**
	 * Always uses the app's internal cache with the separate name "CCLebook2", independent of the
	 * root chosen by getCacheDir.
	 */
	public File getInternalCacheDir(Context context) {

		File sdDir;
		sdDir = context.getCacheDir();
		File cacheDir = new File(sdDir, "CCLebook2");
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		return cacheDir;
	}

	/**
	 * Resolves user/<username> under the cache root, or user/unkown when DataLoader has no
	 * username, and creates it.
	 */
	public File getUserDir(Context context) {
		String name = DataLoader.getInstance(context).getUsername();

		File specifyDir = getSpecifyDir(context,Dir_User);

		if (name == null) {
			name = "unkown";
		}

		File dir = new File(specifyDir, name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * Creates the named subfolder under the cache root on demand; every file helper in this class
	 * builds its path through this method.
	 */
	public File getSpecifyDir(Context context, String name) {
		File cacheDir = new File(getCacheDir(context), name);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}

	/**
	 * Takes the path string as given, which may be relative, and creates any missing folders.
	 */
	public File getDir(String dir) {
		File cacheDir = new File(dir);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}

	
	/**
	 * Both saveAPI overloads write into the "api" folder under the given name and swallow any
	 * exception.
	 */
	public void saveAPI(Context context,InputStream inStream, String fileName) {
		try {
			Utils.saveInputStreamToFile(inStream, getSpecifyDir(context,Dir_API), fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveAPI(Context context,String string, String fileName) {
		try {
			Utils.saveStringToFile(string, getSpecifyDir(context,Dir_API), fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据id删除当前用户缓存的api数据中"books"里的书籍
	 * 
	 * @param context
	 * @param bookId
	 */
	public void deleteBookselfById(Context context, String bookId) {
		// The cached API file is named by the MD5 of the username, using the string "null" when no
		// one is logged in. Entries in "books" whose id equals bookId, ignoring case, are dropped.
		// The file is rewritten whenever it parsed, even if nothing matched.
		String fileName = "";
		JSONObject jsObj = null;
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(context);
		JSONArray keptBooks = new JSONArray();
		try {
			String username = "null";
			username = saveInfo.uername == null ? "null" : saveInfo.uername;
			fileName = MD5.getStringMD5String(username);
			InputStream inStream = CacheHandler.getInstance().getAPI(context, fileName);
			if (inStream != null) {
				jsObj = Utils.jsonParser(inStream);
				JSONArray array = jsObj.optJSONArray("books");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.optJSONObject(i);
						if (item != null) {
							if (!item.optString("id").equalsIgnoreCase(bookId)) {
								keptBooks.put(item);
							}
						}
					}
					// "books" is replaced only when it was present and non-empty; otherwise the
					// object is saved back unchanged.
					jsObj.put("books", keptBooks);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsObj != null) {
			CacheHandler.getInstance().saveAPI(context, jsObj.toString(), fileName);
		}
	}
	
	/**
	 * 删除未登录用户(用户名为"null")的api缓存数据
	 * @param context
	 */
	public void delAPI(Context context){
		// Uses the same naming as deleteBookselfById, the MD5 of "null", so it removes the API
		// cache of the logged-out state.
		String fileName=null;
		try {
			fileName=MD5.getStringMD5String("null");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File f = new File(getSpecifyDir(context, Dir_API), fileName);
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * Exceptions are caught and give null. A returned stream is open, and the caller must close
	 * it.
	 */
	public FileInputStream getAPI(Context context, String fileName) {
		FileInputStream inStream = null;
		try {
			inStream = Utils.readFile(new File(getSpecifyDir(context,Dir_API),fileName).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return inStream;
	}

	/**
	 * Writes the whole list with Java serialization to user/searchRecord. That file sits directly
	 * in the "user" folder, so it is shared across usernames. A null list leaves the existing file
	 * untouched.
	 */
	public void saveSearchRecord(Context context, ArrayList<String> arr) {
		File file;
		if (arr == null) {
			return;
		}
		file = new File(getSpecifyDir(context, Dir_User), "searchRecord");

		try {
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(arr);
			fos.close();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, or holds a class that openObjectInput
	 * rejects.
	 */
	public ArrayList<String> getSearchRecord(Context context) {
		ArrayList<String> list = null;
		try {
			File file = new File(getSpecifyDir(context, Dir_User),"searchRecord");
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = openObjectInput(fis);
			list = (ArrayList<String>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Wraps the stream so that deserialization only resolves classes from java.lang and java.util;
	 * anything else fails before it is loaded.
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				// Counts the leading '[' array markers. For example, "[[Ljava.lang.String;" gives
				// dims 2 and base "Ljava.lang.String;", which is reduced to "java.lang.String"
				// below.
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				String base = name.substring(dims);
				if (dims > 0) {
					// A one-character base is a primitive type code, such as "I" in "[I" for
					// int[], and is allowed.
					if (base.length() == 1) {
						return super.resolveClass(desc);
					}
					if (base.startsWith("L") && base.endsWith(";")) {
						base = base.substring(1, base.length() - 1);
					}
				}
				// Any class outside java.lang and java.util throws InvalidClassException, an
				// IOException that both callers catch and turn into a null or empty result.
				if (!base.startsWith("java.lang.") && !base.startsWith("java.util.")) {
					throw new InvalidClassException(name, "Unexpected class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * In-memory favorites; null means they are not loaded yet.
	 */
	private JSONArray mFavJSArr;

	/**
	 * Checks only the in-memory list, matching ids ignoring case; it returns false until
	 * getFavJSArr or a saveFav call has filled the list.
	 */
	public boolean isFavExit(JSONObject obj) {
		if (mFavJSArr != null) {
			for (int i = 0; i < mFavJSArr.length(); i++) {
				JSONObject favBook = mFavJSArr.optJSONObject(i);
				if (favBook.optString("id").equalsIgnoreCase(obj.optString("id"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds obj to the in-memory list unless an entry with the same id, ignoring case, is already
	 * there. It then rewrites the whole "fav" file from that list. A null list starts as a new
	 * empty array.
	 */
	public void saveFav(Context context, JSONObject obj) {
		if (obj == null) {
			return;
		}
		if (mFavJSArr == null) {
			mFavJSArr = new JSONArray();
		}
		for (int i = 0; i < mFavJSArr.length(); i++) {
			JSONObject favBook = mFavJSArr.optJSONObject(i);
			if(favBook.optString("id").equalsIgnoreCase(obj.optString("id"))){
				return;
			}
		}
		mFavJSArr.put(obj);
		File file = new File(getSpecifyDir(context, Dir_User), "fav");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(mFavJSArr.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveFav(Context context, JSONArray array) {
		// A null array deletes the file and the in-memory list.
		if (array == null) {
			removeFav(context);
		} else {
			// Keeps the caller's array by reference, so a later saveFav(context, obj) appends to
			// that same array object.
			mFavJSArr = array;
			File file = new File(getSpecifyDir(context, Dir_User), "fav");
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(mFavJSArr.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The cache is reset to null, so the next getFavJSArr reads the disk again, which now gives an
	 * empty array.
	 */
	public void removeFav(Context context) {
		try{
			File file = new File(getSpecifyDir(context, Dir_User), "fav");
			if(file.exists()){
				file.delete();
			}
			mFavJSArr = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public JSONArray getFavJSArr(Context context) {
		// Loaded once and then cached until removeFav. A missing or unreadable file
		// gives an empty array.
		if (mFavJSArr == null) {
			File file = new File(getSpecifyDir(context, Dir_User), "fav");
			try {
				mFavJSArr = Utils
						.jsonArrayParser(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (mFavJSArr == null) {
				mFavJSArr = new JSONArray();
			}
		}
		return mFavJSArr;
	}

	/**
	 * Held only in memory on the shared instance. The context argument is not used, so the value
	 * is lost when the process ends.
	 */
	private String mAppDownUrl = null;

	public void saveAppDownUrl(Context context, String url) {
		mAppDownUrl = url;
	}

	public String getAppDownUrl() {
		return mAppDownUrl;
	}

	/**
	 * Returns the path of user/<username>, or user/nobody without a username, and does not create
	 * it.
	 */
	public String getBSPath(Context context) {

		String name = "nobody";
		if (DataLoader.getInstance(context).getUsername() != null) {
			name = DataLoader.getInstance(context).getUsername();
		}

		File file = new File(getSpecifyDir(context, Dir_User), name);
		return file.getPath();
	}

	/**
	 * Bookshelf list cached from the serialized file; null means getBookShelfJSArr will read the
	 * disk.
	 */
	private ArrayList<HashMap<String, Object>> mBookShelfArr;

	/**
	 * The file name is "bookshelf" plus the username, directly in the "user" folder. A null
	 * username becomes "bookshelfnull" through string concatenation, which is the file
	 * deleteNullBookShelf removes. The cache takes obj by reference.
	 */
	public void saveBookShelf(Context context,
			ArrayList<HashMap<String, Object>> obj) {
		if (mBookShelfArr == null) {
			mBookShelfArr = new ArrayList<HashMap<String, Object>>();
		}
		mBookShelfArr = obj;
		File file = new File(getSpecifyDir(context, Dir_User), "bookshelf"
				+ DataLoader.getInstance(context).getUsername());
		try {
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mBookShelfArr);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the shelf for JSON. A type 1 entry becomes its id, and a type 2 folder becomes a
	 * map of "title" and "items" holding the ids as strings. Other types are skipped. For example,
	 * [{type 1, id 5}, {type 2, folderName "A", itemList [{id 7}]}] becomes [5,
	 * {"title":"A","items":["7"]}], with key order following the HashMap. Nothing is written when
	 * no entry qualifies.
	 */
	public void saveBookShelfToJson(Context context,
			ArrayList<HashMap<String, Object>> obj, String userName) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < obj.size(); i++) {
			// Each map must hold an Integer under "type"; a missing or differently typed value
			// throws here.
			if (((Integer) obj.get(i).get("type")).intValue() == 1) {
				list.add(obj.get(i).get("id"));
			} else if (((Integer) obj.get(i).get("type")).intValue() == 2) {
				HashMap<String, Object> folder = new HashMap<String, Object>();
				ArrayList<HashMap<String, Object>> folderItems = (ArrayList<HashMap<String, Object>>) obj
						.get(i).get("itemList");
				ArrayList<String> ids = new ArrayList<String>();
				for (int j = 0; j < folderItems.size(); j++) {
					ids.add(folderItems.get(j).get("id") + "");
				}
				folder.put("items", ids);
				String title = obj.get(i).get("folderName") + "";
				folder.put("title", title);
				list.add(folder);
			}
		}
		if (list == null || list.size() == 0) {
			return;
		}
		// Single-level mkdir is enough because getSpecifyDir has already created the "user"
		// folder.
		File fileP = new File(getSpecifyDir(context, Dir_User) + "/"
				+ DataLoader.getInstance(context).getUsername());
		if (!fileP.exists()) {
			fileP.mkdir();
		}
		File file = new File(getSpecifyDir(context, Dir_User) + "/"
				+ DataLoader.getInstance(context).getUsername(), "bookshelf");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(new Gson().toJson(list).getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("---" + getInstance().getBSPath(context));
		BookShelfCache cache = new BookShelfCache(getInstance().getBSPath(
				context), DataLoader.getInstance(context).getUsername());
		cache.saveNSChage();
	}

	/**
	 * Reads user/<username>/bookshelf, the JSON written by saveBookShelfToJson. Returns null when
	 * the file is missing or does not parse.
	 */
	public JSONArray getBookShelf(Context context, String userName) {

		JSONArray obj = null;
		File file = new File(getSpecifyDir(context, Dir_User) + "/"
				+ DataLoader.getInstance(context).getUsername(), "bookshelf");
		try {
			obj = Utils.jsonArrayParser(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Drops the cache so that the next getBookShelfJSArr reads the serialized file again.
	 */
	public void resetBookShelf() {
		mBookShelfArr = null;
	}

	public void deleteNullBookShelf(Context context) {
		try {
			File file = new File(getSpecifyDir(context, Dir_User),
					"bookshelfnull");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the list once through the filtered stream. Any failure leaves an empty list, which
	 * stays cached until saveBookShelf or resetBookShelf.
	 */
	public ArrayList<HashMap<String, Object>> getBookShelfJSArr(Context context) {
		if (mBookShelfArr == null) {
			File file = new File(getSpecifyDir(context, Dir_User), "bookshelf"
					+ DataLoader.getInstance(context).getUsername());
			try {
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = openObjectInput(fis);
				mBookShelfArr = (ArrayList<HashMap<String, Object>>) ois
						.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if (mBookShelfArr == null) {
				mBookShelfArr = new ArrayList<HashMap<String, Object>>();
			}
		}
		return mBookShelfArr;
	}

	// 本地保存Crashlog名字
	public void saveCrashlogName(Context context, String name) {
		// A null name clears the "setting_crashlog" file; otherwise it stores the name under
		// "crash_name".
		SharedPreferences settings = context.getSharedPreferences(
				"setting_crashlog", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (name == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putString("crash_name", name);
			editor.commit();
		}
	}

	// 获得Crashlog名字
	public String getCrashlogName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"setting_crashlog", Context.MODE_PRIVATE);
		return settings.getString("crash_name", null);
	}

	// 本地保存字库URL
	public void saveFontUrl(Context context, String url) {
		// A null url clears the "setting_fonturl" file, which getFontList also does when the table
		// file is absent.
		SharedPreferences settings = context.getSharedPreferences(
				"setting_fonturl", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (url == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putString("url", url);
			editor.commit();
		}
	}

	// 获得字库URL
	public String getFontUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"setting_fonturl", Context.MODE_PRIVATE);
		return settings.getString("url", null);
	}

	/**
	 * Reads font/ts.tab as UTF-8 characters. It returns null on any read error, and when the file
	 * is missing it also clears the saved font URL, so getFontUrl then returns null.
	 */
	public List<Character> getFontList(Context context) {
		File file = new File(getSpecifyDir(context, "font"), "ts.tab");
		if (file.exists()) {
			String encoding = "UTF-8";
			List<Character> content = new ArrayList<Character>();
			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(new FileInputStream(file), encoding));
				int c;
				while ((c = in.read()) != -1) {
					switch (c) {
					// 0xFEFF is the byte order mark, so it is skipped rather than added as a
					// character.
					case 0xFEFF:
						break;
					default:
						content.add((char) c);
					}
				}
				in.close();
				return content;
			} catch (Exception e) {
			}
		} else {
			CacheHandler.getInstance().saveFontUrl(context, null);
		}
		return null;
	}

	/**
	 * Deletes recursively. It returns false when the path does not exist or a file directly inside
	 * cannot be deleted; results from subfolders are not counted. The top folder itself is removed
	 * only on success, and the result of that last delete is not checked.
	 */
	public boolean deleteDir(String path) {
		boolean success = true;
		File file = new File(path);
		if (file.exists()) {
			File[] list = file.listFiles();
			if (list != null) {
				int len = list.length;
				for (int i = 0; i < len; i++) {
					if (list[i].isDirectory()) {
						deleteDir(list[i].getPath());
					} else {
						boolean ret = list[i].delete();
						if (!ret) {
							success = false;
						}
					}
				}
			}
		} else {
			success = false;
		}
		if (success) {
			file.delete();
		}
		return success;
	}

	/**
	 * Callback that receives the Type of the finished operation and its result object.
	 */
	public interface LoadListener {
		public abstract void finishLoad(Type type, Object arg);
	}
}
