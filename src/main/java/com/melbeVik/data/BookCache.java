/*
 * Keeps per-book user files in a folder named by the book code under CacheHandler's user
 * directory. Every path method goes through getUserCacheDir, which creates that folder on demand.
 * backup() writes the book's bookmarks and notes from SkyDatabase as JSON arrays into the nsfoler
 * subfolder, then zips that folder to nsfoler.zip; exercise data lives in the same subfolder. An
 * empty "change" file acts as a persistent flag through isNSChage, saveNSChage and removeNSChage.
 * Except for readFileText, the methods print and swallow exceptions and then return "", null or
 * nothing.
 */
package com.melbeVik.data;

import android.content.Context;

import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCache{

	
	/**
	 * File name, inside the nsfoler subfolder, of the bookmark JSON array written by backup().
	 */
	public static final String bookmark = "collection";
	public static final String time = "save_time";
	/**
	 * Name of the subfolder that backup() and the exercise methods write to, and also the base
	 * name of the zip from getNSFile.
	 */
	public static final String nsfoler = "nsfoler";
	public static final String note = "note";
	public static final String interactive = "interactive";
	
	
	Context mContext;
	
	SkyDatabase mSkyDatabase;
	
	public int mBookCode;
	
	public BookCache(Context context,int bookCode){
		mContext = context;
		mSkyDatabase = SkyDatabase.getInstance(mContext);
		mBookCode = bookCode;
	}
	
	/**
	 * The path is the user directory plus "/" and the book code, so code 42 gives <userDir>/42;
	 * the mkdirs result is not checked, so a failed create still returns the File.
	 */
	public File getUserCacheDir(){
		File UserDir =  new File(CacheHandler.getInstance().getUserDir(mContext).getPath()+"/"+mBookCode);
		if (!UserDir.exists()) {
			UserDir.mkdirs();
		}
		return UserDir;
	}
	
	/**
	 * The leading slash in the child path is resolved against the book folder, which gives
	 * <bookDir>/restore/nsfoler rather than an absolute path.
	 */
	public File getRestoreDir(){
		File file = new File(getUserCacheDir(),"/restore"+"/"+nsfoler);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	/**
	 * Reads a file relative to the book folder as UTF-8 and joins its lines with no separator; a
	 * missing file or any read error yields an empty string.
	 */
	public String getString(String filename) {
		String result = "";
		FileInputStream fin;
		try {
			File file = new File(getUserCacheDir(),filename);
			fin = new FileInputStream(file);
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(fin, "UTF-8"));

			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			fin.close();
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only the presence of the empty "change" file counts as the flag; its content is never read.
	 */
	public boolean isNSChage(){
		boolean isExits = false;
		try {
			File file = new File(getUserCacheDir(),"change");
			isExits = file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExits;
	}
	
	public void saveNSChage(){
		try {
			File file = new File(getUserCacheDir(),"change");
			if(!file.exists()){
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeNSChage(){
		try {
			File file = new File(getUserCacheDir(),"change");
			if(file.exists()){
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Backup date storage is handed to CacheHandler, keyed by context and book code; nothing is
	 * kept in this folder.
	 */
	public String getBackupDate(){
		return CacheHandler.getInstance().getBSBackupDate(mContext, mBookCode);
	}
	public void saveBackupDate(String date){
		CacheHandler.getInstance().saveBSBackupDate(mContext, mBookCode,date);
	}
	
	
	public void restore(){
		
		
	}
	
	/**
	 * Both JSON files are written before zipping so that the archive holds the current database
	 * state. The whole nsfoler folder goes to ZipUtils as a one-item collection, and a zip failure
	 * is only printed.
	 */
	public void backup(){
		String foldername = getUserCacheDir().getPath();
		File savefoloder = new File(foldername,nsfoler);
		if(!savefoloder.exists()){
			savefoloder.mkdirs();
		}
		foldername = savefoloder.getPath();
		writeFileData(savefoloder.getPath(), bookmark, getLocalBookmark().toString());
		writeFileData(savefoloder.getPath(), note, getLocalNotes().toString());
		File NsFile = getNSFile();
		Collection<File> files = new ArrayList<File>();
		files.add(new File(foldername));
		try {
			ZipUtils.zipFiles(files, NsFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public File getNSFile(){
		return new File(getUserCacheDir().getPath(),nsfoler+".zip");
	}
	
	/**
	 * Names restore.zip, which sits beside nsfoler.zip in the book folder.
	 */
	public File getRestoreFile(){
		return new File(getUserCacheDir().getPath(),"restore"+".zip");
	}
	
	
	/**
	 * Replaces the interactive file in the nsfoler subfolder with the given text; a null data
	 * throws inside the try and is only printed.
	 */
	public void writeExercise(String data){
		String foldername = getUserCacheDir().getPath();
		File savefoloder = new File(foldername,nsfoler);
		if(!savefoloder.exists()){
			savefoloder.mkdirs();
		}
		
		try {
			File file = new File(savefoloder.getPath(), interactive);
			
			// Whether the file is deleted or newly created here, the FileOutputStream below
			// recreates it, so old content never survives; the bytes use the platform default
			// charset.
			if(file.exists()){
				file.delete();
			}else{
				file.createNewFile();
			}
				 
				 FileOutputStream fos = new FileOutputStream(file);
				 fos.write(data.getBytes());
				 fos.close();
				 LogUtil.v("sync===练习写入成功："+file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the interactive file is absent or its text is not a valid JSON object;
	 * readFileText joins lines, so line breaks in the stored text are lost.
	 */
	public JSONObject getExercise(){
		JSONObject exercise = null;
		String foldername = getUserCacheDir().getPath();
		File savefoloder = new File(foldername,nsfoler);
		if(!savefoloder.exists()){
			savefoloder.mkdirs();
		}
		
		try {
			File file = new File(savefoloder.getPath(), interactive);
			
			if(file.exists()){
				 String exData = readFileText(file.getPath());
				 exercise = new JSONObject(exData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exercise;
	}
	
	/**
	 * Maps each stored bookmark to a JSON object, where the key "id" carries pageIndex and "t"
	 * carries the datetime. A JSONException on one put still appends the partly filled object.
	 */
	private JSONArray getLocalBookmark(){
		ArrayList<PageInformation> mBookmarks = mSkyDatabase.fetchBookmarks(mBookCode);
		JSONArray array = new JSONArray();
		for (PageInformation pi : mBookmarks) {
			JSONObject json = new JSONObject();
			try {
				json.put("chapterindex", pi.chapterIndex);
				json.put("pagepositioninbook", pi.pagePositionInBook);
				json.put("startindex", pi.startIndex);
				json.put("t", pi.datetime);
				json.put("title", pi.chapterTitle);
				json.put("startoffset", pi.startOffset);
				json.put("endoffset", pi.endOffset);
				json.put("text", pi.pageDescription);
				json.put("pagepositioninchapter", pi.pagePositionInChapter);
				json.put("endindex", pi.endIndex);
				json.put("pageindexinbook", pi.pageIndexInBook);
				json.put("id", pi.pageIndex);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		return array;
	}
	
	private JSONArray getLocalNotes(){
		Highlights highlights = mSkyDatabase.fetchAllTitleNotes(mBookCode);
		JSONArray array = new JSONArray();
		for(int i=0;i<highlights.getSize();i++) {
			// The cast to this package's Highlight subclass is needed for its title field, so
			// fetchAllTitleNotes must return such instances. Otherwise a ClassCastException
			// escapes, since only JSONException is caught.
			Highlight hl = (Highlight)highlights.getHighlight(i);
			JSONObject json = new JSONObject();
			try {
				json.put("chapterindex", hl.chapterIndex);
				// The Android color int is stored as hex text via Utils, unlike the raw int that
				// BookSyncManager uploads.
				json.put("c", Utils.androidToHexEncoding(hl.color));
				json.put("t", hl.datetime);
				json.put("title", hl.title);
				json.put("startoffset", hl.startOffset);
				json.put("endoffset", hl.endOffset);
				json.put("startindex", hl.startIndex);
				json.put("endindex", hl.endIndex);
				json.put("text", hl.text);
				json.put("note", hl.note);
				json.put("pagepositioninchapter", hl.pagePositionInChapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		return array;
	}
	
	
	/**
	 * Creates the folder if needed, then fully replaces the named file with jsonStr. The
	 * delete-or-create step does not change the outcome, because the stream creates or truncates
	 * the file anyway. The log line runs only after a successful write.
	 */
	public void writeFileData(String pathName,String fileName,String jsonStr){
		 try {
			 	File dir = new File(pathName);
			 	File file = new File(pathName, fileName);
				if(!dir.exists()){
					dir.mkdirs();
				}
				if(file.exists()){
					file.delete();
				}else{
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(jsonStr.getBytes());
				fos.close();
			 LogUtil.v("sync===写入成功："+file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike getString, this uses FileReader with the default charset and lets IOException reach
	 * the caller; lines are joined without separators.
	 */
	public String readFileText(String path) throws IOException{
		File file = new File(path);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuffer sb = new StringBuffer();
		String readline="";
		while((readline=reader.readLine())!=null)
			sb.append(readline);
		reader.close();
		return sb.toString();
	}
	
}
