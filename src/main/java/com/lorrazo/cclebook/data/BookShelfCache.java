/*
 * Keeps per-user reading data as small files in the single directory folderDir, which getDir
 * creates when it is absent. The shelf list is written as Gson JSON, while notes (a map from
 * chapter number to sets of SelectorInfo) go through saveJsonObject into one JSON object keyed by
 * chapter, and getNote reads them back. Saving notes also creates a "change" marker file, which
 * isNSChage tests and removeNSChage deletes. A "save_time" file holds a modify-time string. The
 * file methods catch any exception, print its stack trace and then return normally or with a
 * fallback value.
 */
package com.lorrazo.cclebook.data;

import com.google.gson.Gson;
import com.lorrazo.cclebook.reader.data.JsonStore;
import com.lorrazo.cclebook.reader.data.SelectorInfo;
import com.lorrazo.cclebook.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookShelfCache {
	public static final String nsfoler="bookshelf";
	public String mRootPath;
	public String mUserName;
	String folderDir;

	public BookShelfCache(String dir,String userNmae){
		folderDir=dir;
		mUserName=userNmae;
	}

	/**
	 * Resolves to folderDir whatever userName is passed, creating the directory when needed.
	 */
	public File getBookCacheDir( String userName) {
		return  getDir(folderDir);
	}

	/**
	 * The result of mkdirs is not checked, so the returned File may still name a missing directory
	 * and later writes then fail inside their catch blocks.
	 */
	public File getDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public void saveBookShelf(ArrayList<HashMap<String, Object>> data,
			String userId) {
		// A null or empty list returns early and leaves any earlier file as it was, rather than
		// writing "[]".
		if (data == null || data.size() == 0) {
			return;
		}
		// The file name is the literal "userName" and userId does not change the directory, so
		// each call replaces the same file.
		File file = new File(getBookCacheDir("" + userId), "userName");
		try {
			if (!file.exists())
				file.createNewFile();
			// FileOutputStream truncates the file, so it holds only the latest JSON.
			FileOutputStream outStream = new FileOutputStream(file);
			String json = new Gson().toJson(data);
			outStream.write(json.getBytes());
			outStream.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	public File getUserCacheDir(String userName) {
		return  getDir(folderDir);
	}
	public void saveNote(HashMap<Integer, HashSet<SelectorInfo>> note) {
		if (note==null) {
			return;
		}
		// Notes live in a file named "bookshelf" inside folderDir.
		File file = new File(getUserCacheDir(nsfoler), nsfoler);
		saveJsonObject(file, note);
		// The marker is set even if the write failed, because saveJsonObject swallows its errors.
		saveNSChage();
	}

	/**
	 * Chooses the JSON shape from the runtime type: a JsonStore becomes one object, a List becomes
	 * an array of objects, and a Map becomes an object of arrays, e.g. {3: {a, b}} becomes
	 * {"3":[{..},{..}]}. Any other type leaves the file truncated to empty.
	 */
	private void saveJsonObject(File file, Object note) {
		try {
			if (!file.exists())
				file.createNewFile();
			FileOutputStream outStream = new FileOutputStream(file);
			if (note instanceof JsonStore) {
				JSONObject jsobj = new JSONObject();
				JsonStore ns = (JsonStore) note;
				ns.writeObject(jsobj);
				outStream.write(jsobj.toString().getBytes());
			}
			if (note instanceof List)// 容器对象
			{
				List<JsonStore> nslist = (List<JsonStore>) note;
				JSONArray arr = new JSONArray();
				for (JsonStore ns : nslist) {
					JSONObject jsobj = new JSONObject();
					ns.writeObject(jsobj);
					arr.put(jsobj);
				}
				outStream.write(arr.toString().getBytes());
			}
			if (note instanceof Map)// 容器对象
			{
				Map<?, HashSet<JsonStore>> nsmap = (Map<?, HashSet<JsonStore>>) note;
				JSONObject jsobj = new JSONObject();
				for (Entry<?, HashSet<JsonStore>> entry : nsmap.entrySet()) {
					JSONArray arr = new JSONArray();
					for (JsonStore store : entry.getValue()) {
						JSONObject obj = new JSONObject();
						store.writeObject(obj);
						arr.put(obj);
					}
					// Appending "" turns an Integer key such as 3 into "3", which getNote parses
					// back with Integer.parseInt.
					jsobj.put(entry.getKey() + "", arr);
				}
				outStream.write(jsobj.toString().getBytes());
			}
			outStream.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or has no keys. If parsing fails part way,
	 * the chapters already read are kept in the returned map.
	 */
	public HashMap<Integer, HashSet<SelectorInfo>> getNote() {
		File file = new File(getUserCacheDir(nsfoler), nsfoler);
		HashMap<Integer, HashSet<SelectorInfo>> result = null;
		try {
			InputStream inStream = new FileInputStream(file);
			JSONObject obj = Utils.jsonParser(inStream);
			Iterator<String> kes = obj.keys();
			while (kes.hasNext()) {
				String key = kes.next();
				JSONArray arr = obj.optJSONArray(key);
				HashSet<SelectorInfo> infos = new HashSet<SelectorInfo>();
				for (int i = 0; i < arr.length(); i++) {
					SelectorInfo info = new SelectorInfo();
					JSONObject jsobj = arr.optJSONObject(i);
					info.readObject(jsobj);
					// Set after readObject, so the chapter always comes from the JSON key.
					info.chapter=Integer.parseInt(key);
					infos.add(info);
				}
				// The map is created lazily, so an empty JSON object gives null, not an empty map.
				if (result == null) {
					result = new HashMap<Integer, HashSet<SelectorInfo>>();
				}
				result.put(Integer.parseInt(key), infos);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return result;
	}

	public void saveModifyTime(String time) {
		try {
			File txtfiles = new File(getUserCacheDir(null), "save_time");
			FileOutputStream outStream = new FileOutputStream(txtfiles);
			outStream.write(time.getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getModifyTime() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "save_time");
			FileInputStream ipstr = new FileInputStream(txtfiles);
			StringBuffer sb = new StringBuffer();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(ipstr, "UTF-8"));
			String line = "";
			// readLine drops line breaks, so multi-line content comes back joined. A missing file
			// returns "".
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			ipstr.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only the presence of the "change" file matters; nothing is ever written into it.
	 */
	public boolean isNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			return txtfiles.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void saveNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			if(!txtfiles.exists())
			txtfiles.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			if(txtfiles.exists())
				txtfiles.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void update(ArrayList<Object> newData){
		ArrayList<Object> options=new ArrayList<Object>();
		ArrayList<HashMap<String, Object>> tempData=new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<newData.size();i++){
			for(int j=0;j<tempData.size();j++){
				if(tempData.get(i).get("type") instanceof String){
				if(newData.get(i).equals(tempData.get(j))){
				}
			}
		}
	}
}
}
