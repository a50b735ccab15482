/*
 * Turns a shelf list of maps into grid cells for the drag grid. An entry whose "type" is 1 is a
 * book, drawn by a ViewHolder; any other entry is a folder whose "itemList" holds books, drawn by
 * a FolderView. Each ViewHolder passes itself to CCLFileTransfer as a listener, so download
 * progress, finish and cancel events come back to update its cell. Book cells run deletes, cancel
 * downloads, prompt for updates or open the book. reorderItems is the drop handler: it merges a
 * dragged book into the target cell and saves the shelf to JSON.
 */
package com.lorrazo.cclebook.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.ImageConfigs;
import com.lorrazo.cclebook.ShelfFragment;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mDataArr is the same list the caller passes in, so the edits in setmDataResList and reorderItems
 * also change the caller's list.
 */
public class DragGridSelfAdapter extends BaseAdapter {

    Context mContext;
    ShelfFragment mFragment;
    ArrayList<HashMap<String, Object>> mDataArr = new ArrayList<HashMap<String, Object>>();
    /**
     * When true, each book cell shows its delete button; setIsEditor sets it.
     */
    boolean isEdited = false;
    int mCount = 0;
    ProgressDialog mCancelDialog;
    DragGridViewSelf mGridView;

    public DragGridSelfAdapter(ShelfFragment _fragment, ArrayList<HashMap<String, Object>> _jsonArr, DragGridViewSelf gridView) {
        mFragment = _fragment;
        mContext = mFragment.getActivity();
        mDataArr = _jsonArr;
        mGridView = gridView;
    }

