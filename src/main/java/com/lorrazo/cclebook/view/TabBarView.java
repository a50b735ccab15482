/*
 * A horizontal tab bar whose tabs come from a TabBarAdapter. setAdapter builds one equal-width
 * child per adapter item and sets each child's id to its position, and clicks and focus changes
 * map back through that id to selectItem, which asks the adapter to restyle the new and old tab
 * and reports the change to OnItemSelectedListener. mCurrentPosition holds the selected index,
 * with none_position meaning nothing is selected. For D-pad use, listenTVEvent must be fed the
 * last key code, because the focus listener treats an up move into the bar differently from other
 * moves. setAdapter has to be called before any selection method, since they all call the adapter.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * description TabBarView 其实就是导航条
 */
public class TabBarView extends LinearLayout {
    /**
     * Sentinel for "no tab selected"; a real tab index must stay below it to be told apart.
     */
    private final int none_position = 1000; // 按钮未选择的position
    private int mCurrentPosition = none_position; // 默认不选中
    private List<View> mViews = new ArrayList<View>(); // 保存所有的子导航
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnItemClickListener mOnItemClickListener;
    private boolean mIsFirstCreate = true; // 默认第一次创建
    private TabBarAdapter mAdapter;
    /**
     * When true, a tab that gains focus by any move other than D-pad up also becomes selected.
     */
    private boolean mGetFocusSelectable = true; // 获得焦点后是否选中
    /**
     * Last key code passed to listenTVEvent; the focus listener reads it to tell an up move from
     * others.
     */
    private int mKeyCode = 0;
    /**
     * When false, the focus listener ignores every focus change, so tabs get neither focus styling
     * nor selection from focus.
     */
    private boolean mIsGetFouse = true;


    public void setIsGetFouse(boolean isGetFouse) {
        this.mIsGetFouse = isGetFouse;
    }

