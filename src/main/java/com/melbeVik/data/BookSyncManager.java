/*
 * Sends a book's bookmarks and highlights that have no datetime yet to the server through
 * DataLoader tasks, then rewrites the local copies from the server's answer. The database codes of
 * those pending entries wait in delBookmarkCode or delBooknoteCode from upload until a result
 * arrives. taskFinished then passes the returned list to ResetBookmark or ResetBooknotes, which
 * delete those rows and insert the server's entries. RestoreBookmark and RestoreBookNotes first
 * wipe all of the book's entries and then take the same path. isSync tracks whether an upload is
 * waiting for its result.
 */
package com.melbeVik.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.ReflowableControl;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncManager implements TaskListener{
	
	private static BookSyncManager mSyncManager; // 同步管理，单例
	
	private Context mContext;
	private SkyDatabase mSkyDatabase;
	private int mBookCode;
	private Gson mGson;
	
	/**
	 * The constructor is public, so callers can bypass getInstance and get an instance with its
	 * own pending code lists.
	 */
	public BookSyncManager(Context context,int bookId){
		mContext = context;
		mBookCode = bookId;
		mSkyDatabase = SkyDatabase.getInstance(mContext);
		mGson = new Gson();
	}
	
	// 同步管理
	public static BookSyncManager getInstance(Context context,int bookId){
		// Singleton per book: a call with another book id gets a new instance for that book.
		if(mSyncManager == null || mSyncManager.mBookCode != bookId){
			// When the book id changes the previous instance is replaced, but it stays the
			// listener of the tasks it already started and keeps its own code lists.
			synchronized (BookSyncManager.class) {
				if(mSyncManager == null || mSyncManager.mBookCode != bookId)
					mSyncManager = new BookSyncManager(context, bookId);
			}
		}
		return mSyncManager;
	}
	 
	/**
	 * Set when an upload starts. Cleared when there is nothing to send, the highlights are null,
	 * or the result arrives.
	 */
	private boolean isSync = false;
	
	// 是否正在同步
	public boolean isSync(){
		return isSync;
	}

	
	// 上传书签
	private ArrayList<Integer> delBookmarkCode = new ArrayList<Integer>();
	private ArrayList<Integer> delBooknoteCode = new ArrayList<Integer>();
	/**
	 * An empty datetime marks an entry not yet on the server. Its code goes into delBookmarkCode,
	 * or delBooknoteCode for notes. Each Reset method deletes every code in its list and clears it.
	 */
	public void UploadBookmark(){
		isSync = true;
		ArrayList<PageInformation> mBookmarks = mSkyDatabase.fetchBookmarks(mBookCode);
		HashMap<String, Object> bmParams = new HashMap<String, Object>();
		ArrayList<HashMap<String,Object>> bmList = new ArrayList<HashMap<String,Object>>();
		// Only entries with an empty datetime are sent; for example, of three bookmarks with one
		// lacking a datetime, a one-item marklist is posted and that one code is recorded.
		for(PageInformation tempInfo:mBookmarks){
			HashMap<String,Object> bmItem;
			if(TextUtils.isEmpty(tempInfo.datetime)){
				delBookmarkCode.add(tempInfo.code);
				bmItem = new HashMap<String,Object>();
				bmItem.put("chapterindex", tempInfo.chapterIndex);
				bmItem.put("pagepositioninchapter", tempInfo.pagePositionInChapter);
				bmItem.put("pagepositioninbook", tempInfo.pagePositionInBook);
				bmItem.put("chatptitle", tempInfo.chapterTitle);
				bmItem.put("pageindexinbook", tempInfo.pageIndexInBook);
				bmItem.put("text", tempInfo.pageDescription);
				bmList.add(bmItem);
			}
		}
		// With nothing to send, no request is made and isSync is cleared at once, so taskFinished
		// will not run for this call.
		if(bmList.size()<1)
			isSync = false;
		else{
			bmParams.put("ebookid", mBookCode);
			bmParams.put("marklist", bmList);
			// Gson turns the map into JSON text holding ebookid and marklist, which the task
			// carries under params_markcontent.
			String params = mGson.toJson(bmParams);
			HashMap<String, Object> bookmarkParams = new HashMap<String, Object>();
			bookmarkParams.put("taskType", TaskType.TaskType_BookmarkSubmit);
			bookmarkParams.put("params_markcontent", params);
			DataLoader.getInstance(mContext).startTask(bookmarkParams, this);
		}
		
	}
	
	// 恢复书签
	public void RestoreBookmark(JSONArray mBookmarks){
		// Wiping all of the book's bookmarks first makes the given array the complete new set;
		// ResetBookmark then also deletes any pending codes before inserting.
		mSkyDatabase.resetBookmarksByBookCode(mBookCode);
		ResetBookmark(mBookmarks);
	}
	// 恢复笔记
	public void RestoreBookNotes(JSONArray mBooknotes){
		mSkyDatabase.resetHighlightsByBookCode(mBookCode);
		ResetBooknotes(mBooknotes);
	}

	// 上传笔记
	public void UploadBookNotes(ReflowableControl mControl){
		isSync = true;
		Highlights mHighlights = mSkyDatabase.fetchAllHighlights(mBookCode);
		HashMap<String, Object> bnParams = new HashMap<String, Object>();
		ArrayList<HashMap<String,Object>> bnList = new ArrayList<HashMap<String,Object>>();
		if(mHighlights==null){
			isSync = false;
			return;
		}
		for(int i=0;i<mHighlights.getSize();i++){
			HashMap<String,Object> bnItem;
			com.syrevan.epub.Highlight tempHighlight = mHighlights.getHighlight(i);
			if(TextUtils.isEmpty(tempHighlight.datetime)){
				delBooknoteCode.add(tempHighlight.code);
				bnItem = new HashMap<String,Object>();
				// New notes are sent with id 0, and color goes as the raw int rather than the hex
				// text BookCache writes.
				bnItem.put("id", 0);
				bnItem.put("chapterindex", tempHighlight.chapterIndex);
				bnItem.put("startindex", tempHighlight.startIndex);
				bnItem.put("startoffset", tempHighlight.startOffset);
				bnItem.put("endindex", tempHighlight.endIndex);
				bnItem.put("endoffset", tempHighlight.endOffset);
				bnItem.put("color", tempHighlight.color);
				bnItem.put("text", tempHighlight.text);
				bnItem.put("note", tempHighlight.note);
				bnItem.put("pagepositioninbook", tempHighlight.pagePositionInBook);
				bnItem.put("chatptitle", mControl.getChapterTitle(tempHighlight.chapterIndex));
				bnList.add(bnItem);
			}
		}
		if(bnList.size()<1)
			isSync = false;
		else{
			bnParams.put("ebookid", mBookCode);
			bnParams.put("notelist", bnList);
			String params = mGson.toJson(bnParams);
			HashMap<String, Object> notesParams = new HashMap<String, Object>();
			notesParams.put("taskType", TaskType.TaskType_Notessubmit);
			notesParams.put("params_notecontent", params);
			DataLoader.getInstance(mContext).startTask(notesParams, this);
		}
		
	}
	
	/**
	 * Deletes the pending local rows first, then inserts each returned entry; missing keys fall
	 * back to 0 from optInt, NaN from optDouble and an empty string from optString.
	 */
	private void ResetBookmark(JSONArray mBookmarks){
		for(Integer tempCode:delBookmarkCode)
			mSkyDatabase.deleteBookmarkByCode(tempCode);
		delBookmarkCode.clear();
		for(int i=0;i<mBookmarks.length();i++){
			JSONObject tempObject = mBookmarks.optJSONObject(i);
			PageInformation tempPi = new PageInformation();
			tempPi.bookCode = mBookCode;
			tempPi.chapterIndex = tempObject.optInt("chapterindex");
			tempPi.pagePositionInChapter = tempObject.optDouble("pagepositioninchapter");
			tempPi.pagePositionInBook = tempObject.optDouble("pagepositioninbook");
			tempPi.pageIndexInBook = tempObject.optInt("pageindexinbook");
			tempPi.pageDescription = tempObject.optString("text");
			tempPi.chapterTitle = tempObject.optString("chatptitle");
			// The server's markdate becomes datetime, so an inserted bookmark with a non-empty
			// date is not sent again by UploadBookmark.
			tempPi.datetime = tempObject.optString("markdate");
			// The server's id is kept in pageIndex, the same field BookCache exports as "id".
			tempPi.pageIndex = tempObject.optInt("id");
			mSkyDatabase.insertBookmark(tempPi);
		}
	}
	
	private void ResetBooknotes(JSONArray mBooknotes){
		for(Integer tempCode:delBooknoteCode)
			mSkyDatabase.deleteHighlightByCode(tempCode);
		delBooknoteCode.clear();
		for(int i=0;i<mBooknotes.length();i++){
			JSONObject tempObject = mBooknotes.optJSONObject(i);
			
			com.syrevan.epub.Highlight tempHighlight = new com.syrevan.epub.Highlight();
			tempHighlight.bookCode = mBookCode;
			tempHighlight.chapterIndex = tempObject.optInt("chapterindex");
			tempHighlight.startIndex = tempObject.optInt("startindex");
			tempHighlight.startOffset = tempObject.optInt("startoffset");
			tempHighlight.endIndex = tempObject.optInt("endindex");
			tempHighlight.endOffset = tempObject.optInt("endoffset");
			tempHighlight.color = tempObject.optInt("color");
			tempHighlight.text = tempObject.optString("text");
			tempHighlight.note = tempObject.optString("note");
			// Empty text becomes null, and isNote is true only when the note string is non-empty.
			if(TextUtils.isEmpty(tempHighlight.text))
				tempHighlight.text = null;
			tempHighlight.isNote = TextUtils.isEmpty(tempHighlight.note)?false:true;
			tempHighlight.datetime = tempObject.optString("notedate");
			tempHighlight.pagePositionInBook = tempObject.optDouble("pagepositioninbook");
			// The server's note id is stored in the style field.
			tempHighlight.style = tempObject.optInt("id");
			
			// The title comes from the key "title", not from the chatptitle key that the upload
			// sends.
			mSkyDatabase.insertHighlight(tempHighlight,tempObject.optString("title"));
		}
	}
	
	/**
	 * Asks the server to remove the bookmark with this id; local rows are untouched, and the
	 * result only reaches the default branch of taskFinished.
	 */
	public void deleteBookmark(int id){
		HashMap<String, Object> delbmParmas = new HashMap<String, Object>();
		delbmParmas.put("params_id", id);
		delbmParmas.put("taskType", TaskType.TaskType_BookmarkDelete);
		DataLoader.getInstance(mContext).startTask(delbmParmas, this);
	}
	
	public void deleteBooknote(int id){
		HashMap<String, Object> delbnParams = new HashMap<String, Object>();
		delbnParams.put("params_id", id);
		delbnParams.put("taskType", TaskType.TaskType_BooknoteDelete);
		DataLoader.getInstance(mContext).startTask(delbnParams, this);
	}
	
	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskProgress(TaskType taskType, int p, int all) {
	}

	@Override
	public void taskShowCache(TaskType taskType, Object obj) {
	}
	
	@Override
	public void taskFinished(final TaskType taskType, final Object obj) {
		// A null or Error result clears isSync but keeps the pending code lists, so the next
		// successful result or restore still deletes those rows.
		if(obj==null||obj instanceof Error)
			isSync = false;
		else{
			switch (taskType) {
			case TaskType_BookmarkSubmit:
				// The list is read with optString, which yields the array's JSON text, and is then
				// reparsed; a missing or empty list leaves the local rows and pending codes as
				// they are.
				if(((JSONObject)obj).has("marklist")&&!TextUtils.isEmpty(((JSONObject)obj).optString("marklist")))
					try {
						ResetBookmark(new JSONArray(((JSONObject)obj).optString("marklist")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				break;
			case TaskType_Notessubmit:
				if(((JSONObject)obj).has("notelist")&&!TextUtils.isEmpty(((JSONObject)obj).optString("notelist")))
					try {
						ResetBooknotes(new JSONArray(((JSONObject)obj).optString("notelist")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
			default:
				break;
			}	
			// Any other non-null result, including one from a delete task, also clears isSync
			// here.
			isSync = false;
		}
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}

}
