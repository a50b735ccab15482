/*
 * Shows the user's book shelf as a draggable grid of books and folders, each held as a HashMap
 * with a "type" key (TYPE_IMAGE or TYPE_FOLDER) plus either copied book fields or a folder
 * "itemList" and "folderName". Shelf data comes from DataLoader tasks, whose cached and server
 * replies arrive in taskShowCache and taskFinished and are stored in mBooks. refreshShelf then
 * builds mDataResList, either by merging mBooks with the layout CacheHandler saved for the user
 * (updateBookShelf) or straight from mBooks (setData), and passes it to mainAdapter. Tapping a
 * folder opens an overlay with its own grid and a rename dialog, and folder edits and moves are
 * saved back through CacheHandler. Three broadcast receivers registered in onCreate and
 * unregistered in onDestroy clear the shelf, close the folder overlay or start a refresh.
 */
package com.lorrazo.cclebook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.view.DragGridAdapter;
import com.lorrazo.cclebook.view.DragGridSelfAdapter;
import com.lorrazo.cclebook.view.DragGridView;
import com.lorrazo.cclebook.view.DragGridViewSelf;
import com.lorrazo.cclebook.view.PullToRefreshGridView;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShelfFragment extends BaseFragment {

	/**
	 * Book list from the latest shelf task reply, each entry a JSONObject keyed by "id";
	 * deleteBookFileById replaces it with a copy that leaves out the deleted book.
	 */
	JSONArray mBooks = new JSONArray();

    /**
     * Grid model shown by mainAdapter; several handlers reload it from mainAdapter.getJsonArray()
     * before reading or changing it.
     */
    ArrayList<HashMap<String, Object>> mDataResList;
    
    View mFinishBtn;
    
    DragGridViewSelf mDragGridView;
    
    /**
     * Read when each folder grid adapter is built, so a change made through showEditor only
     * reaches folders opened afterwards.
     */
    boolean mIsEditMode = false;
    

    /**
     * Id of the book whose delete task is pending; taskFinished uses it for TaskType_BookDel
     * rather than anything in the reply.
     */
    String mDelBookId;
    
    /**
     * Token at creation or at the last login change; onResume compares it with the current token
     * to decide whether to clear the grid.
     */
    String mOldToken;
    
    DragGridSelfAdapter mainAdapter;
    
    BroadcastReceiver mCleanBroadcastReceiver;
    
    BroadcastReceiver mEditorBroadcastReceiver;
    
    BroadcastReceiver mRefreshBroadcastReceiver;
    
    FrameLayout mFolderLayout;
    
    /**
     * True while the folder overlay is visible; exposed through getIsShowFolder.
     */
    Boolean mShowFolder=false;
    
    /**
     * Values stored under each grid item's "type" key.
     */
    public static final int TYPE_FOLDER = 2;
	public static final int TYPE_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflated in onCreate so initView can look up the grid and folder views right away.
		mMainLayout = (ViewGroup)View.inflate(getActivity(), R.layout.fragment_shelf, null);
		
		mDataResList = new ArrayList<HashMap<String,Object>>();
		mOldToken = DataLoader.getInstance(getActivity()).getToken();
		
		this.initView();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("Broadcast_Clean_Bookself");
        mCleanBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// A null mBooks makes setData and updateBookShelf produce an empty shelf.
				mBooks = null;
				mDataResList.clear();
	        	mainAdapter.setmDataResList(mDataResList);
	        	mainAdapter.notifyDataSetChanged();
			}
		};
		// Registered on the activity, so onDestroy has to unregister all three receivers.
		getActivity().registerReceiver(mCleanBroadcastReceiver, filter);
        
        
        //close the open folder when the editor is closed
        IntentFilter editorfilter = new IntentFilter();
        editorfilter.addAction("Broadcast_Close_Bookself_Editor");
        mEditorBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				mFolderLayout.setVisibility(View.GONE);
				mShowFolder=false;
			}
		};
		getActivity().registerReceiver(mEditorBroadcastReceiver, editorfilter);
		
		
		//refresh the shelf on request
		 IntentFilter refreshfilter = new IntentFilter();
		 refreshfilter.addAction("Broadcast_Refresh_Bookself");
		 mRefreshBroadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					mDragGridView.startRefresh();
				}
			};
			getActivity().registerReceiver(mRefreshBroadcastReceiver, refreshfilter);
	}
	
	
	public void initView(){
		mDragGridView = (DragGridViewSelf) mMainLayout.findViewById(R.id.dragGridView);
        mainAdapter = new DragGridSelfAdapter(this, mDataResList, mDragGridView);
		mDragGridView.setAdapter(mainAdapter);
		
		LinearLayout mHead = (LinearLayout) mMainLayout.findViewById(R.id.head);
		
		FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		// The grid supplies an extra view through getView, which is placed full width in the head
		// layout.
		mHead.addView(mDragGridView.getView(), p);
		
		
		
		mFinishBtn = mMainLayout.findViewById(R.id.btn_finish);
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				mFinishBtn.setVisibility(View.GONE);
				mainAdapter.setIsEditor(false);

			}
		});
		
		
		mFolderLayout = (FrameLayout) mMainLayout.findViewById(R.id.folder_layout);
		
		// A click on the overlay itself closes it and clears mShowFolder, just like the
		// editor-close broadcast.
		mFolderLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFolderLayout.setVisibility(View.GONE);
				mShowFolder=false;
			}
		});
	
		mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				mDataResList = mainAdapter.getJsonArray();
				// Only folder items react, and only while getPullSTate() returns 3; taps on plain
				// books do nothing in this listener.
				if (((Integer) mDataResList.get(position).get("type")) == TYPE_FOLDER
						&& mDragGridView.getPullSTate()==3) {
					mFolderLayout.setVisibility(View.VISIBLE);
					mShowFolder=true;
					final Button groupName = (Button) mFolderLayout.findViewById(R.id.group_folder_name);
					String fName = mDataResList.get(position)
					.get("folderName").toString();
					// An empty folder name is shown as the no-name string, both on the button and
					// in the rename field.
					if (fName == null || fName.length() ==0) {
						fName=getActivity().getString(R.string.no_name_folter);
					}
					groupName.setText(fName);
		
					// A new rename dialog is built each time a folder opens; the name button shows
					// it filled with the current name.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					final EditText newGroupName = new EditText(getActivity());
					final AlertDialog groupNameDia = alert.create();
					groupNameDia.setView(newGroupName);
					groupNameDia.setTitle(getString(R.string.please_input_group_name));
					groupNameDia.setView(newGroupName);
					groupNameDia.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.save),
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unchecked")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the trimmed text is checked; the stored name is the
									// untrimmed text. A blank entry changes nothing, and the
									// dialog still closes.
									if (newGroupName.getText().toString()
											.trim().length() >= 1) {
										groupName.setText(newGroupName.getText());
										mDataResList.get(position).put(
												"folderName",
												newGroupName.getText().toString());
										mainAdapter.notifyDataSetChanged();
										// The whole grid, folders included, is saved under the
										// current username so that refreshShelf(false) can rebuild
										// this layout later.
										CacheHandler.getInstance()
										.saveBookShelfToJson(
												getActivity(),
												mDataResList,DataLoader.getInstance(getActivity()).getUsername());
									}

								}
							});

					groupNameDia.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();

								}
							});

					groupName.setOnClickListener(new View.OnClickListener() {

						@SuppressWarnings("unchecked")
						@Override
						public void onClick(View v) {
							String fName = mDataResList.get(position)
									.get("folderName").toString();
							if (fName == null || fName.length() ==0) {
								fName=getActivity().getString(R.string.no_name_folter);
							}
							newGroupName.setText(fName);
							groupNameDia.show();

						}

					});
					


					DragGridView bottomGridView = (DragGridView) mFolderLayout
							.findViewById(R.id.bottom_dragGridView);

					// The folder grid gets the folder's position, its itemList object itself and
					// the current mIsEditMode.
					DragGridAdapter bottomAdapter = new DragGridAdapter(ShelfFragment.this,position,(ArrayList<HashMap<String, Object>>) mDataResList
							.get(position).get("itemList"),mIsEditMode);
					bottomGridView.setAdapter(bottomAdapter);

				}
			}
		});
		
		
		mDragGridView.setonRefreshListener(new PullToRefreshGridView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull gesture fetches the shelf from the server; the reply comes back in
				// taskFinished, which ends the pull indicator.
				DataLoader.getInstance(getActivity()).startTask(DataLoader.getParamsOfShelf(), ShelfFragment.this);
			}
		});
		
	}
	
	// moves an item out of a folder into the main grid and saves the shelf
	public ArrayList<HashMap<String, Object>> updateMainGridAdapter(ArrayList<HashMap<String, Object>> list,
			int position,int locationFolder,int size) throws JSONException {
		mDataResList=mainAdapter.getJsonArray();
			HashMap<String ,Object> newItem = list.get(position);
			// size chooses the case. If it is nonzero, the book taken from list at position is
			// appended to the main grid and removed by id from the folder at locationFolder, which
			// stays. If it is zero, the folder entry is removed and the book appended. Example:
			// moving b out of folder [a,b] at index 2 with size 1 leaves folder [a] at index 2 and
			// adds b at the end.
			if(size!=0){
				mDataResList.add(newItem);
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String,Object>> itemMap = (ArrayList<HashMap<String, Object>>) mDataResList.get(locationFolder).get("itemList");
				for(int j=0;j<itemMap.size();j++){
					// Only the first item with a matching id is removed from the folder.
					if(itemMap.get(j).get("id").equals(newItem.get("id"))){
						itemMap.remove(j);
						break;
					}
				}
			}else{
				// Removing the folder before appending keeps locationFolder pointing at it.
				mDataResList.remove(locationFolder);
				mDataResList.add(newItem);
				mFolderLayout.setVisibility(View.GONE);
			}
		mainAdapter.setmDataResList(mDataResList);
		mainAdapter.notifyDataSetChanged();
		
		CacheHandler.getInstance()
		.saveBookShelfToJson(
				getActivity(),
				mDataResList,DataLoader.getInstance(getActivity()).getUsername());
		// Returns the list argument it was given.
		return list;
	}
	
	
	
	
	public void deleteBook(String id) {
		mDelBookId = id;
		
		// Dialog 1000 is removed in taskFinished, which does so for every reply.
		mBaseActivity.showCustomDialog(1000);
		DataLoader.getInstance(mBaseActivity).startTask(
				DataLoader.getParamsOfBookDel(mDelBookId), ShelfFragment.this);

	}

	

	/**
	 * Shows or hides the finish button and records the mode for folder grids built later.
	 */
	public void showEditor(boolean show){
		if(show){
			mFinishBtn.setVisibility(View.VISIBLE);
		}else{
			mFinishBtn.setVisibility(View.GONE);
		}
		mIsEditMode=show;
	}
	
