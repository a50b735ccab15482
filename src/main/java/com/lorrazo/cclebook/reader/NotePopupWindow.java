/*
 * Popup shown over a selected passage, with a text bar of actions and a colour bar for the
 * highlight. showPopup inflates and measures the layout on first use and reuses it afterwards. On
 * each call it rebuilds the action list, adding a dictionary entry when a link is given, then
 * sizes the window and places it through setLocation. Taps go to the superclass's action listener
 * as Action_* codes and close the popup; choosing a colour also sets mContentHandler's current
 * colour.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.TabBarView;
import com.bravedor.cclebook.R;

import java.util.ArrayList;

public class NotePopupWindow extends PointPopupWindow {

    private View mBtnColor;
    private TabBarView mColorBar;
    private TabBarView mTextBar;
    private String mColorStr;
    private ArrayList<String> mToolBarNameList = new ArrayList<String>();

    /**
     * Field initializers run after the superclass constructor, so mContext is read as that
     * constructor left it.
     */
    private String[] mToolBarNames = mContext.getResources().getStringArray(R.array.tool_bar);
    private String[] mColorStrs;
    /**
     * Index of the popup's colour in mContentHandler's list; when it is negative, colour taps
     * leave it unchanged and never send force.
     */
    private int mCurrentColorPosition = 0;
    private int mNormalWidth;

    public NotePopupWindow(Context context) {
        super(context);
        for (String name : mToolBarNames) {
            mToolBarNameList.add(name);
        }
        mColorStrs = mContentHandler.getColors();
    }

    public void showPopup(View parent, final Rect rect, String color, final String word, final String wordLink) {
        mCurrentColorPosition = mContentHandler.getColorPosition(color);
        // The view tree is built only once; later calls reuse it and refresh only the listeners,
        // colours and action list.
        if (mPopLayout == null) {
            mPopLayout = (LinearLayout) View.inflate(mContext, R.layout.popup_note, null);
            mMainLayout = (LinearLayout) mPopLayout.findViewById(R.id.layout_main);
            mViewArrowUp = mPopLayout.findViewById(R.id.arrow_up);
            mViewArrowDown = mPopLayout.findViewById(R.id.arrow_down);
            mColorBar = (TabBarView) mPopLayout.findViewById(R.id.layout_tool_color);
            mTextBar = (TabBarView) mPopLayout.findViewById(R.id.layout_tool_text);
            mBtnColor = mPopLayout.findViewById(R.id.btn_color);
            mBtnColor.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The colour button swaps the two bars; opening the colour bar also hides the
                    // button, which showPopup shows again.
                    if (mColorBar.isShown()) {
                        mColorBar.setVisibility(View.GONE);
                        mTextBar.setVisibility(View.VISIBLE);
                    } else {
                        mColorBar.setVisibility(View.VISIBLE);
                        mTextBar.setVisibility(View.GONE);
                        mBtnColor.setVisibility(View.GONE);
                    }
                }
            });
            setColorBar();
            setTextBar();
            // Sizes are read from the inflated layout params rather than measured; mHeight counts
            // the body plus one arrow.
            mNormalWidth = ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).width;
            mHeight = ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).height
                    + ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
            mArrowWidth = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).width;
            mArrowHeight = ((ViewGroup.MarginLayoutParams) mViewArrowUp.getLayoutParams()).height;
        }

        // Set on every call because the handler captures this call's rect and wordLink.
        mTextBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                if (mOnActionListener != null) {
                    switch (position) {
                    case 0:
                        mOnActionListener.onAction(Action_Line, null);
                        break;
                    // Position 4 opens a WordPopupWindow for wordLink at the same rect instead of
                    // notifying the listener.
                    case 4:
                        dismiss();
                        WordPopupWindow wordWin = new WordPopupWindow(mContext);
                        wordWin.showPopup(v, rect, wordLink);
                        break;
                    case 3:
                        mOnActionListener.onAction(Action_Share, null);
                        break;
                    case 1:
                        mOnActionListener.onAction(Action_Remark, null);
                        break;
                    case 2:
                        mOnActionListener.onAction(Action_Copy, null);
                        break;
                    }

                }
                // Every tap closes the popup, even when no listener is set.
                dismiss();
            }
        });

        mColorBar.selectItem(mCurrentColorPosition);
        // Without a colour argument, the previous mColorStr is kept; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (color != null) {
            mColorStr = "#" + color;
        }
        if (mColorStr != null) {
            mBtnColor.findViewById(R.id.view_color).setBackgroundColor(Color.parseColor(mColorStr));
        }

        // A list longer than the names means the dictionary entry was appended last time. For
        // example, four names plus a link give five entries, and a later call finds 5 > 4 and
        // rebuilds the plain four.
        if (mToolBarNameList.size() > mToolBarNames.length) {
            mToolBarNameList.clear();
            for (String name : mToolBarNames) {
                mToolBarNameList.add(name);
            }
        }

        ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).width = mNormalWidth;

        // The width was reset to mNormalWidth just above, so the extra 50 dip is added once, not
        // on every call.
        if (wordLink != null) {
            mToolBarNameList.add(mContext.getString(R.string.dictionary));
            ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).width += Utils.dipToPixels(mContext, 50);
        }
        // mWidth is set before setLocation runs, and update() redraws the bar for the changed
        // list.
        mWidth = ((ViewGroup.MarginLayoutParams) mMainLayout.getLayoutParams()).width;
        mTextBar.update();

        setLocation(parent, rect);
        // Both bars and the colour button are shown again, undoing any toggle from the last
        // display.
        mColorBar.setVisibility(View.VISIBLE);
        mTextBar.setVisibility(View.VISIBLE);
        mBtnColor.setVisibility(View.VISIBLE);
    }

    private void setColorBar() {
        mColorBar.setAdapter(new TabBarView.TabBarAdapter() {

            @Override
            public void onFocus(View item, boolean focus) {
            }

            @Override
            public View getSeletedView(int position, View contentview) {
                // Recycled item views are only recoloured; the selected item also shows
                // view_delete.
                if (contentview == null) {
                    contentview = View.inflate(mContext, R.layout.tool_item, null);
                }
                contentview.findViewById(R.id.view_color).setBackgroundColor(Color
                        .parseColor(mColorStrs[position]));
                contentview.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
                return contentview;
            }

            @Override
            public View getNoSeletedView(int position, View contentview) {
                if (contentview == null) {
                    contentview = View.inflate(mContext, R.layout.tool_item, null);
                }
                contentview.findViewById(R.id.view_color).setBackgroundColor(Color
                        .parseColor(mColorStrs[position]));
                contentview.findViewById(R.id.view_delete).setVisibility(View.GONE);
                return contentview;
            }

            @Override
            public int getCount() {
                return mColorStrs.length;
            }
        });
        mColorBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The tapped position is adopted only when the popup opened with a known colour.
                if (mCurrentColorPosition >= 0) {
                    mCurrentColorPosition = position;
                }

                // force is true only when the popup's colour was known and the tapped colour is
                // already mContentHandler's current one.
                boolean force = (mContentHandler.getCurrentColorPosition() == position && mCurrentColorPosition >= 0);
                mContentHandler.setCurrentColorPosition(position);
                mColorStr = mContentHandler.getColorString(position);
                mBtnColor.findViewById(R.id.view_color).setBackgroundColor(
                        Color.parseColor(mContentHandler.getColorString(position)));
                if (mOnActionListener != null) {
                    // substring(1) drops the first character of mColorStr before it is sent along
                    // with force.
                    Object[] o = {
                            mColorStr.substring(1), force
                    };
                    mOnActionListener.onAction(Action_Color, o);
                }
                dismiss();
            }
        });

    }

    private void setTextBar() {
        mTextBar.setAdapter(new TabBarView.TabBarAdapter() {

            @Override
            public void onFocus(View item, boolean focus) {

            }

            @Override
            public View getSeletedView(int position, View contentview) {
                // Selected and unselected items look the same: white, centred 14 dip text taken
                // from mToolBarNameList.
                if (contentview == null) {
                    contentview = new TextView(mContext);
                }
                TextView v = (TextView) contentview;
                v.setTextColor(Color.WHITE);
                v.setGravity(Gravity.CENTER);
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                v.setText(mToolBarNameList.get(position));
                return contentview;
            }

            @Override
            public View getNoSeletedView(int position, View contentview) {
                if (contentview == null) {
                    contentview = new TextView(mContext);
                }
                TextView v = (TextView) contentview;
                v.setTextColor(Color.WHITE);
                v.setGravity(Gravity.CENTER);
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                v.setText(mToolBarNameList.get(position));
                return contentview;
            }

            @Override
            public int getCount() {
                // Counting the live list lets the appended dictionary entry appear after update().
                return mToolBarNameList.size();
            }
        });

    }

}
