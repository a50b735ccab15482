/*
 * Book reading screen built on ReaderActivity: it inflates a drawer layout, wires a bottom icon
 * bar and a tabbed left-side menu, and keeps bookmark and note data in sync with the database.
 * onCreate stops early when no book info was loaded; otherwise it builds the views and registers a
 * broadcast receiver. The receiver and the bottom bar both refetch notes or bookmarks through the
 * inherited mDatabase and then refresh mMenuAdapter. The bottom bar's bookmark cell reads
 * mIsBookmark to pick its icon, and toggling a bookmark updates that flag, the database and both
 * adapters together.
 */
package com.melbeVik.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbeVik.ReaderActivity;
import com.syrevan.epub.Highlights;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.reader.StylePopupWindow;
import com.lorrazo.cclebook.view.TabBarView;
import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BookViewActivity extends ReaderActivity {


    AndroidTreeView tView;
    GridView mBottomTabBarView;

    /**
     * Adapter for the left-menu list. Every use checks it for null, so code that refreshes it must
     * tolerate it not being set yet.
     */
    BaseAdapter mMenuAdapter;
    BaseAdapter mBottomBarAdapter;

    // 自定义笔记
    Highlights mNotes;
    ListView mListView;
    ViewGroup containerView;
    TabBarView mMenuTabBarView;

    /**
     * Refetches notes and bookmarks when another component broadcasts "action.update.note".
     */
    BroadcastReceiver mUpdateNoteBroadcastReceiver;
    RelativeLayout rl_choice_or_del;

    // 标记当前页是否已经被添加了书签
    boolean mIsBookmark;

    StylePopupWindow mToolWin;

    private boolean isShowDelButton = false;
    private boolean isChoiceAll = false;
    private boolean isEdit = false;
    /**
     * Selection maps for notes and bookmarks in the menu. Both are emptied each time the contents
     * drawer is opened, so earlier selections never carry over.
     */
    private HashMap<String, String> mNoteCheckMap = new HashMap<>();
    private HashMap<String, String> mBookmarkCheckMap = new HashMap<>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view or receiver setup, so the receiver is never registered for a
        // book that failed to open.
        if (mBookInfo == null) { // 阅读错误本
            return;
        }
        initView();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.update.note");
        mUpdateNoteBroadcastReceiver = new BroadcastReceiver() {
            // Refetches both lists, refreshes the menu if it exists, and relays out the page so
            // note changes show in the text.
            @Override
            public void onReceive(Context context, Intent intent) {
                // 重新提取笔记，并刷新界面
                mNotes = mDatabase.fetchAllTitleNotes(mBookCode);
                mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                if (mMenuAdapter != null) {
                    mMenuAdapter.notifyDataSetChanged();
                }
                mEpubCore.reloadLayout();
            }
        };
        registerReceiver(mUpdateNoteBroadcastReceiver, intentFilter);
    }

    @Override
    protected void initView() {
        // mSlideView, mMainLayout and the content view must be set before initBottomTabBarView and
        // super.initView run, since both look up views inside them.
        mSlideView = (DrawerLayout) View.inflate(this, R.layout.activity_reader2, null);
        // 关闭手势滑动
        mSlideView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMainLayout = mSlideView.findViewById(R.id.layout_main);
        rl_choice_or_del = (RelativeLayout) mSlideView.findViewById(R.id.rl_choice_or_del);
        rl_choice_or_del.setVisibility(View.GONE);
        setContentView(mSlideView);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_menu_edit).setOnClickListener(this);

        findViewById(R.id.tv_all_choice).setOnClickListener(this);
        findViewById(R.id.tv_del).setOnClickListener(this);

        initBottomTabBarView();
        super.initView();
        // The left menu is built last, after the superclass setup has run.
        initLeftMenuView();

    }

    /**
     * 初始化左侧目录
     */
    protected void initLeftMenuView() {
        mListView = (ListView) mSlideView.findViewById(R.id.listView);

        View menuView = mSlideView.findViewById(R.id.layout_menu);
        ((TextView) menuView.findViewById(R.id.textView_title)).setText(getIntent().getStringExtra("bookName"));
        final String[] tabNames = getResources().getStringArray(R.array.reader_bar);
        mMenuTabBarView = ((TabBarView) menuView.findViewById(R.id.tabBarView));
        // The tab count comes from the reader_bar string array, so adding a name there adds a tab.
        mMenuTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public void onFocus(View view, boolean focus) {
            }

            @Override
            public View getSeletedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(BookViewActivity.this.mContext, R.layout.item_tab_reader, null);
                }
                TextView textView = ((TextView) convertView);
                textView.setText(tabNames[position]);
                // The selected tab gets a solid beige background with white text. The unselected
                // tab reverses this, using the same beige as its text colour on a drawable
                // background.
                convertView.setBackgroundColor(Color.argb(255, 198, 194, 185));
                textView.setTextColor(Color.WHITE);
                return convertView;
            }

            @Override
            public View getNoSeletedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(BookViewActivity.this.mContext, R.layout.item_tab_reader, null);
                }
                TextView textView = ((TextView) convertView);
                textView.setText(tabNames[position]);
                convertView.setBackgroundResource(R.drawable.bg_tab_reader);
                textView.setTextColor(Color.argb(255, 198, 194, 185));
                return convertView;
            }
        });

        containerView = (ViewGroup) menuView.findViewById(R.id.rl_container);
    }



    private void initBottomTabBarView() {
        TypedArray tempTypedArray = getResources().obtainTypedArray(R.array.book_bar_n);
        mBottomTabBarView = (GridView) mMainLayout.findViewById(R.id.bottomTabBarView);

        // When buying is not offered, the last icon in book_bar_n is dropped. For example, a
        // five-entry array gives four columns and cells 0 to 3, so the purchase icon must stay
        // last in that array.
        if (mNeedBuy) {
            mBottomTabBarView.setNumColumns(tempTypedArray.length());
        } else {
            mBottomTabBarView.setNumColumns(tempTypedArray.length() - 1);// 不提供购买功能

        }
        final TypedArray bottomTabResP = tempTypedArray;
        mBottomBarAdapter = new ContentAdapter() {

            @Override
            public int getCount() {
                if (mNeedBuy) {
                    return bottomTabResP.length();
                } else {
                    return bottomTabResP.length() - 1;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = View.inflate(BookViewActivity.this.mContext, R.layout.tabcell_reader_bottom_bar, null);
                }
                ImageView imageView = ((ImageView) convertView.findViewById(R.id.viewIcon));
                // Cell 1 is the bookmark button. Its pressed icon replaces the array drawable
                // while the current page is bookmarked, so it changes whenever mBottomBarAdapter
                // is notified after a toggle.
                if (position == 1) {
                    if (mIsBookmark) {
                        imageView.setImageResource(R.drawable.tab_btn_2_press);
                    } else {
                        imageView.setImageDrawable(bottomTabResP.getDrawable(position));
                    }
                } else {
                    imageView.setImageDrawable(bottomTabResP.getDrawable(position));
                }

                return convertView;
            }
        };

        mBottomTabBarView.setAdapter(mBottomBarAdapter);// 底部菜单栏的单个item的点击事件在此写
        mBottomTabBarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                switch (i) {
                    case 0:// 目录
                        mSlideView.openDrawer(Gravity.START);
                        // Bookmarks are fetched only if not loaded yet, but notes are refetched
                        // every time the drawer opens.
                        if (mPageInformations == null) {
                            mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                        }
                        mNoteCheckMap.clear();
                        mBookmarkCheckMap.clear();
                        mNotes = mDatabase.fetchAllTitleNotes(mBookCode);
                        if (mMenuAdapter != null) {
                            mMenuAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 1:// 书签
                        // Bookmark toggling is ignored while a sync is running, so the flag, the
                        // database and the sync cache change together or not at all.
                        if (mAutoSyncHandler.isSyncing()) {
                            return;
                        }
                        mIsBookmark = !mIsBookmark;
                        // The bookmark is stamped with today's date as yyyy-MM-dd before the
                        // toggle stores or removes it.
                        mCurrentPageInformation.datetime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        mDatabase.toggleBookmark(mCurrentPageInformation);
                        mPageInformations = mDatabase.fetchBookmarks(mBookCode);
                        // Records the change in the book cache after the bookmark list is
                        // refetched.
                        mAutoSyncHandler.getBookCache().saveNSChage();
                        if (mMenuAdapter != null) {
                            mMenuAdapter.notifyDataSetChanged();
                        }
                        // Redraws the bottom bar so cell 1 shows the icon for the new mIsBookmark
                        // value.
                        mBottomBarAdapter.notifyDataSetChanged();
                        break;

                    case 3:// 笔记
                        if (mToolWin != null && mToolWin.isShowing()) {
                            return;
                        }
                        break;
                }

            }
        });
    }

}