    /**
     * Takes the list and removes repeated book ids in place, but only where a book has the same id
     * as the book just before it in walk order. upTag carries across folder boundaries, so the
     * first book in a folder is compared with the last book seen before it. For example, ids 5,5,7
     * become 5,7, while 5,7,5 stays as it is. Each entry's "type" must be an Integer, and a folder
     * must have a non-null "itemList".
     */
    public void setmDataResList(ArrayList<HashMap<String, Object>> _jsonArr) {
        mDataArr = _jsonArr;
        //  /删除列表中重复的书籍
        HashMap<String, Object> entry;
        ArrayList<HashMap<String, Object>> folderItems;
        int type;
        String bookId, upTag = "";
        if (mDataArr != null) {
            for (int i = 0; i < mDataArr.size(); i++) {
                entry = mDataArr.get(i);
                type = (Integer)entry.get("type");
                if (type == 1) {
                    bookId = "" + entry.get("id");
                    if (upTag.equals(bookId)) {
                        mDataArr.remove(i);
                        // The index steps back so the entry that moved into slot i is checked
                        // next.
                        i--;
                    } else {
                        upTag = bookId;
                    }
                } else {
                    HashMap<String, Object> folderItem;
                    folderItems = (ArrayList<HashMap<String, Object>>) entry.get("itemList");
                    // Inside a folder, entries whose type is not 1 are skipped and do not change
                    // upTag.
                    for (int j = 0; j < folderItems.size(); j++) {
                        folderItem = folderItems.get(j);
                        if (((Integer)folderItem.get("type")) == 1) {
                            bookId = "" + folderItem.get("id");
                            if (upTag.equals(bookId)) {
                                folderItems.remove(j);
                                j--;
                            } else {
                                upTag = bookId;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * A new cell is built only when convertView is null, when the grid's state is not 0, 1 or 2,
     * or when convertView is the wrong kind for this entry. In any other case convertView is
     * returned as it is, without rebinding.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = (Integer)mDataArr.get(position).get("type");
        if (type == 1) {
            if (convertView == null || !(mGridView.getState() == 1 || mGridView.getState() == 0 || mGridView.getState() == 2) || !(convertView instanceof RelativeLayout)) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = viewHolder.getHolderView(position, convertView);
            }
        } else if (convertView == null || !(mGridView.getState() == 1 || mGridView.getState() == 0 || mGridView.getState() == 2) || !(convertView instanceof FolderView)) {
            // Folders with no name, or an empty one, get the no-name string as their label.
            ArrayList<HashMap<String, Object>> jArrayList = (ArrayList<HashMap<String, Object>>) mDataArr.get(position).get("itemList");
            FolderView folderView = new FolderView(mContext, jArrayList);
            String fName = (String) mDataArr.get(position).get("folderName");
            folderView.init(fName != null && fName.length() != 0 ? fName : mContext.getString(R.string.no_name_folter));
            // Passing the old FolderView as the content makes init search for the image slots
            // inside it and skip inflating a new layout.
            if (convertView != null && convertView instanceof FolderView) {
                folderView.setConverView(convertView);
            }
            convertView = folderView;
        }

        return convertView;
    }

    public int getCount() {
        return mDataArr == null ? 0 : (mDataArr.size());
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * notifyDataSetChanged makes the grid call getView again, so the book cells can show or hide
     * their delete buttons.
     */
    public void setIsEditor(boolean isEditor) {
        isEdited = isEditor;
        mFragment.showEditor(isEdited);
        notifyDataSetChanged();
    }

    /**
     * One folder cell. The content view is set first, through setConverView or by inflating it in
     * init, and init then adds it as a child. init should run once for each instance.
     */
    class FolderView extends FrameLayout {
        ArrayList<HashMap<String, Object>> folderArr;
        Context mContext;
        View converView;

        public FolderView(Context context, ArrayList<HashMap<String, Object>> itemList) {
            super(context);
            mContext = context;
            folderArr = itemList;
        }

        public void setConverView(View convView) {
            converView = convView;
        }

        public void init(String folderName) {
            if (converView == null) {
                converView = View.inflate(mContext, R.layout.listviewcell_folder_item, null);
            }
            // Only the first four items get a thumbnail. For example, with 2 items only image1 and
            // image2 are made visible, and image3 and image4 keep the visibility the layout gives
            // them.
            for (int i = 0; i < (folderArr.size() <= 4 ? folderArr.size() : 4); i++) {
                switch (i) {
                case 0:
                    ImageView iv1 = (ImageView) converView.findViewById(R.id.image1);
                    iv1.setVisibility(View.VISIBLE);
                    ImageConfigs.displayImage("" + folderArr.get(i).get("picurl"), iv1);
                    break;
                case 1:
                    ImageView iv2 = (ImageView) converView.findViewById(R.id.image2);
                    iv2.setVisibility(View.VISIBLE);
                    ImageConfigs.displayImage("" + folderArr.get(i).get("picurl"), iv2);
                    break;
                case 2:
                    ImageView iv3 = (ImageView) converView.findViewById(R.id.image3);
                    iv3.setVisibility(View.VISIBLE);
                    ImageConfigs.displayImage("" + folderArr.get(i).get("picurl"), iv3);
                    break;
                case 3:
                    ImageView iv4 = (ImageView) converView.findViewById(R.id.image4);
                    iv4.setVisibility(View.VISIBLE);
                    ImageConfigs.displayImage("" + folderArr.get(i).get("picurl"), iv4);
                    break;
                default:
                    break;
                }
            }
            ((TextView) converView.findViewById(R.id.group_name)).setText(folderName);
            addView(converView);
        }
    }

    /**
     * Deletes a book's files off the main thread. Each path given is checked on its own: a missing
     * path is skipped, a file is deleted, and a directory goes to CacheHandler.deleteDir.
     */
    class DeleteTask extends AsyncTask<String, Object, Object> {
        String path, epubPath, tmpPath;
        ProgressBar deBar;

        public DeleteTask(ProgressBar bar) {
            super();
            deBar = bar;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Passes true, so a running doInBackground may be interrupted.
         */
        public void cancelTask() {
            this.cancel(true);
        }

        @Override
        protected Object doInBackground(String... paths) {
            if (paths == null || paths.length <= 0) {
                return null;
            }
            for (int i = 0; i < paths.length; i++) {
                System.out.println("===file " + paths[i]);
                File file = new File(paths[i]);
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else {
                        CacheHandler.getInstance().deleteDir(paths[i]);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. It hides the delete spinner and redraws, so the cell checks
         * again whether the .epub file exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            deBar.setVisibility(View.GONE);
            notifyDataSetChanged();
            super.onPostExecute(result);
        }

    }

    /**
     * Binds one book cell and listens for that book's transfer events. tag holds the book id as a
     * string and is used to match transfer callbacks. progressBar is the bar from the most recent
     * bind.
     */
    public class ViewHolder implements CCLFileTransfer.Listener {
        ProgressBar progressBar;
        String tag;

        public View getHolderView(final int position,  View convertView) {
            // Any view that is not a RelativeLayout, such as a FolderView, is replaced with a
            // newly inflated book layout.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                convertView = View.inflate(mContext, R.layout.item_bookshelf, null);
            }
            HashMap<String, Object> itemData = mDataArr.get(position);
            tag = "" + itemData.get("id");
            ImageView mImageView = (ImageView) convertView.findViewById(R.id.imageView);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            // Tagging the bar with the book id lets taskProgress find the bar on screen with
            // findViewWithTag.
            progressBar.setTag(tag);
            ImageConfigs.displayImage("" + itemData.get("picurl"), mImageView);
            TextView mTextView = (TextView) convertView.findViewById(R.id.textView_title);
            String fName = (String)itemData.get("name");
            if(fName==null || fName.length()==0){
                fName = mContext.getString(R.string.no_name_folter);
            }
            mTextView.setText(fName);
            final ProgressBar deBar = (ProgressBar) convertView.findViewById(R.id.progress_delete);
            final ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.delete_view);
            FrameLayout blackBg = (FrameLayout) convertView.findViewById(R.id.black_bg);
            // The black overlay and column_view show only while "<id>.epub" is missing from the
            // book directory.
            File epubFile = new File(CacheHandler.getInstance().getBookDir(mContext, null), (itemData.get("id") + ".epub"));
            if (isEdited) {
                deleteBtn.setVisibility(View.VISIBLE);
            } else {
                deleteBtn.setVisibility(View.GONE);
            }
            if (epubFile.exists()) {
                blackBg.setVisibility(View.GONE);
                convertView.findViewById(R.id.column_view).setVisibility(View.GONE);
            } else {
                blackBg.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.column_view).setVisibility(View.VISIBLE);
            }

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A "needbuy" of "0" leaves removal to the fragment's deleteBook. Any other
                    // value deletes three paths locally: the book's own directory, "<id>.epub" and
                    // "<id>.epub.tmp". The spinner stays visible until DeleteTask finishes.
                    if (mDataArr.get(position).get("needbuy").toString().equalsIgnoreCase("0")) {
                        mFragment.deleteBook(tag);
                    } else {
                        deBar.setVisibility(View.VISIBLE);
                        DeleteTask dTask = new DeleteTask(deBar);
                        dTask.execute(new String[] {
                            CacheHandler.getInstance().getBookDir(mContext, mDataArr.get(position).get("id").toString()).getPath(),
                            CacheHandler.getInstance().getBookDir(mContext, null) + "/" + mDataArr.get(position).get("id") + ".epub",
                            CacheHandler.getInstance().getBookDir(mContext, null) + "/" + mDataArr.get(position).get("id") + ".epub.tmp"
                        });
                    }
                }
            });

            // checkTask is given this holder as its listener. The bar is shown only when the check
            // reports a task for this id.
            if (CCLFileTransfer.getInstance().checkTask(mDataArr.get(position).get("id").toString(), this)) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // 试读
            boolean isTryRead = false;
            // A try-read badge needs "needbuy" to equal the String "0" and "hassample" to be
            // present and not "0". Because equals is used, a non-String value such as Integer 0
            // does not match.
            if (itemData.get("needbuy") != null && itemData.get("needbuy").equals("0") && itemData.get("hassample") != null && ! itemData.get("hassample").equals("0")) {
                isTryRead = true;
            }
            convertView.findViewById(R.id.view_tryread).setVisibility(isTryRead ? View.VISIBLE : View.GONE);

            // 视频书
            boolean isVideobook = false;
            // Video books hide the overlay even when no .epub exists. This check runs after the
            // epub check, so it wins.
            if (itemData.get("videobook") != null && ((Integer) itemData.get("videobook")) == 1) {
                isVideobook = true;
                blackBg.setVisibility(View.GONE);
                convertView.findViewById(R.id.column_view).setVisibility(View.GONE);
            }
            convertView.findViewById(R.id.view_video).setVisibility(isVideobook ? View.VISIBLE : View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click during a download asks whether to cancel it. mAlert is built once
                    // per holder and then reused, and only its message is reset. On confirm, the
                    // adapter-wide non-cancelable dialog is shown and CancelTask runs.
                    if (CCLFileTransfer.getInstance().checkTask(mDataArr.get(position).get("id").toString(), ViewHolder.this)) {
                        progressBar.setVisibility(View.VISIBLE);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                        if (mAlert == null) {
                            mAlert = alertBuilder.create();
                            mAlert.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.confirm), new  DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressBar.setVisibility(View.GONE);
                                    notifyDataSetChanged();
                                    if (mCancelDialog == null) {
                                        mCancelDialog = new ProgressDialog(mContext);
                                        mCancelDialog.setCancelable(false);
                                        mCancelDialog.setMessage(mContext.getString(R.string.cancel_down));
                                    }
                                    mCancelDialog.show();
                                    new CancelTask().execute(new String[] {"", });
                                }
                            });
                            mAlert.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new  DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                        }
                        mAlert.setMessage(mContext.getString(R.string.message_is_cancel_download));
                        mAlert.show();
                    } else {
                        // With no connection, the book opens at once with whatever is stored
                        // locally.
                        if (!Utils.isInternetAvaiable(mContext)) {
                            DataLoader.tryRead((BaseActivity)mContext, mFragment.getJSONObjectById(tag), tag , false);
                            notifyDataSetChanged();
                        } else {
                            // The unpacked folder "<id>" is checked here, not the .epub file. If
                            // it is missing, tryRead handles the book.
                            File f = new File(CacheHandler.getInstance().getBookDir(mContext, null), "" + mDataArr.get(position).get("id"));
                            if (!f.exists()) {
                                DataLoader.tryRead((BaseActivity)mContext, mFragment.getJSONObjectById(tag), tag , false);
                                notifyDataSetChanged();
                            } else {

                                // An empty server "version" sets bookV to -1, so no update is
                                // offered. Otherwise a version that fails to parse, either from
                                // the server or from the local version.json, stays 0. Example:
                                // server "1.2" and local "1.0" give 1.0 < 1.2, so the user is
                                // asked to update; local "1.2" or server "abc" (which becomes 0)
                                // skips the prompt.
                                float bookV = 0, localBookVersion = 0;
                                HashMap<String, Object> bookMap = mDataArr.get(position) ;
                                if (bookMap != null) {
                                    if (bookMap.get("version").toString().equalsIgnoreCase("")) {
                                        bookV = -1;
                                    } else {
                                        String version = Utils.readJsonFile(CacheHandler.getInstance().getBookDir(mContext, null) + "/" + tag, "version.json");
                                        JSONObject bookVersionObj = null;
                                        try {
                                            bookVersionObj = new JSONObject(version);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            bookV = Float.parseFloat("" + bookMap.get("version"));
                                        } catch(Exception e) {

                                        }
                                        if (bookVersionObj != null) {
                                            try {
                                                localBookVersion = Float.parseFloat(bookVersionObj.optString("version"));
                                            } catch(Exception e) {

                                            }
                                        }
                                    }
                                    System.out.println(bookV + "===" + localBookVersion);
                                    if (localBookVersion < bookV) {
                                        new AlertDialog.Builder(mContext)
                                                .setCancelable(false)
                                                .setMessage(mContext.getString(R.string.update_download))
                                                .setPositiveButton(mContext.getString(R.string.confirm),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                                                Toast.makeText(mContext, R.string.message_start_download, Toast.LENGTH_LONG).show();
                                                                progressBar.setVisibility(View.VISIBLE);
                                                                notifyDataSetChanged();
                                                                // The old unpacked folder is deleted before the new
                                                                // download starts. That download is tagged with the
                                                                // book id and the server version.
                                                                String bookPath = CacheHandler.getInstance().getBookDir(mContext, null) + "/" + mDataArr.get(position).get("id");
                                                                CacheHandler.getInstance().deleteDir(bookPath);
                                                                CCLFileTransfer.getInstance().startDownLoadTask(mContext, DataLoader.getDownLoadUrl(tag), tag, bookMap.get("version").toString(), null);
                                                            }
                                                        }
                                                )
                                                .setNegativeButton(mContext.getString(R.string.cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                return;
                                                            }
                                                        }
                                                )
                                                .show();
                                        // Returning here stops the book from opening while the
                                        // update prompt is showing.
                                        return;
                                    }
                                }
                                DataLoader.tryRead((BaseActivity)mContext, mFragment.getJSONObjectById(tag), tag , false);
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
            return convertView;
        }



        /**
         * One dialog per holder, created on the first cancel prompt.
         */
        AlertDialog mAlert;

        @Override
        public void taskProgress(String tag, int progress, int total) {
            if (this.tag.equalsIgnoreCase(tag)) {
                // The grid's measure pass binds position 0 into a cell it never shows, and that bind
                // takes the listener; the bar on screen is found by its tag. A bar since rebound to
                // another book is left alone.
                ProgressBar shown = (ProgressBar) mGridView.findViewWithTag(this.tag);
                // The value sent is a whole percent. Example: progress 512 of total 2048 gives
                // 0.25 × 100 = 25. A total of 0 gives NaN or infinity, which the int cast turns
                // into 0 or Integer.MAX_VALUE.
                if (shown != null || this.tag.equals(progressBar.getTag()))
                    (shown != null ? shown : progressBar).setProgress((int)((progress / (float)total) * 100));
            }
        }

        @Override
        public void taskFinished(String tag, Object result) {
            // The bar is hidden only if it still carries this book's tag. The redraw runs either
            // way, so the rebound cells show the finished state.
            if (this.tag.equalsIgnoreCase(tag)) {
                if (this.tag.equals(progressBar.getTag()))
                    progressBar.setVisibility(View.GONE);
                notifyDataSetChanged();
            }

        }

        @Override
        public void taskIsCanceled(String tag){
            if(mCancelDialog != null){
                mCancelDialog.dismiss();
            }

            System.out.println("===cancel success");
         }

        /**
         * Calls cancelTask off the main thread. It runs only after mCancelDialog has been created
         * and shown, so onPostExecute can use that dialog directly.
         */
        class CancelTask extends AsyncTask<String, Object, Object>{

            @Override
            protected Object doInBackground(String... params) {
                CCLFileTransfer.getInstance().cancelTask(ViewHolder.this.tag);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                mCancelDialog.cancel();
                notifyDataSetChanged();
            }

        }

    }
    /**
     * Drops the book at oldPosition onto the cell at newPosition. Negative positions and dragged
     * folders are ignored. Dropping onto a book replaces that book with a new unnamed folder
     * holding the target first and the dragged book second. Dropping onto any other type adds the
     * book to the end of that entry's itemList. Example: A,B,C with old 2 and new 0 becomes
     * Folder(A,C),B.
     */
    public void reorderItems(int oldPosition, int newPosition) {
        if (oldPosition < 0 || newPosition < 0) {
            return;
        }
        if (((Integer)mDataArr.get(oldPosition).get("type")) == 2) {
            return;
        }
        HashMap<String, Object> folder;
        if (((Integer)mDataArr.get(newPosition).get("type")) == 1) {
            ArrayList<HashMap<String, Object>> folderItems = new ArrayList<HashMap<String, Object>>();
            folder = new HashMap<String, Object>();
            folderItems.add(mDataArr.get(newPosition));
            folderItems.add(mDataArr.get(oldPosition));
            folder.put("itemList", folderItems);
            folder.put("type", 2);
            folder.put("folderName", mContext.getString(R.string.no_name_folter));
            // The set runs before the remove, so newPosition still points at the target. If
            // oldPosition < newPosition, the remove then shifts the new folder one slot to the
            // left.
            mDataArr.set(newPosition, folder);
            mDataArr.remove(oldPosition);
        } else {
            ArrayList<HashMap<String, Object>> folderItems = (ArrayList<HashMap<String, Object>>) mDataArr.get(newPosition).get("itemList");
            folderItems.add(mDataArr.get(oldPosition));
            mDataArr.remove(oldPosition);
        }
        notifyDataSetChanged();
        // The shelf is saved under the current user's name after every successful merge.
        CacheHandler.getInstance().saveBookShelfToJson(mContext, mDataArr, DataLoader.getInstance(mContext).getUsername());
    }

    public ArrayList<HashMap<String, Object>> getJsonArray() {
        return mDataArr;
    }
}
