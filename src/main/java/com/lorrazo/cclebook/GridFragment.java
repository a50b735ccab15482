/*
 * Shows books or categories from one JSON array as a grid, packing mColumns items into each row of
 * a pull-to-refresh list. A refresh starts a keyword-books or category task, and taskFinished
 * stores the returned array in mCategorys and redraws. Each row's ListViewCell then binds its
 * columns from that array. For book cells the cell compares the server version with the local
 * version.json to offer open, update or download, or it shows a price and a buy button that starts
 * a purchase check, whose reply taskFinished handles. A broadcast receiver marks books as bought,
 * and finished downloads are recorded in mUpdateBooks so their cells rebind.
 */
package com.lorrazo.cclebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LanguageUtils;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid界面
 */
public class GridFragment extends BaseFragment {

    /**
     * 每行有几列
     */
    int mColumns = 3;

    /**
     * 控件行高度
     */
    int mCellHeight = 0;

    /**
     * 控件id
     */
    int mCellId = 0;

    /**
     * Flat item array; each list row shows mColumns consecutive entries of it.
     */
    JSONArray mCategorys;

    PullToRefreshListView mListView;

    BaseAdapter mListViewAdapter;

    /**
     * mId is the "id" extra of the host's intent, sent with the list request; whether it is null
     * also picks which array taskFinished reads. mBuyId is the book whose purchase check is
     * pending.
     */
    String mId, mBuyId;

    BroadcastReceiver mBroadcastReceiver;

    /**
     * Tags recorded by finished downloads; a book id listed here never counts as needing an
     * update, and it is removed once its cell shows "open".
     */
    ArrayList<String> mUpdateBooks = new ArrayList<String>();