//load book shelf from cache
	@Override
	public void taskShowCache(TaskType type, Object obj) {
		super.taskShowCache(type, obj);
		
		// Only shelf data is handled. A cached reply without a "books" array keeps the previous
		// mBooks, and the grid is still rebuilt from the saved layout or mBooks.
		switch(type){
		case TaskType_Shelf:
			if (obj instanceof JSONObject) {
				JSONObject obj_books = (JSONObject) obj;
				if(obj_books.optJSONArray("books")!=null){
					mBooks = obj_books.optJSONArray("books");
				}
				
				refreshShelf(false);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void taskFinished(TaskType type, Object obj) {
		
		super.taskFinished(type, obj);
		// Once mBaseActivity is null the reply is dropped, so neither the dialog nor the pull
		// indicator is touched.
		if(mBaseActivity == null){
			return;
		}
		// Done before the error check, so the dialog and pull indicator stop for every reply,
		// errors included.
		mBaseActivity.removeDialog(1000);
		mDragGridView.onRefreshComplete();
		if(obj instanceof Error){
			
			if(mBaseActivity instanceof MainActivity){
				((MainActivity)mBaseActivity).updateMenu();
			}
	    	// isShowErrorDialog limits error popups: after one is shown, later errors stay silent
	    	// until a successful reply sets the flag back to true.
	    	if (CCLebookApp.getInstance().isShowErrorDialog) {
		    	CCLebookApp.getInstance().isShowErrorDialog = false;
		    	mBaseActivity.showMsgDialog(((Error)obj).getMessage());	
			}

	        return;
		}else{
			CCLebookApp.getInstance().isShowErrorDialog = true;
		}
		
		switch(type){
		case TaskType_Shelf:
			if (obj instanceof JSONObject) {
				JSONObject obj_books = (JSONObject) obj;
				// Unlike taskShowCache, a server reply without "books" sets mBooks to null,
				// which empties the grid.
				mBooks = obj_books.optJSONArray("books");
				refreshShelf(false);
				
			}
			
			break;
		case TaskType_BookDel:
			// Local files are removed only after a non-Error reply to the delete task.
			deleteBookFileById(mDelBookId);
			break;
		default:
			break;
		}

	}
	
	
	private void deleteBookFileById(String id){
		// When mBooks is null or empty nothing happens: neither the cached entry nor the files are
		// deleted.
		if(mBooks != null && mBooks.length()>0){
			CacheHandler.getInstance().deleteBookselfById(mBaseActivity, mDelBookId);
			// Builds a new array without the deleted book; ids compare case-insensitively, and
			// entries that aren't JSONObjects are dropped as well.
			JSONArray tempArr = new JSONArray();
			for(int i=0;i<mBooks.length();i++){
				JSONObject bo = mBooks.optJSONObject(i);
				if(bo != null){
					if(!bo.optString("id").equalsIgnoreCase(id)){
						tempArr.put(bo);
					}
				}
			}
			mBooks = tempArr;
			refreshShelf(false);
			// Three paths are cleared off the main thread: the book's own directory, its .epub
			// file and a .epub.tmp file in the shared book directory. Example: id 42 gives
			// <bookDir>/42.epub and <bookDir>/42.epub.tmp.
			DeleteTask dTask = new DeleteTask();
			dTask.execute(CacheHandler.getInstance().getBookDir(mBaseActivity, id).getPath(),
					CacheHandler.getInstance().getBookDir(mBaseActivity, null) + "/" + id + ".epub",
					CacheHandler.getInstance().getBookDir(mBaseActivity, null) + "/" + id + ".epub" + ".tmp");
		}
	}
	
	/**
	 * Deletes each given path in the background, plain files with File.delete and directories
	 * through CacheHandler.deleteDir; missing paths are skipped, and the result of each delete is
	 * not checked.
	 */
	class DeleteTask extends AsyncTask<String, Object, Object> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);
		}

		protected Object doInBackground(String... params) {
			
			if(params!=null && params.length > 0){
				int s = params.length;
				for(int i=0;i<s;i++){
					File file = new File(params[i]);
					if(file.exists()){
						if(file.isFile()){
							file.delete();
						}else{
							 CacheHandler.getInstance().deleteDir(params[i]);
						}
					}
					
				}
			}

			return null;
		}

		protected void onPostExecute(Object res) {

			// Runs on the UI thread after the background deletion ends.
			mBaseActivity.removeDialog(1002);
			super.onPostExecute(res);

		}
	}
	
	
	public void finishAsync(){
		refreshShelf(true);
	}
	/**
	 * true starts a server fetch. false rebuilds the grid from the cached layout, falling back to
	 * the raw mBooks order when no layout is cached for the user.
	 */
	public void refreshShelf(boolean isLoadServer){
		// Does nothing until initView has created the adapter.
		if(mainAdapter!=null){
			if (isLoadServer) {
				mDragGridView.startRefresh();
				DataLoader.getInstance(getActivity()).startTask(
						DataLoader.getParamsOfShelf(), ShelfFragment.this);
			} else {
				JSONArray array = CacheHandler.getInstance().getBookShelf(getActivity(),DataLoader.getInstance(getActivity()).getUsername());
				// A missing or empty saved layout falls back to setData, which lists the books in
				// reply order.
				if(array!=null && array.length()!=0){
					mDataResList=updateBookShelf(array);
					// The saved layout is already in displayed order (only setData reverses).
					mainAdapter.setmDataResList(mDataResList);
					mainAdapter.notifyDataSetChanged();
				}else{
					setData();
				}
			}
		}
	}
	
	/**
	 * Rebuilds mDataResList in place from mBooks as loose books only, with no folders.
	 */
	public void setData(){
		mDataResList.clear();
		if(mBooks==null || mBooks.length()==0){
			
		}else{
				for(int i=0;i<mBooks.length();i++){
					JSONObject itemObj = mBooks.optJSONObject(i);
					if(itemObj!=null){
						// Skips an id already present as a loose book or inside a folder, so a
						// book listed twice in the reply shows once.
						if(!checkBookIsExistCacheLoader(mDataResList,itemObj.optString("id"))){
							HashMap<String, Object> book = new HashMap<String, Object>();
							book.put("type", TYPE_IMAGE);
							@SuppressWarnings("rawtypes")
							Iterator it = itemObj.keys();  
							while (it.hasNext()) {
							    String key = (String) it.next();  
							    book.put(key, itemObj.opt(key));
							}
							mDataResList.add(book);
						}
					}
				}
			
				
			}
		// With a token the list is reversed, so the last book in the reply shows first. Example:
		// reply order a,b,c displays as c,b,a; without a token it stays a,b,c.
		if(DataLoader.getInstance(mBaseActivity).getToken()!=null){
			Collections.reverse(mDataResList);
			}
		
		mainAdapter.setmDataResList(mDataResList);
		mainAdapter.notifyDataSetChanged();
		// Ends the pull indicator here too, since setData also runs from cached replies.
		mDragGridView.onRefreshComplete();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		String currentTokenString = DataLoader.getInstance(getActivity()).getToken();
		
		//clear double data
		if(currentTokenString != mOldToken &&!DataLoader.isRefresh){
			mDataResList.clear();
			mOldToken = currentTokenString;
		}
			
		
		// An empty grid shows the refresh indicator and starts a shelf fetch; otherwise a pending
		// DataLoader.isRefresh flag is consumed to show the indicator.
		if(!(mDataResList!=null && mDataResList.size()>=1)){
			mDragGridView.startRefresh();
			DataLoader.getInstance(getActivity()).startTask(
					DataLoader.getParamsOfShelf(), ShelfFragment.this);
		} else{
			if(DataLoader.isRefresh && mDragGridView!=null){
				DataLoader.isRefresh=false;
				mDragGridView.startRefresh();	
			}
		}
		
		mainAdapter.setIsEditor(false);
		// Starts another shelf fetch on every resume, whichever branch ran above.
		this.refreshShelf(true);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		if(mDragGridView!=null){
			// Removes any floating drag image left on screen when the fragment pauses.
			mDragGridView.removeDragImage();
		}
	}
	
	/**
	 * Returns the first book in mBooks whose "id" equals catid, or null. Expects mBooks to
	 * be non-null.
	 */
	public JSONObject getJSONObjectById(String catid) {
		JSONObject obj = null;
		for (int i = 0; i < mBooks.length(); i++) {
			if (mBooks.optJSONObject(i).optString("id").equals(catid)) {
				obj = mBooks.optJSONObject(i);
				break;
			}
		}

		return obj;
	}
	
	
	@SuppressWarnings("unchecked")
	public int getSize(ArrayList<HashMap<String, Object>> list){
		int size=0;
		for(int i=0;i<list.size();i++){
			if(((Integer) list.get(i).get("type"))==TYPE_IMAGE){
				size++;
			}else{
				ArrayList<HashMap<String, Object>> itemlist = (ArrayList<HashMap<String, Object>>) list.get(i).get("itemList");
				size=size+itemlist.size();	
			}
		}
		
		return size;
	}
	@SuppressWarnings("unchecked")
	public boolean checkBookIsExistCacheLoader(ArrayList<HashMap<String, Object>> list,String id){
		boolean isExist=false;
		for(int i=0;i<list.size();i++){
			if(((Integer) list.get(i).get("type"))==TYPE_IMAGE && list.get(i).get("id").equals(id) ){
				return true;
			}else if(((Integer) list.get(i).get("type"))==TYPE_FOLDER){
					ArrayList<HashMap<String, Object>> itemlist = (ArrayList<HashMap<String, Object>>) list.get(i).get("itemList");
					for(int j=0;j<itemlist.size();j++){
						if(itemlist.get(j).get("id").equals(id)){
							return true;
						}
					}
			}
		}
		
		return isExist;
	}
	public boolean getIsShowFolder(){
		return mShowFolder;
	}
	
	/**
	 * Sets the first entry whose "id" equals id to null, so optJSONObject then yields null for it;
	 * updateBookShelf uses this to mark books it has already placed.
	 */
	public void resetJsonById(JSONArray jArr,String id){
		for(int i=0;i<jArr.length();i++){
			JSONObject item = jArr.optJSONObject(i);
			if(item!=null){
				String idString = item.optString("id");
				if(idString.equals(id)){
					try {
						jArr.put(i,null);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}

	}
	
	/**
	 * Merges the saved local layout with the server book list in mBooks. Each local entry is
	 * either a book id (String or Integer) or a folder object with "items" ids and a "title".
	 * Books are placed in local order, and any server book not placed is appended at the end as a
	 * loose book. Returns an empty list when mBooks is null or empty, whatever the layout
	 * holds.
	 */
	public ArrayList<HashMap<String, Object>> updateBookShelf(JSONArray localCategories){
		// copy starts as a copy of the mBooks entries. Each book placed from the layout is blanked
		// in it, so after the layout pass only books with no saved slot remain.
		JSONArray copy = new JSONArray();
		ArrayList<HashMap<String,Object>> dataList = new ArrayList<HashMap<String,Object>>();
		if(mBooks==null ||mBooks.length()==0){
			
		}else{
				for(int i=0;i<mBooks.length();i++){
					copy.put(mBooks.opt(i));
				}
				for(int i=0;i<localCategories.length();i++){
					if((localCategories.opt(i) instanceof String) ||(localCategories.opt(i) instanceof Integer)){
						HashMap<String, Object> book = new HashMap<String, Object>();
						String bookId=localCategories.optString(i);
						// Layout ids that are not in mBooks are skipped, so books no longer on the
						// server drop out of the layout.
						JSONObject itemObj = getJSONObjectById(bookId);
						if(itemObj!=null){
							@SuppressWarnings("rawtypes")
							Iterator it = itemObj.keys();  
							while (it.hasNext()) {
							    String key = (String) it.next();
							    book.put(key, itemObj.opt(key));
							}
							book.put("type", TYPE_IMAGE);
							dataList.add(book);
							
							resetJsonById(copy, bookId);
						}
						
					}else{
						
						HashMap<String, Object> folderMap = new HashMap<String, Object>();
						ArrayList<HashMap<String,Object>> folderList = new ArrayList<HashMap<String,Object>>();
						JSONObject category = localCategories.optJSONObject(i);
						JSONArray items = category.optJSONArray("items");
						for( int j=0;j<items.length();j++){
							HashMap<String,Object> tempMap = new HashMap<String, Object>();
							String bookId=items.optString(j);
							JSONObject bookData = getJSONObjectById(bookId);
							if(bookData!=null){
								@SuppressWarnings("rawtypes")
								Iterator it = bookData.keys();  
								while (it.hasNext()) {
								    String key = (String) it.next();
								    tempMap.put(key, bookData.opt(key));
								}
								tempMap.put("type", TYPE_IMAGE);
								folderList.add(tempMap);
								resetJsonById(copy, bookId);
							}
						}
						// A folder keeps only the books still in mBooks. Example: saved items [7,
						// 9] with only 9 present become a folder of one book; with neither present
						// the folder is dropped.
						if(folderList.size()>0){
							folderMap.put("itemList", folderList);
							folderMap.put("type", TYPE_FOLDER);
							folderMap.put("folderName", category.optString("title"));
							dataList.add(folderMap);
						}
					}
				}
				// Leftover books go at the end in mBooks order. Example: mBooks a,b,c with saved
				// layout [c] gives c, a, b.
				for(int i=0;i<copy.length();i++){
					JSONObject bookData = copy.optJSONObject(i);
					if(bookData!=null){
						HashMap<String, Object> book = new HashMap<String, Object>();
						@SuppressWarnings("rawtypes")
						Iterator it = bookData.keys();  
						while (it.hasNext()) {
						    String key = (String) it.next();
						    book.put(key, bookData.opt(key));
						}
						book.put("type", TYPE_IMAGE);
						dataList.add(book);
					}
				}
			}
		return dataList;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels the pending shelf task, then unregisters the three receivers registered in
		// onCreate.
		DataLoader.getInstance(getActivity()).cancelTask(TaskType.TaskType_Shelf);
		getActivity().unregisterReceiver(mCleanBroadcastReceiver);
		getActivity().unregisterReceiver(mEditorBroadcastReceiver);
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}
}
