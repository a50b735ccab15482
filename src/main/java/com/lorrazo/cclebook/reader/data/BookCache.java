/*
 * Keeps a reader's on-disk cache under mRootPath. Dictionary files are read straight from the
 * root, book data lives under bookCache26, and per-user collections and notes live under
 * bookCache26/<user>/nsfoler. Most saves write a .tmp file first and then rename it over the final
 * name. Reads print the errors they catch and fall back to null, an empty value or a partly filled
 * result. JsonStore objects, lists and maps of sets go through saveJsonObject, while CSS styles
 * and page counts are written with Gson and read back with org.json. Saving collections or notes
 * also creates a change marker that isNSChage reports and removeNSChage clears.
 */
package com.lorrazo.cclebook.reader.data;

import com.google.gson.Gson;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCache {
	public static final String time = "save_time";
	/**
	 * Subfolder of the user directory that holds the collection and note files.
	 */
	public static final String nsfoler = "nsfoler";
	/**
	 * Base directory: dictionary files sit directly in it, and the book cache sits under its
	 * bookCache26 subfolder.
	 */
	public String mRootPath;
	/**
	 * Names the per-user subfolder under bookCache26.
	 */
	public String mUserName;

	public BookCache(String root, String userName) {
		mRootPath = root;
		this.mUserName = userName;
	}

	/**
	 * Creates the directory and any parents when absent, and returns the File whether or not
	 * mkdirs succeeded, so every read path here also creates its folders.
	 */
	public File getDir(String path) {
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return fileDir;
	}

	public File getBookCacheDir(String name) {
		// A null name gives the bookCache26 folder itself; the name "content" gives
		// <root>/bookCache26/content.
		String foler = mRootPath + "/bookCache26/"
				+ (name == null ? "" : name);
		return getDir(foler);
	}
	public File getUserCacheDir(String name) {
		
		// Same layout one level down, in the user's folder; a null name gives
		// <root>/bookCache26/<user>/.
		String foler = mRootPath + "/bookCache26/" + mUserName+"/"
				+ (name == null ? "" : name);
		
		return getDir(foler);
	}

	/**
	 * Writes a JsonStore as an object, a List as an array, or a Map of sets as an object keyed by
	 * the key's string form. Errors are printed and the file is deleted, so that the caller's rename
	 * keeps the earlier file.
	 */
	private void saveJsonObject(File file, Object obj) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			if (obj instanceof JsonStore) {
				JsonStore bodyInfo = (JsonStore) obj;
				JSONObject jsobj = new JSONObject();
				bodyInfo.writeObject(jsobj);
				byte[] byteArray = jsobj.toString().getBytes();
				fos.write(byteArray);
			}
			if (obj instanceof List<?>) {
				List<JsonStore> list = (List<JsonStore>) obj;
				JSONArray arr = new JSONArray();
				for (JsonStore info : list) {
					JSONObject jsobj = new JSONObject();
					// A null list entry becomes a JSON null, so array positions stay aligned with
					// list indexes.
					if (info != null) {
						info.writeObject(jsobj);
						arr.put(jsobj);
					} else {
						arr.put(null);
					}

				}
				byte[] byteArray = arr.toString().getBytes();
				fos.write(byteArray);
			}
			// Every set and every item in it must be non-null, or the write stops part way and the
			// file is deleted.
			if (obj instanceof Map<?, ?>) {
				Map<?, HashSet<JsonStore>> map = (Map<?, HashSet<JsonStore>>) obj;
				JSONObject jsobj = new JSONObject();
				for (Map.Entry<?, HashSet<JsonStore>> e : map.entrySet()) {
					JSONArray arr = new JSONArray();
					for (JsonStore info : e.getValue()) {
						JSONObject itemObj = new JSONObject();
						info.writeObject(itemObj);
						arr.put(itemObj);
					}
					// Keys are written as strings, for example Integer 7 becomes "7", which
					// getCollect and getNote turn back into numbers with Integer.parseInt.
					jsobj.put(""+e.getKey(), arr);
				}
				byte[] byteArray = jsobj.toString().getBytes();
				fos.write(byteArray);
			}
			fos.close();

		} catch (Exception e1) {
			e1.printStackTrace();
			file.delete();
		}
	}

	// 内部关键字的保存路径
	public synchronized JSONArray getDictIndexs() {
		// Reads index.json straight from the root folder and returns null when it is absent.
		File file = new File(getDir(mRootPath), "index.json");
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				return Utils.jsonArrayParser(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// 内部关键里版本的保存路径
	public synchronized JSONObject getDictVersionInfo() {
		// Also read by getDictDetail for its pagesize field; returns null when version.json is
		// absent.
		File file = new File(getDir(mRootPath), "version.json");
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				return Utils.jsonParser(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// 内部关键字-详细的保存路径
	public synchronized JSONObject getDictDetail(int id) {
		// Entries are grouped pagesize per file: with pagesize 50, id 120 reads d_2.json.
		// Without version.json or its pagesize there is no entry file to read either.
		JSONObject version = getDictVersionInfo();
		if (version == null || version.optInt("pagesize") <= 0) return null;
		int x = id / version.optInt("pagesize");
		File file = new File(getDir(mRootPath), "d_" + x + ".json");
		if (file.exists()) {
			try {
				// The file's contents pass through Des3Utils.decodeFile before JSON parsing, and a
				// decode or parse failure is printed and gives null.
				return new JSONObject(Des3Utils.decodeFile(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// 内部关键字-url栏目内容
	public synchronized JSONObject getDictIntro(String key) {
		try {
			// Drops the first ten characters, the length of "wordslink_", without checking that
			// the prefix is there: "wordslink_abc" reads <root>/dict/abc, while a null key or one
			// shorter than ten characters throws and gives null.
			String name = key.substring("wordslink_".length());
			File file = new File(getDir(mRootPath + "/dict"), name);
			if (file.exists()) {
				return Utils.jsonParser(new FileInputStream(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 封面路径的保存
	public synchronized void saveCoverPath(String fileName) {
		// The path is written to cover.tmp in bookCache26 and renamed to cover; an exception
		// during the write skips the rename.
		File file = new File(getBookCacheDir(null), "cover.tmp");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileName.toString().getBytes());
			fos.close();
			file.renameTo(new File(getBookCacheDir(null), "cover"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// 获取封面路径
	public synchronized String getCoverPath() {
		File file = new File(getBookCacheDir(null), "cover");
		try {
			FileInputStream is = new FileInputStream(file);
			StringBuffer sb = new StringBuffer();
			String line = null;
			try {
				BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));

				// Lines are joined without separators, so a multi-line value comes back as one
				// line, and a missing file gives null.
				while ((line = bufferReader.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 保存当前阅读位置
	public synchronized void saveReadLoc(LocInfo info) {
		// A null info writes nothing and leaves the previous readloc file in place.
		if (info != null) {
			File file = new File(getBookCacheDir(null), "readloc.tmp");
			saveJsonObject(file, info);
			file.renameTo(new File(getBookCacheDir(null), "readloc"));
		}
	}

	// 获取保存的阅读记录
	public LocInfo getReadLoc() {
		// 保存当前阅读位置的保存路径
		File file = new File(getBookCacheDir(null), "readloc");
		// info is created before parsing, so when readloc is missing the FileNotFoundException is
		// caught and a LocInfo that read nothing is still returned instead of null.
		LocInfo info = null;
		try {
			info = new LocInfo();
			JSONObject obj = Utils
					.jsonParser(new FileInputStream(file));
			info.readObject(obj);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	// 保存正文内容
	public void saveContent(PageInfo info, int chapter) {
		if (info != null) {
			// One file per chapter in bookCache26/content: chapter 4 is saved as 4.tmp and then
			// renamed to 4.
			File file = new File(getBookCacheDir("content"), chapter + ".tmp");
			saveJsonObject(file, info);
			file.renameTo(new File(getBookCacheDir("content"), "" + chapter));
		}
	}

	// 获取保存的正文内容
	public PageInfo getContent(int chapter) {
		// Stays null when the chapter file is missing or cannot be parsed.
		PageInfo info = null;
		try {
			File file = new File(getBookCacheDir("content"), "" + chapter);
			JSONObject obj = Utils
					.jsonParser(new FileInputStream(file));
			info = new PageInfo();
			info.readObject(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	//保存css
	public void saveCss(HashMap<String, HashMap<String, Object>> map,String bookId){
		// A null or empty map writes nothing.
		if(map!=null&&map.size()!=0){
			File file = new File(getBookCacheDir("css"), bookId + ".tmp");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				// Gson writes the nested maps as one JSON object of objects, which getCss reads
				// back with org.json.
				byte[] byteArray = new Gson().toJson(map).getBytes();
				fos.write(byteArray);
				fos.close();
			} catch (Exception e) {
			}
			file.renameTo(new File(getBookCacheDir("css"), "" + bookId));
		}
	}
	/**
	 * 获取css样式map
	 * @param chapter
	 * @return res:HashMap<String, HashMap<String, Object>>
	 */
	public HashMap<String, HashMap<String, Object>> getCss(String chapter) {
		HashMap<String, HashMap<String, Object>> res = null;
		try {
			// The chapter argument is used as the file name, the same name that saveCss takes from
			// bookId.
			File file = new File(getBookCacheDir("css"), chapter);
			try {
				JSONObject jsobj=Utils.jsonParser(new FileInputStream(file));
				Iterator<String> keys = jsobj.keys();
				while(keys.hasNext()){
					// res is created on the first key, so a missing file or an empty object gives
					// null rather than an empty map.
					if(res==null)res=new HashMap<String, HashMap<String,Object>>();
					String key = keys.next();
					JSONObject val = jsobj.optJSONObject(key);
					HashMap<String, Object> styles= new HashMap<String, Object>();
					// A value that is not an object makes val null and this call throw; the
					// exception is printed and res keeps the entries already read.
					Iterator<String> keys2 = val.keys();
					while(keys2.hasNext()){
						String key2=keys2.next();
						// Values are stored as org.json returns them, so a nested object stays a
						// JSONObject.
						Object val2=val.opt(key2);
						styles.put(key2, val2);
					}
					res.put(key, styles);
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return res;
	}

	// 保存阅读器内部组装对象
	public void saveContentConstruction(ArrayList<PagingInfo> list,
			int textsize, int chapter) {
		// Layouts are stored per text size: textsize 18 and chapter 3 go to bookCache26/18/3. A
		// null or empty list writes nothing.
		if (list != null && list.size() != 0) {
			File file = new File(getBookCacheDir(textsize + ""), chapter
					+ ".tmp");
			saveJsonObject(file, list);
			file
					.renameTo(new File(getBookCacheDir(textsize + ""), ""
							+ chapter));
		}
	}

	// 获取保存的组装对象
	public ArrayList<PagingInfo> getContentConstruction(int textsize, int chapter) {
		ArrayList<PagingInfo> list = null;
		try {
			File file = new File(getBookCacheDir(textsize + ""), ""
					+ chapter);
			JSONArray arr=Utils.jsonArrayParser(new FileInputStream(file));
			for(int i=0;i<arr.length();i++){
				// list is created with the first element, so an empty array or a failed read gives
				// null.
				if(list==null){
					list = new ArrayList<PagingInfo>();
				}
				PagingInfo info = new PagingInfo();
				info.readObject(arr.optJSONObject(i));
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// 保存图书章节页码数据
	public void savePageNum(HashMap<Integer, Integer> map, int textsize) {
		if (map != null && map.size() != 0) {
			// Shares the per-text-size folder with the chapter layout files, under the name page.
			File file = new File(getBookCacheDir(textsize + ""), "page.tmp");
			FileOutputStream fos;
			try {
				if (!file.exists()) {
					file.createNewFile();

				}
				fos = new FileOutputStream(file);
				// Gson writes the Integer keys as JSON strings, so {3=12} becomes {"3":12}.
				fos.write(new Gson().toJson(map).getBytes());
				fos.close();
				file
						.renameTo(new File(
								getBookCacheDir(textsize + ""), "page"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 获取图书章节页码数据
	public HashMap<Integer, Integer> getPageNum(int textsize) {
		File file = new File(getBookCacheDir(textsize + ""), "page");
		// Starts empty, so a missing file gives an empty map rather than null; a non-numeric key
		// stops the loop, keeping the entries read so far.
		HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
		try {
			JSONObject obj = Utils.jsonParser(new FileInputStream(file));
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()){
				String key = keys.next();
				int chapter = Integer.parseInt(key);
				int page =obj.optInt(key);
				res.put(chapter, page);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	// 保存收藏书签
	public synchronized void saveCollect(
			HashMap<Integer, HashSet<CollectItem>> map) {
		// A null map writes nothing and sets no change marker, while an empty map writes {}.
		if (map != null) {
			File file = new File(getUserCacheDir(nsfoler),
					"collection.tmp");
			saveJsonObject(file, map);
			file.renameTo(new File(getUserCacheDir(nsfoler),
					"collection"));
			// Creates the change marker in the user folder itself, one level above nsfoler, for
			// isNSChage to report.
			saveNSChage();
		}
	}

	// 获取收藏书签
	public HashMap<Integer, HashSet<CollectItem>> getCollect() {
		File file = new File(getUserCacheDir(nsfoler),
				"collection");
		// Stays null when the file is missing or holds no keys.
		HashMap<Integer, HashSet<CollectItem>> map = null;
		try {
			JSONObject obj = Utils.jsonParser(new FileInputStream(file));
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()){
				String key = keys.next();
				JSONArray arr = obj.optJSONArray(key);
				HashSet<CollectItem> infos = new HashSet<CollectItem>();
				for(int i=0;i<arr.length();i++){
					CollectItem info = new CollectItem();
					JSONObject jsobj = arr.optJSONObject(i);
					info.readObject(jsobj);
					// chapter is not part of the stored item, because BaseItem.readObject never
					// reads it, so it is restored from the map key.
					info.chapter=Integer.parseInt(key);
					// Neither CollectItem nor BaseItem overrides equals, so every item read is
					// kept as a separate set element.
					infos.add(info);
				}
				if (map == null) {
					map = new HashMap<Integer, HashSet<CollectItem>>();
				}
				map.put(Integer.parseInt(key), infos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	// 保存笔记
	public synchronized void saveNote(HashMap<Integer, HashSet<SelectorInfo>> map) {
		// Follows saveCollect: write note.tmp in nsfoler, rename it to note, then set the change
		// marker.
		if (map != null) {
			File file = new File(getUserCacheDir(nsfoler), "note.tmp");
			saveJsonObject(file, map);
			file.renameTo(new File(getUserCacheDir(nsfoler), "note"));
			saveNSChage();
		}
	}

	// 获取笔记
	public HashMap<Integer, HashSet<SelectorInfo>> getNote() {
		File file = new File(getUserCacheDir(nsfoler), "note");
		HashMap<Integer, HashSet<SelectorInfo>> map = null;
		try {
			JSONObject obj = Utils.jsonParser(new FileInputStream(file));
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()){
				String key = keys.next();
				JSONArray arr = obj.optJSONArray(key);
				HashSet<SelectorInfo> infos = new HashSet<SelectorInfo>();
				for(int i=0;i<arr.length();i++){
					SelectorInfo info = new SelectorInfo();
					JSONObject jsobj = arr.optJSONObject(i);
					info.readObject(jsobj);
					// As in getCollect, chapter is taken from the map key.
					info.chapter=Integer.parseInt(key);
					infos.add(info);
				}
				if (map == null) {
					map = new HashMap<Integer, HashSet<SelectorInfo>>();
				}
				map.put(Integer.parseInt(key), infos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	// 保存字符串
	public void saveString(String name, String timeStr) {
		try {
			// Files sit directly in the user folder: saveString("x", v) writes x.tmp and then
			// renames it to x.
			File txtfiles = new File(getUserCacheDir(null), name + ".tmp");
			FileOutputStream fos = new FileOutputStream(txtfiles);
			fos.write(timeStr.getBytes());
			fos.close();
			txtfiles.renameTo(new File(getUserCacheDir(null), name));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// 获取字符串
	public String getString(String name) {
		// Gives an empty string on any failure, and joins lines without separators.
		String time = "";
		try {

			File txtfiles = new File(getUserCacheDir(null), name);
			FileInputStream fis = new FileInputStream(txtfiles);
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(fis, "UTF-8"));

			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			time = sb.toString();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	// 判断收藏书签是否有变化
	public boolean isNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			// Only the file's existence matters; saveNSChage creates it empty.
			return txtfiles.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 保存收藏书签是有变化
	public void saveNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			if (!txtfiles.exists()) {
				txtfiles.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// 删除收藏书签有变化标示
	public void removeNSChage() {
		try {
			File txtfiles = new File(getUserCacheDir(null), "change");
			// Deleting the file clears the flag, so isNSChage returns false until saveNSChage runs
			// again.
			if (txtfiles.exists()) {
				txtfiles.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