    /**
     * Sets the row height in pixels and the layout resource each row inflates; it must be called
     * before rows are built, and mCellId also picks the binding branch in ListViewCell.setData.
     */
    public void setRes(int h, int id) {
        mCellHeight = h;
        mCellId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        mMainLayout = (ViewGroup) View.inflate(getActivity(),
                R.layout.fragment_classify, null);
        mListView = (PullToRefreshListView) mMainLayout
                .findViewById(R.id.listView);

        // mId stays null when there is no intent, which makes taskFinished read the "category"
        // array.
        mId = intent == null ? null : intent.getStringExtra("id");
        //update book status
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Broadcast_Update_Needbuy");
        // Marks a book as bought (needbuy 1) when a broadcast carries its id, and redraws so its
        // cell switches from price to download; the comparison uses the item's raw "id" value, so
        // it matches only where that value is an equal String.
        getActivity().registerReceiver(mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    System.out.println("update book gridfragment needbuy id=" + intent.getStringExtra("id"));
                    if (mCategorys != null) {
                        String id = intent.getStringExtra("id");
                        for (int i = 0; i < mCategorys.length(); i++) {
                            JSONObject jsObj = mCategorys.optJSONObject(i);
                            if (jsObj != null && id.equals(jsObj.opt("id"))) {
                                jsObj.put("needbuy", 1);
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, intentFilter);

        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The flag_moreIntro extra picks the keyword-books request over the category
                // request; both reply to this fragment's taskFinished.
                if (intent != null
                        && intent.getBooleanExtra("flag_moreIntro", false))
                    DataLoader.getInstance(getActivity()).startTask(
                            DataLoader.getParamsOfKeywordbooks(mId),
                            GridFragment.this);
                else
                    DataLoader.getInstance(getActivity()).startTask(
                            DataLoader.getParamsOfCategory(mId),
                            GridFragment.this);
            }
        });
        mListView.setAdapter(mListViewAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A new row gets a ListViewCell whose view carries the cell as its tag;
                    // recycled rows reach the same cell through getTag, so every column is rebound
                    // on each call.
                    convertView = new ListViewCell().getView();
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
                }

                // Row p shows items p*mColumns to p*mColumns+mColumns-1; with 3 columns, row 2 shows items
                // 6, 7 and 8.
                for (int i = 0; i < mColumns; i++)
                    ((ListViewCell) convertView.getTag()).setData(position
                            * mColumns + i, i);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                if (mCategorys == null)
                    return 0;
                // Rounds up so that a partly filled last row still appears: 7 items in 3 columns
                // give 2 + 1 = 3 rows.
                return mCategorys.length() / mColumns
                        + (mCategorys.length() % mColumns > 0 ? 1 : 0);
            }
        });
        mListView.startRefresh();
    }

    /**
     * Notify bookself refres book.
     */
    private void notifyBookself() {
        // Sends a broadcast with action Broadcast_Refresh_Bookself and no extras; it is called
        // after each tap on a non-video free or bought book.
        Intent broadintent = new Intent();
        broadintent.setAction("Broadcast_Refresh_Bookself");
        getActivity().sendBroadcast(broadintent);
    }


    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        // The refresh indicator is ended for every reply, failed or not, purchase checks included.
        mListView.complete();

        if (result instanceof Error) {
            // A failed purchase check closes its progress dialog too.
            if (type == TaskType.TaskType_CheckIfNeedBuy) {
                mBaseActivity.removeDialog(1000);
            }
            if (mBaseActivity instanceof MainActivity) {
                ((MainActivity) mBaseActivity).updateMenu();
            }
            // The error dialog shows only for the first of consecutive failures: showing it clears
            // the app-wide flag, and only a later successful reply (the else branch) sets it
            // again.
            if (CCLebookApp.getInstance().isShowErrorDialog) {
                CCLebookApp.getInstance().isShowErrorDialog = false;
                mBaseActivity.showMsgDialog(((Error) result).getMessage());
            }
            return;
        } else {
            CCLebookApp.getInstance().isShowErrorDialog = true;
        }

        switch (type) {
            case TaskType_Keywordbooks:// about by keyword
            case TaskType_Category: {
                if (result instanceof JSONObject) {
                    JSONObject obj = (JSONObject) result;
                    // With no mId the reply's "category" array is read, otherwise its "books"
                    // array; a missing key sets mCategorys to null, and the list empties.
                    mCategorys = obj.optJSONArray(mId == null ? "category" : "books");
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
            break;
            case TaskType_CheckIfNeedBuy: {
                if (result != null) {
                    if (result instanceof JSONObject) {
                        final JSONObject json = (JSONObject) result;
                        // The purchase path casts the host to BookGridActivity and closes progress
                        // dialog 1000, which was shown when the buy button was tapped.
                        BookGridActivity activity = (BookGridActivity) getActivity();
                        activity.removeDialog(1000);

                        // needbuy "0" opens the purchase page for mBuyId, with the login token
                        // appended to the returned url and the whole url encoded as UTF-8; "1"
                        // means already bought and only shows a toast; any other value does
                        // nothing.
                        if (json.optString("needbuy").equals("0")) {
                            Intent intent = new Intent();
                            intent.setClass(activity, WebViewActivity.class);
                            intent.putExtra("title", getResources().getString(R.string.buy));
                            intent.putExtra("id", mBuyId);
                            intent.putExtra(
                                    "url",
                                    Utils.urlEncode(((JSONObject) result).optString("url") + "&token=" + DataLoader.getInstance(getActivity()).getToken(), "utf-8"));

                            startActivity(intent);
                        } else if (((JSONObject) result).optString("needbuy").equals("1")) {
                            Toast.makeText(activity, getString(R.string.this_book_had_buy), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Holds one list row of mColumns item views. The row view's tag points back to this cell, so
     * recycled rows reuse it. The cell also listens for the downloads it starts.
     */
    class ListViewCell implements CCLFileTransfer.Listener {

        JSONArray jsArr;

        /**
         * Inflated from mCellId when the cell is created; its children are the column views in
         * order, indexed by setData's index argument.
         */
        ViewGroup group = (ViewGroup) View.inflate(getActivity(), mCellId,
                null);

        public ListViewCell() {
            group.setTag(this);
        }

        public View getView() {
            return group;
        }

        /**
         * Binds item pos of mCategorys into column view index. Positions past the end are made
         * INVISIBLE rather than GONE, so the last row keeps its column widths: with 7 items, row 2
         * shows item 6 and hides columns 1 and 2.
         */
        public void setData(int pos, final int index) {
            final View v = group.getChildAt(index);
            if (pos >= mCategorys.length())
                v.setVisibility(View.INVISIBLE);
            else {
                v.setVisibility(View.VISIBLE);
                final JSONObject obj = mCategorys.optJSONObject(pos);

                // An entry that is not an object leaves the column showing whatever a recycled row
                // held before.
                if (obj == null)
                    return;

                ((TextView) v.findViewById(R.id.textView_title)).setText(LanguageUtils
                        .converText(obj.optString("name"),
                                obj.optString("en_name")));
                ImageConfigs.displayImage(obj.optString("picurl"),
                        (ImageView) v.findViewById(R.id.imageView));

                //is video book
                boolean isVideo = false;
                // optString never returns null, so a video book is one whose videobook field reads
                // as the int 1; the badge is toggled only if the cell layout has view_video.
                if (obj.optString("videobook") != null && obj.optInt("videobook") == 1) {
                    isVideo = true;
                }

                if (v.findViewById(R.id.view_video) != null) {
                    v.findViewById(R.id.view_video).setVisibility(isVideo ? View.VISIBLE : View.GONE);
                }

                // Book-grid cells get version, price and download handling, and classify cells
                // only get a click handled by ClassifyItemClick; any other layout gets no click
                // listener here.
                switch (mCellId) {
                    case R.layout.listviewcell_bookgrid:
                        //need update
                        float bookServiceVersion = 0;
                        float bookLocalVersion = 0;
                        final boolean isVideo_f = obj.optString("videobook").equalsIgnoreCase("1");
                        // Example: server version "1.2" with local version.json holding "1.0"
                        // gives 1.0 < 1.2, so needUpdate is true. An empty server version becomes
                        // -1, below the local default 0, so such a book never needs an update; a
                        // version that fails to parse stays 0.
                        if (obj.optString("version").equalsIgnoreCase("")) {
                            bookServiceVersion = -1;
                        } else {
                            String bookPath = CacheHandler.getInstance().getBookDir(getActivity(), null)
                                    + "/" + obj.optString("id");
                            String ver = Utils.readJsonFile(bookPath, "version.json");
                            JSONObject jso = null;
                            try {
                                jso = new JSONObject(ver);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                bookServiceVersion = Float.parseFloat(obj.optString("version"));
                            } catch (Exception e) {
                            }
                            if (jso != null) {
                                try {
                                    bookLocalVersion = Float.parseFloat(jso.optString("version"));
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Ids in mUpdateBooks are excluded, so a book whose download finished here
                        // shows "open" on the next redraw rather than "update".
                        final boolean needUpdate = bookLocalVersion < bookServiceVersion && !mUpdateBooks.contains(obj.optString("id"));

                        // needbuy "2" is a free book and "1" a bought one; both hide the price and
                        // show the download/open button, and they differ only in the label for a
                        // book not yet on disk.
                        if (obj.optString("needbuy").equals("2")) {// free
                            // book
                            TextView downBuy = (TextView) v.findViewById(R.id.btn_free_down);
                            downBuy.setVisibility(View.VISIBLE);
                            if (CacheHandler.checkBookExistCach(getActivity(),
                                    obj.optString("id"))) {
                                if (needUpdate) {
                                    downBuy.setText(getResources().getString(R.string.book_update));
                                } else {
                                    downBuy.setText(getResources().getString(R.string.open));
                                    // Dropping the id lets later redraws compare versions from
                                    // disk again.
                                    mUpdateBooks.remove(obj.optString("id"));
                                }
                            } else {
                                downBuy.setText(R.string.free_download);
                            }

                            ((TextView) v.findViewById(R.id.textView_price))
                                    .setVisibility(View.GONE);
                            v.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (isVideo_f) {
                                        gotoBookDetail(obj);
                                    } else {
                                        // An update deletes the book's folder and downloads it
                                        // again, with this cell as listener so its taskFinished
                                        // rebinds the list; otherwise the book is opened through
                                        // DataLoader.tryRead. Video books go to the detail page
                                        // instead.
                                        if (needUpdate) {
                                            Toast.makeText(getActivity(), R.string.message_start_download, Toast.LENGTH_LONG).show();
                                            String bookPath = CacheHandler.getInstance().getBookDir(getActivity(), null)
                                                    + "/" + obj.optString("id");
                                            CacheHandler.getInstance().deleteDir(bookPath);
                                            CCLFileTransfer.getInstance().startDownLoadTask(getActivity(), DataLoader.getDownLoadUrl(obj.optString("id")), obj.optString("id"), obj.optString("version"), ListViewCell.this);
                                        } else {
                                            DataLoader.tryRead(mBaseActivity, obj, obj.optString("id"), true);
                                        }
                                        notifyBookself();
                                    }
                                }
                            });

                        } else if (obj.optString("needbuy").equals("1")) {// had
                            // buy
                            ((TextView) v.findViewById(R.id.textView_price))
                                    .setVisibility(View.GONE);
                            TextView downBuy = (TextView) v.findViewById(R.id.btn_free_down);
                            if (CacheHandler.checkBookExistCach(getActivity(),
                                    obj.optString("id"))) {
                                if (needUpdate) {
                                    downBuy.setText(getResources().getString(R.string.book_update));
                                } else {
                                    downBuy.setText(getResources().getString(R.string.open));
                                    mUpdateBooks.remove(obj.optString("id"));
                                }
                            } else {
                                downBuy.setText(getResources().getString(R.string.download));
                            }

                            downBuy.setVisibility(View.VISIBLE);

                            v.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (isVideo_f) {
                                        gotoBookDetail(obj);
                                    } else {
                                        if (needUpdate) {
                                            Toast.makeText(getActivity(), R.string.message_start_download, Toast.LENGTH_LONG).show();
                                            String bookPath = CacheHandler.getInstance().getBookDir(getActivity(), null)
                                                    + "/" + obj.optString("id");
                                            CacheHandler.getInstance().deleteDir(bookPath);
                                            CCLFileTransfer.getInstance().startDownLoadTask(getActivity(), DataLoader.getDownLoadUrl(obj.optString("id")), obj.optString("id"), obj.optString("version"), ListViewCell.this);
                                        } else {
                                            DataLoader.tryRead(mBaseActivity, obj, obj.optString("id"), true);
                                        }
                                        notifyBookself();
                                    }
                                }
                            });
                        } else if (obj.optString("needbuy").equals("0")) {// need
                            // buy
                            TextView btnBuy = (TextView) v.findViewById(R.id.btn_buy);
                            ((TextView) v.findViewById(R.id.textView_price)).setText(String.format(getString(R.string.price),
                                    obj.optString("price")));
                            v.findViewById(R.id.textView_price).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.btn_free_down).setVisibility(View.GONE);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    gotoBookDetail(obj);
                                }
                            });

                            btnBuy.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    // Without a token DataLoader.buyBook is called instead; with
                                    // one, dialog 1000 is shown, and the CheckIfNeedBuy reply in
                                    // taskFinished closes it and either opens the purchase page or
                                    // reports the book as bought.
                                    if (DataLoader.getInstance(getActivity()).getToken() == null) {
                                        DataLoader.buyBook(getActivity());
                                    } else {
                                        BookGridActivity activity = (BookGridActivity) getActivity();
                                        activity.showCustomDialog(1000);
                                        // The id is kept in mBuyId so the purchase page opened on the
                                        // CheckIfNeedBuy result receives it.
                                        mBuyId = obj.optString("id");
                                        //is buy
                                        DataLoader.getInstance(activity).startTask(
                                                DataLoader.getCheckIfNeedBuy(mBuyId),
                                                GridFragment.this);
                                    }
                                }
                            });
                        }

                        // A free or bought book's button acts as a tap on its own cell.
                        if (!obj.optString("needbuy").equals("0")) {
                            v.findViewById(R.id.btn_free_down).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    v.performClick();
                                }
                            });
                        }

                        //video book's buy btn text is play
                        if (isVideo_f) {
                            // For video books the button is relabelled play and its listener
                            // replaced, so a tap forwards to the cover image's click, which opens
                            // the detail page.
                            TextView playBtn = (TextView) v.findViewById(R.id.btn_free_down);
                            playBtn.setText(getString(R.string.book_play));
                            playBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    v.findViewById(R.id.imageView).performClick();
                                }
                            });
                        }

                        v.findViewById(R.id.imageView).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // goto book detail
                                        gotoBookDetail(obj);
                                    }
                                });

                        break;
                    case R.layout.listviewcell_classify:
                        v.setOnClickListener(new ClassifyItemClick(
                                getActivity(), ClassifyItemClick.Type_Grid, obj));
                }
            }
        }

        /**
         * Goto book detail.
         *
         * @param obj the obj
         */
        private void gotoBookDetail(JSONObject obj) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("id", obj.optString("id"));
            startActivity(intent);
        }

        /**
         * Progress and cancel callbacks do nothing; only completion changes the grid.
         */
        @Override
        public void taskProgress(String tag, int progress, int total) {

        }

        @Override
        public void taskFinished(String tag, Object result) {

            // Records the finished tag in mUpdateBooks, which needUpdate checks against book ids,
            // then rebinds every visible row.
            mUpdateBooks.add(tag);
            mListViewAdapter.notifyDataSetChanged();
        }

        @Override
        public void taskIsCanceled(String tag) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; the pending category and purchase-check
        // tasks are cancelled, while a keyword-books task is not.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        DataLoader.getInstance(getActivity()).cancelTask(TaskType.TaskType_Category);
        DataLoader.getInstance(getActivity()).cancelTask(TaskType.TaskType_CheckIfNeedBuy);
    }
}