    @SuppressWarnings("unused")
    public TabBarView(Context context) {
        super(context);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * description 选择事件
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * description 点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * description 设置选择项事件
     *
     * @param onItemSelectedListener 选择项事件监听器
     */
    public void setOnItemSelectedListener(
            OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * description 设置点击项事件
     *
     * @param onItemClickListener 点击事件监听器
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setAdapter(TabBarAdapter adapter) {
        mAdapter = adapter;
        createUI();
    }

    /**
     * Clearing the current position first lets a click on the already selected tab pass the change
     * check in selectItem, so it is restyled and the listener fires again.
     */
    public void clickItem(int position) {
        if (mCurrentPosition == position) {
            mCurrentPosition = none_position;
        }
        selectItem(position, true, 0);
    }


    /**
     * Same as clickItem(int), but the caller can pass false to suppress the selection callback.
     */
    public void clickItem(int position, boolean isResponse) {
        if (mCurrentPosition == position) {
            mCurrentPosition = none_position;
        }
        selectItem(position, isResponse, 1);

    }

    /**
     * description 选择指定按钮
     *
     * @param position   按钮的position
     * @param isResponse 是否相应
     */
    public void selectItem(int position, boolean isResponse, int source) {
        // A negative position clears the selection: the old tab is restyled as unselected and no
        // listener is called.
        if (position < 0) {
            if (mCurrentPosition != none_position) {
                mAdapter.getNoSeletedView(mCurrentPosition,
                        getChildAt(mCurrentPosition));
                mCurrentPosition = none_position;
            }
        } else if (mCurrentPosition != position) {
            View v = getChildAt(position);
            // The id is set back to the position so later clicks and focus changes map to this
            // index.
            v.setId(position);
            // The returned view is not used, so the adapter's styling has to be applied to the
            // view passed in.
            mAdapter.getSeletedView(position, v);
            if (mCurrentPosition != none_position) {
                mAdapter.getNoSeletedView(mCurrentPosition,
                        getChildAt(mCurrentPosition));
            }
            mCurrentPosition = position;
            // The callback fires only when the caller asked for a response; the restyling happens
            // either way.
            if (mOnItemSelectedListener != null && isResponse) {
                mOnItemSelectedListener.onItemSelected(position);
            }
        }
    }


    /**
     * description   选择指定按钮
     *
     * @param position 按钮的position
     */
    public void selectItem(int position) {
        selectItem(position, true, 12);
    }

    /**
     * description   获取当前选中的导航位置
     *
     * @return 没有选中时为1000
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Clears the selection without notifying the listener.
     */
    public void cancleSelected() {
        mAdapter.getNoSeletedView(mCurrentPosition, getChildAt(mCurrentPosition));
        mCurrentPosition = none_position;
    }

    /**
     * description    设置获得焦点后是否选中
     */
    public void setGetFocusSelectable(boolean able) {
        this.mGetFocusSelectable = able;
    }

    /**
     * Rebuilds every tab from the adapter, for example after its count changes; resetting
     * mIsFirstCreate lets createUI run again.
     */
    public void update() {
        removeAllViews();
        mIsFirstCreate = true;
        createUI();
    }

    private void createUI() {
        // Guards against adding a second set of tabs on repeated calls.
        if (mIsFirstCreate) {
            setOrientation(HORIZONTAL);
            for (int position = 0; position < mAdapter.getCount(); position++) {
                View v = mAdapter.getNoSeletedView(position, null);
                // With MATCH_PARENT width and a weight of 1 each in a horizontal layout, the width
                // is split equally among the tabs.
                addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
                // The id is the tab's position; ItemClickListener and the focus listener read it
                // back.
                v.setId(position);

                v.setOnClickListener(new ItemClickListener());
                v.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        System.out.println("setOnFocusChangeListener===" + hasFocus + " " + v.getId());

                        if (mIsGetFouse) {
                            if (hasFocus) {
                                // Moving up into the bar does not change the selection. Focus is
                                // sent back to the selected tab, and the tab that was entered is
                                // styled as unfocused; with no tab selected, the entered one keeps it.
                                if (mKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                    if (v.getId() != getCurrentPosition() && getCurrentPosition() != none_position) {
                                        getChildAt(getCurrentPosition()).requestFocus();
                                        mAdapter.onFocus(v, false);
                                    } else {
                                        mAdapter.onFocus(v, true);
                                    }

                                } else {
                                    // For moves other than up, focus selects the tab when
                                    // mGetFocusSelectable is set, and the tab gets focus styling
                                    // in any case.
                                    if (mGetFocusSelectable) {
                                        selectItem(v.getId(), true, 13);
                                    }
                                    mAdapter.onFocus(v, true);
                                }

                            } else {

                                // Losing focus only removes focus styling; the selection stays.
                                mAdapter.onFocus(v, hasFocus);
                            }
                        }

                    }


                });
            }
            mIsFirstCreate = false;
        }
    }

    /**
     * The loop breaks after its first pass, so this reports whether child 0 holds focus, and false
     * when the bar has no children.
     */
    public boolean isFirstTabFocused() {
        boolean flag = false;
        for (int i = 0; i < getChildCount(); i++) {
            flag = getChildAt(i).hasFocus();
            break;
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true claims every touch that reaches the bar itself, so it is not passed on to
        // the parent; taps on tabs go to their click listeners first.
        return true;
    }

    /**
     * Call from the host's key handling before focus moves, so the focus listener sees which D-pad
     * key caused the change.
     */
    public void listenTVEvent(int keyCode, KeyEvent event) {
        mKeyCode = keyCode;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;


        }
    }


    /**
     * description   子导航点击事件监听器
     */
    class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The id set in createUI is the tab's position.
            int position = v.getId();
            selectItem(position, true, 14);
            // The click callback runs after selection, even when the tab was already selected and
            // selectItem changed nothing.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, position);
            }
        }
    }

    /**
     * description  自定义TabBarView的adapter
     */
    public interface TabBarAdapter {
        /**
         * description 获取项目的数量
         *
         * @return int 项目的数量
         */
        int getCount();

        /**
         * description 项目选中状态的视图
         *
         * @param position    项目的position
         * @param convertView 可被重用的选中状态的视图
         * @return View 项目选中状态的视图
         */
        View getSeletedView(int position, View convertView);

        /**
         * description 项目未选中状态的视图
         *
         * @param position    项目的position
         * @param convertView 可被重用的未选中状态的视图
         * @return View 项目未选中状态的视图
         */
        View getNoSeletedView(int position, View convertView);


        /**
         * Called when a tab gains or loses focus, with hasFocus saying which styling to apply.
         */
        void onFocus(View view, boolean hasFocus);

    }

}
