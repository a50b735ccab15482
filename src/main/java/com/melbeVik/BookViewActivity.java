/*
 * Drives the e-book reading screen on top of ReaderActivity. It builds a locked side drawer with
 * three tabs: a catalog tree, a bookmark list and a note list. It also builds a bottom bar that
 * opens the drawer, toggles a bookmark on the current page, searches, opens the style popup or
 * opens the book's detail page. All three tabs share one list adapter, which reads the drawer's
 * current tab position together with the shared fields mPageInformations, mNotes and
 * mCatalogNavPoints, while two check maps hold the codes selected in edit mode for batch deletion.
 * A broadcast receiver reloads notes and bookmarks when another component reports a note change,
 * and every page move recomputes the bookmark icon, saves the reading position and enforces the
 * trial-reading limit with a buy dialog.
 */
package com.melbeVik;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.data.Highlight;
import com.melbeVik.holder.HeaderHolder;
import com.melbeVik.holder.IconTreeItemHolder;
import com.melbeVik.holder.ProfileHolder;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.NavPoint;
import com.syrevan.epub.NavPoints;
import com.syrevan.epub.PageInformation;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.widget.BaseTransparentDialog;
import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.reader.StylePopupWindow;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.MD5;
import com.lorrazo.cclebook.utils.SkyUtility;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.TabBarView;
import com.bravedor.cclebook.R;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookViewActivity extends ReaderActivity {

    GridView mBottomTabBarView;
    ListView mListView;
    ViewGroup containerView;
    TabBarView mMenuTabBarView;
    private boolean isShowDelButton = false;//列表是否可编辑，即是否显示删除按钮
    private boolean isChoiceAll = false;//列表的每一项是否为全选
    RelativeLayout rl_choice_or_del;
    /**
     * Flipped only by editToShowRadio, together with isShowDelButton, and used only to pick the
     * edit/finish label of the menu edit button.
     */
    private boolean isEdit = false;
    private HashMap<String, String> mNoteCheckMap = new HashMap<String, String>();//如果是CheckBox被选中，则保存到集合中
    private HashMap<String, String> mBookmarkCheckMap = new HashMap<String, String>();//如果是CheckBox被选中，则保存到集合中
    /**
     * Tree view holding the catalog; created once by initTreeViewData and added to containerView.
     */
    AndroidTreeView tView;
    ArrayList<NavPoint> parentNodeList;//目录中的一级集合
    ArrayList<NavPoint> childNodeList;//目录中的二级集合
    ArrayList<NavPoint> secondChildNodeList;//目录中的三级集合
    /**
     * True when a saved bookmark has the same chapter and page index as the page now shown;
     * onReaderPageMove recomputes it and bottom-bar position 1 draws its pressed icon from it.
     */
    boolean mIsBookmark;
    /**
     * Shared by all three drawer tabs; getCount and getView switch on mMenuTabBarView's current
     * position, so it must be refreshed after every tab change or data reload.
     */
    BaseAdapter mMenuAdapter;
    BaseAdapter mBottomBarAdapter;
    /**
     * Built on the first showBuyDialog call and reused afterwards, so its message and buttons are
     * set only once.
     */
    AlertDialog alert;
    /**
     * Note list of this book, reloaded from the database when the drawer opens, after note
     * deletion and on the update broadcast.
     */
    Highlights mNotes;
    /**
     * Created lazily by the first changeTextStyle call; its listeners are attached only at that
     * time.
     */
    StylePopupWindow mToolWin;
    /**
     * Registered in onCreate only when the book info exists, and unregistered in onDestroy.
     */
    BroadcastReceiver mUpdateNoteBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without book info no view, receiver or fullscreen setup happens, which is why onDestroy
        // checks the receiver for null.
        if (mBookInfo != null) {
            // The image path extra is stored in the inherited Imgpath field.
            Imgpath = getIntent().getStringExtra("imgpath");

            initView();

            registerBroadcastReceiver();

            makeFullscreen();
        }

    }

    /**
     * Called at creation and again after every page move, so fullscreen is re-applied whenever the
     * page changes.
     */
    private void makeFullscreen() {
        SkyUtility.makeFullscreen(this);
    }

    //更新笔记后对书签和笔记的列表刷新，对后台所有的笔记重新划线，并且对同步轴进行同步
    private void registerBroadcastReceiver() {
        // The filter matches only the single custom action below; any broadcast carrying it
        // triggers a full reload.
        IntentFilter filter = new IntentFilter();

        filter.addAction("action.update.note");

        mUpdateNoteBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                //获取数据库中所有的笔记和书签的数据，并通知adapter刷新，重新加载所有的笔记划线
                mNotes = mDatabase.fetchAllTitleNotes(mBookCode);
                // Bookmarks are reloaded here as well, and the adapter check covers a broadcast
                // that arrives before the drawer list exists.
                mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                if (mMenuAdapter != null)
                    mMenuAdapter.notifyDataSetChanged();
                // reloadLayout is called after both lists are refreshed, then the inherited
                // startTimer runs.
                mEpubCore.reloadLayout();
                startTimer();
            }
        };

        registerReceiver(mUpdateNoteBroadcastReceiver, filter);
    }

    @Override
    protected void initView() {
        // The DrawerLayout is the root view; locking it closed stops swipe gestures, so only
        // bottom-bar position 0 opens it with openDrawer.
        mSlideView = (DrawerLayout) View.inflate(this, R.layout.activity_reader2, null);
        mSlideView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMainLayout = mSlideView.findViewById(R.id.layout_main);
        rl_choice_or_del = (RelativeLayout) mSlideView.findViewById(R.id.rl_choice_or_del);
        // The select-all/delete bar stays hidden until edit mode is switched on.
        rl_choice_or_del.setVisibility(View.GONE);
        // The content view must be set before the activity-level findViewById calls below, which
        // search the attached layout.
        setContentView(mSlideView);
        // dictionaryGoneFlags gets one flag per dictionary entry, taken from is_gone and defaulting to false.
        // An empty dictionary still gets a single false. An entry that fails to parse adds
        // nothing.
        JSONArray mDictionArr = CacheHandler.getInstance().getDictionary(this);
        JSONObject obj;
        if (mDictionArr.length() != 0) {
            for (int i = 0; i < mDictionArr.length(); i++) {
                try {
                    obj = mDictionArr.getJSONObject(i);
                    if (obj.has("is_gone")) {
                        // getBoolean throws JSONException when is_gone can't be read as a boolean;
                        // the catch then skips that entry, so the flag list can hold fewer items
                        // than the array.
                        dictionaryGoneFlags.add(obj.getBoolean("is_gone"));
                    } else {
                        dictionaryGoneFlags.add(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            dictionaryGoneFlags.add(false);
        }
        // The four clicks are handled in onClick of this activity, which switches on the view id.
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_menu_edit).setOnClickListener(this);
        findViewById(R.id.tv_all_choice).setOnClickListener(this);
        findViewById(R.id.tv_del).setOnClickListener(this);
        // The bottom bar is looked up inside mMainLayout, so it must be built after mMainLayout is
        // assigned above; the drawer menu is built last, after the superclass setup.
        initBottomTabBarView();
        super.initView();
        initLeftMenuView();
    }

    /**
     * Wires the drawer: tab bar, shared list adapter, row clicks and tab-change handling, then
     * starts on the catalog tab.
     */
    protected void initLeftMenuView() {
        mListView = (ListView) mSlideView.findViewById(R.id.listView);
        final View menuView = mSlideView.findViewById(R.id.layout_menu);

        TextView tvTitle = (TextView) menuView.findViewById(R.id.textView_title);
        tvTitle.setText(getIntent().getStringExtra("bookName"));

        // The tab count follows this string array, while the switches below treat position 0 as
        // catalog, 1 as bookmarks and 2 as notes.
        final String tabNames[] = getResources().getStringArray(R.array.reader_bar);
        mMenuTabBarView = (TabBarView) menuView.findViewById(R.id.tabBarView);
        mMenuTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public View getSeletedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.item_tab_reader, null);
                }
                TextView tv = (TextView) convertView;
                tv.setText(tabNames[position]);
                tv.setBackgroundColor(Color.argb(255, 198, 194, 185));
                tv.setTextColor(Color.WHITE);
                return tv;
            }

            @Override
            public View getNoSeletedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.item_tab_reader, null);
                }
                TextView tv = (TextView) convertView;
                tv.setText(tabNames[position]);
                tv.setBackgroundResource(R.drawable.bg_tab_reader);
                tv.setTextColor(Color.argb(255, 198, 194, 185));
                return tv;
            }

            @Override
            public void onFocus(View v, boolean hasFocus) {

            }
        });
        // Holds the catalog tree; visible only while tab 0 is selected, and the list shows through
        // on tabs 1 and 2.
        containerView = (ViewGroup) menuView.findViewById(R.id.rl_container);
        // This list is looked up inside the menu view rather than taken from mListView, and is the
        // one that receives the shared adapter.
        ListView listView = (ListView) menuView.findViewById(R.id.listView);
        mMenuAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new cell sets itself as the view's tag, so recycled rows get their cell back
                // through getTag.
                if (convertView == null) {
                    ListViewCell cell = new ListViewCell();
                    convertView = cell.getView();
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                }

                // Position 0 fills no row data, because the catalog is shown by the tree in
                // containerView.
                switch (mMenuTabBarView.getCurrentPosition()) {
                    case 1:
                        ((ListViewCell) convertView.getTag()).setData(mPageInformations.get(position));
                        break;
                    case 2:
                        ((ListViewCell) convertView.getTag()).setData((Highlight) mNotes.getHighlight(position));
                        break;
                }

                return convertView;
            }

            // Item id and item are placeholders; the click handler reads bookmarks and notes from
            // the lists by position instead.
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
                // Each tab counts its own list, and a list not loaded yet counts as 0 rows.
                int count = 0;
                switch (mMenuTabBarView.getCurrentPosition()) {
                    case 0:
                        if (mCatalogNavPoints != null)
                            count = mCatalogNavPoints.getSize();
                        break;
                    case 1:
                        if (mPageInformations != null)
                            count = mPageInformations.size();
                        break;
                    case 2:
                        if (mNotes != null)
                            count = mNotes.getSize();
                        break;
                }
                return count;
            }
        };

        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                switch (mMenuTabBarView.getCurrentPosition()) {
                    case 1:
                        LogUtil.v("size===" + mPageInformations.size());
                        // In edit mode a tap toggles the bookmark's code in the check map; for
                        // example, bookmark code 7 adds key "7" on the first tap and removes it on
                        // the second.
                        if (isShowDelButton) {
                            com.syrevan.epub.PageInformation bookmark = mPageInformations.get(position);
                            String selectBookmarkCode = bookmark.code + "";
                            if (mBookmarkCheckMap.containsKey(selectBookmarkCode)) {
                                mBookmarkCheckMap.remove(selectBookmarkCode);
                            } else {
                                mBookmarkCheckMap.put(selectBookmarkCode, selectBookmarkCode);
                            }
                            mMenuAdapter.notifyDataSetChanged();
                        } else {
                            // The page position is read now, the drawer closes at once, and the
                            // jump runs 200 ms later from a posted Runnable.
                            final double pagePosition = mPageInformations.get(position).pagePositionInBook;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEpubCore.gotoPageByPagePositionInBook(pagePosition);
                                }
                            }, 200);
                            mSlideView.closeDrawers();
                        }
                        break;
                    case 2:
                        // Notes follow the same toggle rule in their own map; outside edit mode
                        // the reader jumps straight to the highlight.
                        if (isShowDelButton) {
                            com.syrevan.epub.Highlight note = mNotes.getHighlight(position);
                            String selectNoteCode = note.code + "";
                            if (mNoteCheckMap.containsKey(selectNoteCode)) {
                                mNoteCheckMap.remove(selectNoteCode);
                            } else {
                                mNoteCheckMap.put(selectNoteCode, selectNoteCode);
                            }
                            mMenuAdapter.notifyDataSetChanged();
                        } else {

                            mEpubCore.gotoPageByHighlight(mNotes.getHighlight(position));
                            mSlideView.closeDrawers();
                        }
                        break;
                }
            }
        });

        mMenuTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // The edit button is hidden first and shown again only for the bookmark and note
                // tabs.
                final View v = menuView.findViewById(R.id.tv_menu_edit);
                v.setVisibility(View.GONE);
                // If the adapter or the reading core isn't ready, only the edit button is hidden.
                if (mMenuAdapter != null && mEpubCore != null) {
                    switch (position) {
                        case 0:
                            if (containerView != null)
                                containerView.setVisibility(View.VISIBLE);
                            // The nav points are fetched again when the cached copy is missing or
                            // empty, or when the core reports none; an exception is printed and
                            // the cached value is kept.
                            if (mCatalogNavPoints == null || mEpubCore.getNavPoints() == null || mCatalogNavPoints.getSize() == 0) {
                                try {
                                    mCatalogNavPoints = mEpubCore.getNavPoints();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            rl_choice_or_del.setVisibility(View.GONE);
                            break;
                        case 1:
                            v.setVisibility(View.VISIBLE);
                            // The delete bar follows isShowDelButton, so edit mode stays on when
                            // switching between bookmarks and notes; the catalog tab hides the bar
                            // without changing the flag.
                            rl_choice_or_del.setVisibility(isShowDelButton ? View.VISIBLE : View.GONE);
                            if (containerView != null)
                                containerView.setVisibility(View.GONE);
                            break;
                        case 2:
                            if (containerView != null)
                                containerView.setVisibility(View.GONE);
                            v.setVisibility(View.VISIBLE);
                            rl_choice_or_del.setVisibility(isShowDelButton ? View.VISIBLE : View.GONE);
                            break;
                    }
                    mMenuAdapter.notifyDataSetChanged();
                }
            }
        });
        // The drawer starts on the catalog tab.
        mMenuTabBarView.selectItem(0);
    }

    /**
     * Builds the bottom bar from the book_bar_n icon array; without a purchase requirement the
     * last entry is left out, so five icons give four columns and position 4 (detail page)
     * disappears.
     */
    private void initBottomTabBarView() {
        // This TypedArray stays referenced by the adapter below, which reads a drawable from it on
        // each getView.
        final TypedArray bottomTabResP = getResources().obtainTypedArray(R.array.book_bar_n);
        mBottomTabBarView = (GridView) mMainLayout.findViewById(R.id.bottomTabBarView);
        if (mNeedBuy)
            mBottomTabBarView.setNumColumns(bottomTabResP.length());
        else
            mBottomTabBarView.setNumColumns(bottomTabResP.length() - 1);

        mBottomBarAdapter = new ContentAdapter() {
            @Override
            public int getCount() {
                return mNeedBuy ? bottomTabResP.length() : bottomTabResP.length() - 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.tabcell_reader_bottom_bar, null);
                }
                ImageView iconView = (ImageView) convertView.findViewById(R.id.viewIcon);
                // Position 1 is the bookmark button and shows the pressed icon while the current
                // page is bookmarked.
                if (position == 1) {
                    if (mIsBookmark)
                        iconView.setImageResource(R.drawable.tab_btn_2_press);
                    else
                        iconView.setImageDrawable(bottomTabResP.getDrawable(position));
                } else {
                    iconView.setImageDrawable(bottomTabResP.getDrawable(position));
                }
                return convertView;
            }

        };
        mBottomTabBarView.setAdapter(mBottomBarAdapter);
        mBottomTabBarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

                switch (position) {
                    case 0:
                        mSlideView.openDrawer(Gravity.START);
                        // The tree is built only while parentNodeList is null; once top-level
                        // entries exist, later drawer openings reuse the built tree.
                        if (parentNodeList == null) {
                            if (mCatalogNavPoints == null || mCatalogNavPoints.getSize() == 0) {
                                mCatalogNavPoints = mEpubCore.getNavPoints();
                            } else {
                                mCatalogNavPoints = mEpubCore.getNavPoints();
                            }
                            initTreeViewData(mCatalogNavPoints);
                        }
                        // Bookmarks are loaded only the first time, but notes are reloaded on
                        // every opening, and both check maps are cleared so the drawer starts with
                        // nothing selected.
                        if (mPageInformations == null)
                            mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                        mNoteCheckMap.clear();
                        mBookmarkCheckMap.clear();
                        mNotes = mDatabase.fetchAllTitleNotes(mBookCode);
                        mMenuAdapter.notifyDataSetChanged();
                        break;
                    case 1://add or delete bookmark
                        // Taps are ignored while the sync handler is syncing.
                        if (mAutoSyncHandler.isSyncing()) return;
                        mIsBookmark = !mIsBookmark;
                        // The bookmark is stamped with today's date in year-month-day form before
                        // being toggled in the database.
                        mCurrentPageInformation.datetime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        mDatabase.toggleBookmark(mCurrentPageInformation);
                        // The bookmark list is reloaded and the change recorded through
                        // saveNSChage; refreshing the bottom adapter redraws the bookmark icon
                        // from the flipped flag.
                        mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                        mAutoSyncHandler.getBookCache().saveNSChage();
                        mMenuAdapter.notifyDataSetChanged();
                        mBottomBarAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        showSearchWindow();
                        break;
                    case 3:
                        // Tapping style again while its popup is open does nothing.
                        if (mToolWin != null && mToolWin.isShowing()) return;
                        changeTextStyle(v);
                        break;
                    case 4:
                        gotoDetail();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    //根据目录深度构建一级、二级、三级目录树
    public void initTreeViewData(NavPoints catalogNavPoints) {
        if (parentNodeList == null) {
            if (catalogNavPoints != null && catalogNavPoints.getSize() > 0) {
                int listSize = catalogNavPoints.getSize();
                for (int i = 0; i < listSize; i++) {
                    final NavPoint navPoint = catalogNavPoints.getNavPoint(i);
                    // The first pass sorts every entry into the depth-0, depth-1 or depth-2 list.
                    addTreeViewByDepth(navPoint);
                }
                TreeNode root = TreeNode.root();

                for (int i = 0; i < parentNodeList.size(); i++) {

                    final NavPoint parentNavPoint = parentNodeList.get(i);

                    // Top-level rows use ProfileHolder; second- and third-level rows use
                    // HeaderHolder.
                    final TreeNode parentNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_person, parentNavPoint)).setViewHolder(new ProfileHolder(this));
                    //当前一级目录到下一个一级目录之间的条目数
                    int parentNodeSize = 0;
                    // The span of a top-level entry is the gap to the next top-level index, or to
                    // the end of the catalog for the last one; in the example, parent 0 spans 5 -
                    // 0 = 5 and parent 5 spans 6 - 5 = 1.
                    if (i + 1 < parentNodeList.size())
                        parentNodeSize = parentNodeList.get(i + 1).index - parentNodeList.get(i).index;
                    else if (i == parentNodeList.size() - 1)
                        parentNodeSize = catalogNavPoints.getSize() - parentNodeList.get(i).index;
                    parentNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                        @Override
                        public void onClick(TreeNode node, Object value) {
                            // The entry at index 0 jumps to position 0.0 of the book without
                            // closing the drawer; other entries close the drawer and go through
                            // gotoPage.
                            int index = parentNavPoint.index;
                            String name = parentNavPoint.text;
                            if (index == 0)
                                mEpubCore.gotoPageByPagePositionInBook(0.0);
                            else {
                                mSlideView.closeDrawers();
                                gotoPage(parentNavPoint);
                            }
                        }
                    });
                    // The j loop visits the span - 1 entries after the parent: for a span of 5 it
                    // visits indices 1 to 4.
                    if (parentNodeSize > 1) {
                        for (int j = 0; j < parentNodeSize - 1; j++) {
                            int index = parentNodeList.get(i).index + 1 + j;
                            final NavPoint childNavPoint = catalogNavPoints.getNavPoint(index);
                            // Only depth-1 entries become direct children here; depth-2 entries
                            // are attached below through secondChildNodeList.
                            if (childNavPoint.depth == 1) {

                                TreeNode childNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_people, childNavPoint)).setViewHolder(new HeaderHolder(this));
                                parentNode.addChildren(childNode);
                                childNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                                    @Override
                                    public void onClick(TreeNode node, Object value) {
                                        mSlideView.closeDrawers();
                                        gotoPage(childNavPoint);
                                    }
                                });

                                int currentPositon = childNavPoint.index + 1;
                                // A depth-1 entry at the last catalog position has no following
                                // entry to nest, so the loop moves on.
                                if (childNavPoint.index == catalogNavPoints.getSize() - 1
                                        || (currentPositon >= catalogNavPoints.getSize()))
                                    continue;

                                if (childNavPoint.index != catalogNavPoints.getSize() - 1 && (childNavPoint.index + 1 < catalogNavPoints.getSize()) && catalogNavPoints.getNavPoint(childNavPoint.index + 1).depth == 2) {
                                }

                                // Third-level nesting happens only when the head of
                                // secondChildNodeList sits right after this child; entries already
                                // attached are removed, so the head is always the next unattached
                                // depth-2 entry.
                                if (secondChildNodeList == null || secondChildNodeList.size() <= 0 || (currentPositon != secondChildNodeList.get(0).index))
                                    continue;
                                ArrayList<NavPoint> willDelSecondList = new ArrayList<NavPoint>();
                                for (int k = 0; k < secondChildNodeList.size(); k++) {
                                    final NavPoint secondNavPoint = secondChildNodeList.get(k);
                                    // The head entry is always attached; each later entry is
                                    // attached only while its index is exactly one more than the
                                    // previous one, and the first gap stops the run.
                                    if (k == 0) {
                                        TreeNode secondNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_people, secondChildNodeList.get(k))).setViewHolder(new HeaderHolder(this));
                                        childNode.addChildren(secondNode);
                                        willDelSecondList.add(secondChildNodeList.get(k));
                                        secondNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                                            @Override
                                            public void onClick(TreeNode node, Object value) {
                                                mSlideView.closeDrawers();
                                                gotoPage(secondNavPoint);
                                            }
                                        });
                                    } else if (k > 0) {
                                        if (secondChildNodeList.get(k).index - secondChildNodeList.get(k - 1).index == 1) {
                                            TreeNode secondNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_people, secondChildNodeList.get(k))).setViewHolder(new HeaderHolder(this));
                                            childNode.addChildren(secondNode);
                                            willDelSecondList.add(secondChildNodeList.get(k));
                                            secondNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                                                @Override
                                                public void onClick(TreeNode node, Object value) {
                                                    mSlideView.closeDrawers();
                                                    gotoPage(secondNavPoint);
                                                }
                                            });
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                //已挂到二级目录下的三级目录从集合中移除
                                for (int delIndex = 0; delIndex < willDelSecondList.size(); delIndex++) {
                                    // Matching is done by index, then the object itself is
                                    // removed, and the inner loop stops after the first match.
                                    for (int secondIndex = 0; secondIndex < secondChildNodeList.size(); secondIndex++) {
                                        if (willDelSecondList.get(delIndex).index == secondChildNodeList.get(secondIndex).index) {
                                            secondChildNodeList.remove(willDelSecondList.get(delIndex));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    root.addChildren(parentNode);
                }

                // The tree view is created once, added to the catalog container and fully
                // expanded; auto toggle is turned off after building.
                tView = new AndroidTreeView(this, root);
                tView.setDefaultAnimation(true);
                tView.setDefaultContainerStyle(R.style.TreeNodeStyleDivided, true);
                containerView.addView(tView.getView());
                tView.setUseAutoToggle(false);

                tView.expandAll();
            }
        }
    }

    //初始化目录树形结构
    private void addTreeViewByDepth(NavPoint navPoint) {
        // The three lists are created on first use; entries deeper than 2 are not kept in any
        // list.
        switch (navPoint.depth) {
            case 0:
                if (parentNodeList == null)
                    parentNodeList = new ArrayList<>();
                if (navPoint != null && navPoint.depth == 0)
                    parentNodeList.add(navPoint);
                break;
            case 1:
                if (childNodeList == null)
                    childNodeList = new ArrayList<>();
                if (navPoint != null && navPoint.depth == 1)
                    childNodeList.add(navPoint);
                break;
            case 2:
                if (secondChildNodeList == null)
                    secondChildNodeList = new ArrayList<>();
                if (navPoint != null && navPoint.depth == 2)
                    secondChildNodeList.add(navPoint);
                break;
        }
    }

    //点击屏幕中部时切换返回按钮和底部菜单栏的显示
    @Override
    protected void onEpubViewOnClick(int x, int y) {
        super.onEpubViewOnClick(x, y);
        // Only taps in the middle 80% of the width toggle the chrome; with a width of 1080, x from
        // 109 to 971 qualifies.
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();

        if (x > width / 10 && x < width * 9 / 10) {
            // The back button's current visibility decides the new state, so the back button and
            // bottom bar always switch together.
            int visibility = mMainLayout.findViewById(R.id.btn_back).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            mMainLayout.findViewById(R.id.btn_back).setVisibility(visibility);
            mMainLayout.findViewById(R.id.bottomTabBarView).setVisibility(visibility);
        }
    }

    //翻页后调用，刷新书签状态并检查试读范围
    @Override
    public void onReaderPageMove(PageInformation pi) {
        super.onReaderPageMove(pi);
        makeFullscreen();
        // Bookmarks are compared by chapter and page index against the core's current page
        // information, not against the pi argument.
        PageInformation currentPageInfo = mEpubCore.getPageInformation();
        mIsBookmark = false;
        if (mPageInformations != null && mPageInformations.size() > 0) {
            for (PageInformation pageInformation : mPageInformations) {
                if (pageInformation == null) continue;

                if (pageInformation.chapterIndex == currentPageInfo.chapterIndex) {
                    if (pageInformation.pageIndex == currentPageInfo.pageIndex) {
                        mIsBookmark = true;
                        break;
                    }
                }
            }
        }
        // Redraws the bottom bar so the bookmark icon follows the flag computed above.
        mBottomBarAdapter.notifyDataSetChanged();
        // The last position is saved only when the core is not paging.
        if (!mEpubCore.isPaging())
            CacheHandler.getInstance().saveLastReaderPosition(mContext, mBookCode, (float) pi.pagePositionInBook);
        // hassample is the fraction of the book open for trial reading; for example, 0.1 of 300
        // pages gives 30, so page index 30 or later shows the buy dialog. A missing value gives
        // NaN, and comparing with NaN is false, so the dialog never shows.
        double percent = mBookInfo.optDouble("hassample");
        double trypage = percent * pi.numberOfPagesInBook;
        if (mNeedBuy && (pi.pageIndexInBook >= trypage) && !mEpubCore.isPaging()) {
            showBuyDialog(getString(R.string.message_need_buy));
            // The trial overlay stays visible while the reader is past the limit and hides again
            // below it.
            mTryReadView.setVisibility(View.VISIBLE);
        } else {
            mTryReadView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or blank message is ignored; otherwise the one dialog is built on first use, its
     * negative button opens the detail page and its positive cancel button only dismisses.
     */
    protected void showBuyDialog(String msg) {
        if (msg == null || msg.trim().equalsIgnoreCase("")) return;

        if (alert == null) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alert = alertBuilder.create();

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.go_buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoDetail();
                }
            });
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.setMessage(msg);
        }
        if (!alert.isShowing()) {
            try {
                // The show call is wrapped in a try block, and any exception is printed.
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reports false when the reading core doesn't exist yet.
     */
    public boolean isPaging() {
        return mEpubCore != null ? mEpubCore.isPaging() : false;
    }

    /**
     * Opens the style popup. The popup and its listeners are created on the first call, with font
     * change allowed only when fontchange is "1"; later calls reuse it and only refresh the label
     * switch and the views.
     */
    public void changeTextStyle(View v) {
        final int[] fontSize = getResources().getIntArray(R.array.size_bar);


        if (mToolWin == null) {
            mToolWin = new StylePopupWindow(mContext);
            if (mBookInfo.optString("fontchange").equalsIgnoreCase("1")) {
                mToolWin.setCanChangeFont(true);
            } else {
                mToolWin.setCanChangeFont(false);
            }
            final View loadingTip = mMainLayout.findViewById(R.id.loading_wait);
            mToolWin.setOnActionListener(new StylePopupWindow.OnActionListener() {

                @Override
                public void onAction(int action, final Object obj) {
                    LogUtil.v(">>>>===action: " + action);
                    switch (action) {
                        case StylePopupWindow.Action_Typeface://简繁转换
                            // Each action shows the loading tip first and posts its work to the
                            // tip's queue, so the tip is made visible before the work runs on the
                            // same thread.
                            loadingTip.setVisibility(View.VISIBLE);
                            loadingTip.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The stored simplified/traditional flag is flipped before
                                    // languageConversion runs.
                                    boolean isSimplifie = CacheHandler.getInstance().isSimplifie(CCLebookApp.getInstance());
                                    CacheHandler.getInstance().saveSimplifie(mContext, !isSimplifie);
                                    languageConversion();
                                    loadingTip.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case StylePopupWindow.Action_ChangeBg://背景色
                            // The background index arrives as an object and is parsed from its
                            // string form.
                            int index = Integer.parseInt(obj + "");
                            setEpubBgColor(index);
                            loadingTip.setVisibility(View.VISIBLE);
                            loadingTip.post(new Runnable() {

                                @Override
                                public void run() {
                                    setJsTextColor();
                                    mEpubCore.reloadLayout();
                                    loadingTip.setVisibility(View.GONE);
                                }
                            });
                            break;

                        case StylePopupWindow.Action_IsShowLabel://词典标签显示与隐藏
                            loadingTip.setVisibility(View.VISIBLE);
                            loadingTip.post(new Runnable() {

                                @Override
                                public void run() {
                                    // true removes is_gone from every dictionary entry, and false
                                    // sets it on all of them. The saved flags are what initView
                                    // reads into dictionaryGoneFlags.
                                    boolean isShow = (Boolean) obj;
                                    JSONArray mDictionArr = CacheHandler.getInstance().getDictionary(mContext);
                                    if (isShow) {
                                        for (int i = 0; i < mDictionArr.length(); i++) {
                                            try {
                                                JSONObject dictObj = mDictionArr.getJSONObject(i);
                                                if (dictObj.has("is_gone")) {
                                                    dictObj.remove("is_gone");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } else {
                                        for (int i = 0; i < mDictionArr.length(); i++) {
                                            try {
                                                mDictionArr.getJSONObject(i).put("is_gone", true);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The edited dictionary list is saved before the labels and
                                    // text colour are refreshed.
                                    CacheHandler.getInstance().saveDictionary(mContext, mDictionArr);
                                    showDicLable(isShow);
                                    setJsTextColor();
                                    loadingTip.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case StylePopupWindow.Action_LineSpace: {//行距
                            showCustomDialog(1000);
                            // obj is an index into the linespace_value array, and the value found
                            // there is passed to the core.
                            int linespaces[] = getResources().getIntArray(R.array.linespace_value);
                            mEpubCore.changeLineSpacing(linespaces[(Integer) obj]);
                        }
                        break;
                    }
                }
            });

            mToolWin.setOnTextSizeChangeListener(new StylePopupWindow.OnTextSizeChangeListener() {

                @Override
                public void onChange(int value, View bigView, View smallView) {
                    LogUtil.v(">>>>===value: " + value);
                    mSkySetting.fontSize = value;
                    TextView bigTv = (TextView) bigView;
                    TextView smallTv = (TextView) smallView;
                    if (value == 0) {
                        smallTv.setTextColor(Color.parseColor("#60ffffff"));
                        bigTv.setTextColor(Color.WHITE);

                    } else if (value >= fontSize.length - 1) {
                        bigTv.setTextColor(Color.parseColor("#60ffffff"));
                        smallTv.setTextColor(Color.WHITE);
                    } else {
                        smallTv.setTextColor(Color.WHITE);
                        bigTv.setTextColor(Color.WHITE);
                    }
                    // While paging, both tasks are stopped at once and again 250 ms later before
                    // the font changes; otherwise the font changes immediately. The same font name
                    // is passed in both branches, and only the size changes.
                    if (mEpubCore != null && mEpubCore.isPaging()) {
                        mEpubCore.stopPagingTask();
                        mEpubCore.stopSyncTask();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mEpubCore.stopPagingTask();
                                mEpubCore.stopSyncTask();
                                showCustomDialog(1000);
                                LogUtil.v("====isPaging" + mEpubCore.isPaging() + ",,textSize=" + mSkySetting.fontSize + "," + getRealFontSize(mSkySetting.fontSize));
                                mEpubCore.changeFont("DroidSansFallback", getRealFontSize(mSkySetting.fontSize));
                            }
                        }, 250);

                    } else {
                        mEpubCore.changeFont("DroidSansFallback", getRealFontSize(mSkySetting.fontSize));
                    }
                }
            });
        }

        // The label switch is re-evaluated on every show from isdictref being "1".
        mToolWin.setCanChangeLabel(mBookInfo.optString("isdictref").equalsIgnoreCase("1"));
        mToolWin.showTextSizePopup(v, mBottomTabBarView);
        mToolWin.initSimplifiedView();
        mToolWin.initTextSizeView(mSkySetting.fontSize, fontSize);
    }

    /**
     * Opens the detail page for this book code with trial reading marked false.
     */
    public void gotoDetail() {
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("id", mBookCode + "");
        intent.putExtra("hasTryRead", false);
        intent.putExtra("title", getString(R.string.page_title_5));
        startActivity(intent);
    }

    /**
     * Handles the "more" button on a dictionary entry. A running download for the id only shows a
     * toast. Otherwise the local version.json is compared with the cached book list for the user;
     * a differing version asks to delete and re-download, and sets isCancel. When no such prompt
     * appears, matching dictionary entries get is_gone and the trial reader opens.
     */
    @Override
    protected void dictionaryBtnMore(JSONObject jsObj) {
        super.dictionaryBtnMore(jsObj);
        int checkFlag = 0;
        JSONObject mApiJson = null;
        boolean isCancel = false;
        if (CCLFileTransfer.getInstance().isTaskRunning(jsObj.optString("id"))) {
            Toast.makeText(mContext, R.string.message_start_download, Toast.LENGTH_LONG).show();
        } else {
            //检查是否存在，且版本号是否与api中同名书一致
            String bookPath = CacheHandler.getInstance().getBookDir(mContext, null) + "/" + jsObj.optString("id");
            // The local version file lives under the book directory in a folder named by the entry
            // id; if it doesn't parse, bookVersionObj stays null and the version check is skipped.
            String version = Utils.readJsonFile(bookPath, "version.json");
            JSONObject bookVersionObj = null;
            try {
                bookVersionObj = new JSONObject(version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (bookVersionObj != null) {
                if (checkFlag == 0) {
                    String fileName = "null";
                    try {
                        // The cached book list is stored under the MD5 of the username, or of the
                        // text "null" when there is no user.
                        fileName = MD5.getStringMD5String(DataLoader.getInstance(mContext).getUsername() == null ? "null" : DataLoader.getInstance(mContext).getUsername());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileInputStream insteam = CacheHandler.getInstance().getAPI(mContext, fileName);
                    if (insteam != null)
                        mApiJson = Utils.jsonParser(insteam);
                }
                if (mApiJson != null && mApiJson.has("books")) {
                    JSONArray books = mApiJson.optJSONArray("books");
                    for (int i = 0; i < books.length(); i++) {
                        // Ids are compared as integers, and every matching book with a different
                        // version string raises the update prompt.
                        if (books.optJSONObject(i).optInt("id") == (jsObj.optInt("id"))) {
                            final String versionTmp = bookVersionObj.optString("version");
                            if (!books.optJSONObject(i).optString("version").equalsIgnoreCase(versionTmp)) {//如果存在对应的books中，并且版本不相等，删除再重新下载
                                isCancel = true;
                                new AlertDialog.Builder(mContext)
                                        .setCancelable(false)
                                        .setMessage(mContext.getString(R.string.update_download))
                                        .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                if (!Utils.isInternetAvaiable(mContext)) {
                                                    Toast.makeText(mContext,
                                                            mContext.getString(R.string.message_not_net), Toast.LENGTH_LONG)
                                                            .show();
                                                } else {
                                                    Toast.makeText(mContext,
                                                            R.string.message_start_download, Toast.LENGTH_LONG)
                                                            .show();
                                                    DataLoader.isRefresh = true;
                                                    String bookPath = CacheHandler.getInstance().getBookDir(mContext, null) + "/" + jsObj.optInt("id");
                                                    CacheHandler.getInstance().deleteDir(bookPath);
                                                    CCLFileTransfer.getInstance().startDownLoadTask(mContext, DataLoader.getDownLoadUrl(jsObj.optString("id")), jsObj.optString("id"), versionTmp, null);
                                                }

                                            }
                                        })
                                        .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            }
                        }
                    }
                }
            }
            // Runs only when no update prompt was shown, so an outdated dictionary is not opened
            // for trial reading.
            if (!isCancel) {
                try {
                    jsObj.put("isdict", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray mArray = CacheHandler.getInstance().getDictionary(this);
                for (int i = 0; i < mArray.length(); i++) {
                    try {
                        // An entry is hidden when it has the same id, needbuy "0" and dictnum 10
                        // or more; the whole array is then saved back.
                        if (mArray.getJSONObject(i).optString("id").equals(jsObj.optString("id"))
                                && mArray.getJSONObject(i).optString("needbuy").equals("0")
                                && mArray.getJSONObject(i).optInt("dictnum") >= 10) {
                            mArray.getJSONObject(i).put("is_gone", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                CacheHandler.getInstance().saveDictionary(this, mArray);
                DataLoader.tryRead((BaseActivity) mContext, jsObj, jsObj.optString("id"), true);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the drawer is open, any key event (for example, Back) closes it and is consumed.
        if (mSlideView.isDrawerVisible(Gravity.START)) {
            mSlideView.closeDrawers();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_all_choice:
                choiceAll();
                break;
            case R.id.tv_menu_edit:
                editToShowRadio();
                break;
            case R.id.tv_del:
                showDelDialog();
                break;
        }
    }

    /**
     * Always resets the select-all icon, then does nothing more on the catalog tab. On the
     * bookmark or note tab it flips edit mode, clears both selections and shows or hides the
     * delete bar.
     */
    private void editToShowRadio() {
        Drawable draw_no_choice = getResources().getDrawable(R.drawable.ico_yuan);
        draw_no_choice.setBounds(0, 0, draw_no_choice.getMinimumWidth(), draw_no_choice.getMinimumHeight());
        ((TextView) findViewById(R.id.tv_all_choice)).setCompoundDrawables(draw_no_choice, null, null, null);
        if (mMenuTabBarView == null || mMenuTabBarView.getCurrentPosition() <= 0) return;//当前可编辑列表时的状态下
        isEdit = !isEdit;
        ((TextView) findViewById(R.id.tv_menu_edit)).setText(isEdit ? getResources()
                .getString(R.string.message_finish) : getResources()
                .getString(R.string.message_edit));
        mNoteCheckMap.clear();
        mBookmarkCheckMap.clear();
        if (mMenuAdapter != null) {
            // isShowDelButton is flipped only when the adapter exists, and rows read it to show
            // their check circles.
            isShowDelButton = isShowDelButton ? false : true;
            mMenuAdapter.notifyDataSetChanged();//设置成功后刷新adpter
            rl_choice_or_del.setVisibility(isShowDelButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Select all fills both check maps at once, whatever tab is showing; deletion later uses only
     * the map of the current tab.
     */
    private void choiceAll() {
        isChoiceAll = !isChoiceAll;
        if (isChoiceAll) {
            if (mNotes != null && mNotes.getSize() > 0) {
                String allNoteCode;
                for (int i = 0; i < mNotes.getSize(); i++) {
                    allNoteCode = mNotes.getHighlight(i).code + "";
                    mNoteCheckMap.put(allNoteCode, allNoteCode);
                }
            }
            if (mPageInformations != null && mPageInformations.size() > 0) {
                String allBookmarkCode;
                for (int i = 0; i < mPageInformations.size(); i++) {
                    allBookmarkCode = mPageInformations.get(i).code + "";
                    mBookmarkCheckMap.put(allBookmarkCode, allBookmarkCode);
                }
            }
            Drawable draw_all_choice = getResources().getDrawable(R.drawable.ico_yuan_p);
            draw_all_choice.setBounds(0, 0, draw_all_choice.getMinimumWidth(), draw_all_choice.getMinimumHeight());
            ((TextView) findViewById(R.id.tv_all_choice)).setCompoundDrawables(draw_all_choice, null, null, null);
        } else {//清空
            mNoteCheckMap.clear();
            mBookmarkCheckMap.clear();
            Drawable draw_no_choice = getResources().getDrawable(R.drawable.ico_yuan);
            draw_no_choice.setBounds(0, 0, draw_no_choice.getMinimumWidth(), draw_no_choice.getMinimumHeight());
            ((TextView) findViewById(R.id.tv_all_choice)).setCompoundDrawables(draw_no_choice, null, null, null);
        }
        mMenuAdapter.notifyDataSetChanged();
    }

    private void showDelDialog() {
        // Tab 1 checks the bookmark selection and any other tab checks the notes; an empty
        // selection only shows a hint toast.
        if (mMenuTabBarView.getCurrentPosition() == 1) {
            if (mBookmarkCheckMap.size() <= 0) {
                showToast(getString(R.string.message_bookmark_select_tip));
                return;
            }
        } else if (mNoteCheckMap.size() <= 0) {
            showToast(getString(R.string.message_note_select_tip));
            return;
        }
        final BaseTransparentDialog confirmdialog = new BaseTransparentDialog(mContext, R.style.dialog_bg_full);
        View view = View.inflate(mContext, R.layout.dialog_tip, null);
        String title = getString(mMenuTabBarView.getCurrentPosition() == 1 ? R.string.message_del_bookmark : R.string.message_del_note);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        view.findViewById(R.id.btn_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checked bookmark code is parsed back to int and deleted; edit mode is then
                // left, the list reloaded, and onReaderPageMove rerun so the bookmark icon and
                // trial state follow the deletion.
                if (mMenuTabBarView.getCurrentPosition() == 1) {
                    Iterator iter = mBookmarkCheckMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = entry.getKey().toString();
                        mDatabase.deleteBookmarkByCode(Integer.parseInt(key));
                    }
                    editToShowRadio();
                    mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                    onReaderPageMove(mCurrentPageInformation);
                } else {
                    Iterator iter = mNoteCheckMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = entry.getKey().toString();
                        // Each checked note is deleted from the database, and every loaded
                        // highlight with that code is also removed from the core before the note
                        // list is reloaded.
                        mDatabase.deleteHighlightByCode(mBookCode, Integer.parseInt(key));
                        for (int i = 0; i < mNotes.getSize(); i++) {
                            com.syrevan.epub.Highlight h = mNotes.getHighlight(i);
                            if (h.code == Integer.parseInt(key)) {
                                mEpubCore.deleteHighlight(h);
                            }
                        }
                    }
                    editToShowRadio();
                    mNotes = mDatabase.fetchAllTitleNotes(mBookCode);
                }
                mMenuAdapter.notifyDataSetChanged();
                // Both deletion paths end by refreshing the list and recording the change through
                // saveNSChage.
                mAutoSyncHandler.getBookCache().saveNSChage();
                confirmdialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmdialog.dismiss();
            }
        });
        confirmdialog.setView(view);
        confirmdialog.show();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only when onCreate found book info, hence the null check before
        // unregistering.
        if (mUpdateNoteBroadcastReceiver != null)
            unregisterReceiver(mUpdateNoteBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * One drawer row, inflated with the cell as its own tag; setData overloads fill it for a
     * bookmark or for a note, and each call resets every view, since rows are recycled between
     * tabs.
     */
    class ListViewCell {
        ViewGroup group;

        public ListViewCell() {
            group = (ViewGroup) View.inflate(mContext, R.layout.listviewcell_reader_catalog, null);
            group.setTag(this);
        }

        public View getView() {
            return group;
        }

        public void setData(PageInformation info) {
            TextView tvTitle = ((TextView) group.findViewById(R.id.textView_title));
            tvTitle.setText(StringUtil.getString(info.pageDescription));


            if (info.datetime == null) {
                group.findViewById(R.id.textView_date).setVisibility(View.GONE);
            } else {
                group.findViewById(R.id.textView_date).setVisibility(View.VISIBLE);
                ((TextView) group.findViewById(R.id.textView_date)).setText(info.datetime);
            }

            TextView tvCount = ((TextView) group.findViewById(R.id.textView_count));
            if (mCurrentPageInformation == null || mCurrentPageInformation.numberOfPagesInBook <= 0) {
                tvCount.setVisibility(View.GONE);
            } else {
                tvCount.setVisibility(View.VISIBLE);
                // The page number is the bookmark's book fraction times the current total, cut at
                // the decimal point: 0.25 × 240 = 60.0 shows "60".
                double pageNumber = info.pagePositionInBook * mCurrentPageInformation.numberOfPagesInBook;
                String page = pageNumber + "";
                page = page.substring(0, page.indexOf("."));
                tvCount.setText(page + "");
            }
            // INVISIBLE rather than GONE keeps the title's space for bookmark rows; note rows make
            // it visible.
            group.findViewById(R.id.tv_title).setVisibility(View.INVISIBLE);

            group.findViewById(R.id.view_choice).setVisibility(isShowDelButton ? View.VISIBLE : View.GONE);
            // The check circle shows as selected when the bookmark's code string is in the
            // bookmark map.
            if (mBookmarkCheckMap != null && mBookmarkCheckMap.containsKey(info.code + "")) {
                group.findViewById(R.id.view_choice).setBackgroundResource(R.drawable.ico_yuan_p);
            } else {
                group.findViewById(R.id.view_choice).setBackgroundResource(R.drawable.ico_yuan);
            }
        }

        public void setData(Highlight item) {

            // Text starting with the special tag is shown from after the first '}', so the tag
            // prefix is dropped from the title.
            if (item.text.startsWith(SPECIAL_LINE_TAG_START)) {
                ((TextView) group.findViewById(R.id.textView_title)).setText(StringUtil.getString(item.text.substring(item.text.indexOf("}") + 1)));
            } else {
                ((TextView) group.findViewById(R.id.textView_title)).setText(StringUtil.getString(item.text));
            }

            if (item.datetime == null) {
                group.findViewById(R.id.textView_date).setVisibility(View.GONE);
            } else {
                group.findViewById(R.id.textView_date).setVisibility(View.VISIBLE);
                ((TextView) group.findViewById(R.id.textView_date)).setText(item.datetime);
            }

            // Note rows hide the page count and show the note's title, cleared to empty when there
            // is none so a recycled row keeps no old title.
            group.findViewById(R.id.textView_count).setVisibility(View.GONE);
            TextView tvTitle = (TextView) group.findViewById(R.id.tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            if (item.title != null) {
                tvTitle.setText(item.title);
            } else {
                tvTitle.setText("");
            }

            group.findViewById(R.id.view_choice).setVisibility(isShowDelButton ? View.VISIBLE : View.GONE);
            // Note rows take their selected state from the note map, keyed by the same code
            // strings as the click handler uses.
            if (mNoteCheckMap != null && mNoteCheckMap.containsKey(item.code + "")) {
                group.findViewById(R.id.view_choice).setBackgroundResource(R.drawable.ico_yuan_p);
            } else {
                group.findViewById(R.id.view_choice).setBackgroundResource(R.drawable.ico_yuan);
            }
        }
    }

}
