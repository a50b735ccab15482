/*
 * Feeds a bookshelf grid from a list of maps, one map per book, read through the keys "id",
 * "picurl", "name", "needbuy" and "hassample". Each getView call creates a fresh ViewHolder that
 * binds the cell and passes itself to CCLFileTransfer.checkTask. Transfer callbacks then move the
 * cell's progress bar, and a finished transfer refreshes the whole grid. Whether the book's .epub
 * file exists decides the dark overlay, and together with the edit flag set by setIsEditor it
 * decides the delete button. DeleteTask removes a book's files off the UI thread and then
 * refreshes the grid.
 */
package com.lorrazo.cclebook.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.ImageConfigs;
import com.lorrazo.cclebook.ShelfFragment;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class DragGridAdapter extends BaseAdapter {

    /**
     * Book rows shown in the grid; getCount treats null as empty, and removeItem replaces this
     * list with the one the fragment returns.
     */
    ArrayList<HashMap<String, Object>> mDataArr;
    /**
     * Folder location handed back to the fragment when an item is removed.
     */
    private int mLocationFolder;
    /**
     * Edit mode; the delete button appears only when this is true and the book's epub is on disk.
     */
    boolean isEdited;
    private ShelfFragment mContext;

    public DragGridAdapter(ShelfFragment context, int mLocationFolder,
            ArrayList<HashMap<String, Object>> mJsonArr, boolean isEdited) {
        this.mContext = context;
        this.mLocationFolder = mLocationFolder;
        this.mDataArr = mJsonArr;
        this.isEdited = isEdited;
    }

    @Override
    public int getCount() {
        return mDataArr == null ? 0 : mDataArr.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers must read mDataArr directly rather than through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is not stored on the view, so every bind creates a new listener object. grid
        // is set before binding because taskProgress searches it for the visible bar.
        ViewHolder holder = new ViewHolder();
        holder.grid = parent;
        convertView = holder.getView(
                convertView == null ? View.inflate(mContext.getActivity(), R.layout.gridviewcell_bookshelf_item, null) : convertView,
                position, mDataArr);
        return convertView;
    }

    /**
     * Holds the bound book's id as tag and the bar of the cell it last bound; receives transfer
     * callbacks for that id.
     */
    public final class ViewHolder implements CCLFileTransfer.Listener {
        private String tag;
        private ProgressBar progressBar;
        private AlertDialog mAlert;
        private ViewGroup grid;

        public void taskProgress(String tag, int progress, int fileSize) {
            // Callback ids are matched without regard to case, so an id arriving in a different
            // case still reaches this holder.
            if (this.tag.equalsIgnoreCase(tag)) {
                // The grid's measure pass binds position 0 into a cell it never shows, and that bind
                // takes the listener; the bar on screen is found by its tag. A bar since rebound to
                // another book is left alone.
                ProgressBar shown = (ProgressBar) grid.findViewWithTag(this.tag);
                // The percentage is computed in float. For example, 512 bytes of 2048 gives 0.25,
                // shown as 25.
                if (shown != null || this.tag.equals(progressBar.getTag()))
                    (shown != null ? shown : progressBar).setProgress((int) (((float) progress / fileSize) * 100));
            }
        }

        public void taskFinished(String tag, Object result) {
            if (this.tag.equalsIgnoreCase(tag)) {
                // The bar is hidden only while it still carries this book's tag. The refresh that
                // follows rebinds every visible cell against the new file state.
                if (this.tag.equals(progressBar.getTag()))
                    progressBar.setVisibility(View.GONE);
                DragGridAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public void taskIsCanceled(String tag) {
        }

        public View getView(View convertView, int position, ArrayList<HashMap<String, Object>> mJsonArr) {
            final HashMap<String, Object> itemData = mJsonArr.get(position);
            // String concatenation turns a missing id into the text "null" rather than throwing.
            tag = "" + itemData.get("id");
            ImageView pic = (ImageView) convertView.findViewById(R.id.imageView);
            ImageConfigs.displayImage("" + itemData.get("picurl"), pic);

            progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            progressBar.setTag(tag);
            TextView tv = (TextView) convertView.findViewById(R.id.textView_title);
            tv.setText("" + itemData.get("name"));
            tv.setTextColor(Color.BLACK);
            final ProgressBar deleteBar = (ProgressBar) convertView.findViewById(R.id.progress_delete);
            ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.delete_view);
            FrameLayout black_bg = (FrameLayout)convertView.findViewById(R.id.black_bg);
            // The downloaded epub sits at the root of the book directory as <id>.epub. Its
            // existence drives both the delete button and the overlay below.
            File f = new File(CacheHandler.getInstance().getBookDir(mContext.getActivity(), null), itemData.get("id") + ".epub");
            if (isEdited && f.exists()) {
                deleteBtn.setVisibility(View.VISIBLE);
            } else {
                deleteBtn.setVisibility(View.GONE);
            }
            // The overlay and column_view are shown only while the book is not yet downloaded.
            if(f.exists()){
                black_bg.setVisibility(View.GONE);
                convertView.findViewById(R.id.column_view).setVisibility(View.GONE);
            }else{
                black_bg.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.column_view).setVisibility(View.VISIBLE);
            }
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteBar.setVisibility(View.VISIBLE);
                    DeleteTask dTask = new DeleteTask(deleteBar);
                    // Order matters because DeleteTask reads by index: first the per-book
                    // directory, then the .epub, then the partial .epub.tmp.
                    dTask.execute(new String[] { CacheHandler.getInstance().getBookDir(mContext.getActivity(), itemData.get("id").toString()).getPath(),
                            CacheHandler.getInstance().getBookDir(mContext.getActivity(), null) + "/" + itemData.get("id") + ".epub",
                            CacheHandler.getInstance().getBookDir(mContext.getActivity(), null) + "/" + itemData.get("id") + ".epub.tmp" });
                }
            });
            // The try-read badge shows only when needbuy equals "0" and hassample is present and
            // not "0". Because these are string comparisons, a non-String value such as an Integer
            // never matches.
            boolean isTryRead = false;
            if (itemData.get("needbuy") != null && itemData.get("needbuy").equals("0")) {
                if (itemData.get("hassample") != null && !itemData.get("hassample").equals("0")) {
                    isTryRead = true;
                }
            }
            convertView.findViewById(R.id.view_tryread).setVisibility(isTryRead ? View.VISIBLE : View.GONE);

            // When checkTask reports a transfer for this id, the bar is shown and a tap offers to
            // cancel. Otherwise a tap opens the book.
            if (CCLFileTransfer.getInstance().checkTask(itemData.get("id").toString(), this)) {
                progressBar.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getActivity());
                        // The dialog is built once per holder and then reused on later taps of the
                        // same bind.
                        if (mAlert == null) {
                            mAlert = builder.create();
                            mAlert.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling the transfer first, then deleting the
                                            // partial .tmp file, hiding the bar and refreshing,
                                            // leaves the cell in its not-downloaded state.
                                            CCLFileTransfer.getInstance().cancelTask(itemData.get("id") + "");
                                            File fileTmp = new File(CacheHandler.getInstance().getBookDir(mContext.getActivity(), null), itemData.get("id")
                                                    + ".epub.tmp");
                                            if (fileTmp.exists()) {
                                                fileTmp.delete();
                                            }
                                            progressBar.setVisibility(View.GONE);
                                            DragGridAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                            mAlert.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        }
                        mAlert.setMessage(mContext.getString(R.string.message_is_cancel_download));
                        mAlert.show();
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tag = "" + itemData.get("id");
                        // The book's JSON is looked up in the fragment by id and passed to
                        // DataLoader.tryRead with the flag false. The grid is refreshed
                        // afterwards.
                        DataLoader.tryRead((BaseActivity) mContext.getActivity(), mContext.getJSONObjectById(tag), tag, false);
                        DragGridAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return convertView;

        }
    }

    public void removeItem(int position) throws JSONException {
        // The last argument is the last index before removal; for example, 5 items pass 4. The
        // fragment's returned list becomes the adapter's data.
        mDataArr = mContext.updateMainGridAdapter(mDataArr, position, mLocationFolder, mDataArr.size() - 1);
        notifyDataSetChanged();
    }

    // 编辑模式
    public void setIsEditor(boolean inEditor) {
        // 震动
        isEdited = inEditor;
        // Vibrates for 50 ms on every call, even when the mode does not change, and then rebinds
        // the cells so delete buttons show or hide.
        Vibrator vibrator = (Vibrator) mContext.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        this.notifyDataSetChanged();
    }

    /**
     * Deletes the three paths given in execute, in index order, and hides the given bar when done.
     * The path fields are not filled by the shown code.
     */
    class DeleteTask extends AsyncTask<String, Object, Object> {
        String path;
        String epubPath;
        String tmpPath;
        ProgressBar deBar;

        public DeleteTask(ProgressBar deBar) {
            super();
            this.deBar = deBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        public void cancelTask() {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so in that case
            // the bar is not hidden here.
            this.cancel(true);
        }

        @Override
        protected Object doInBackground(String... params) {
            // The directory goes first, then each file is deleted only if it exists. The results
            // of the deletes are not checked.
            CacheHandler.getInstance().deleteDir(params[0]);
            File file = new File(params[1]);
            if (file.exists()) {
                file.delete();
            }
            File file2 = new File(params[2]);
            if (file2.exists()) {
                file2.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the refresh rebinds the cell, which now finds no epub and
            // shows the overlay again.
            deBar.setVisibility(View.GONE);
            DragGridAdapter.this.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }
}
