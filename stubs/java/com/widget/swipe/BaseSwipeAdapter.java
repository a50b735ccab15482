/*
 * Stand-in for the local widget library's swipe package (com.widget.swipe), which is not served:
 * an adapter whose rows hold a ZSwipeItem. getView builds a row with generateView (or reuses
 * one), shows its ZSwipeItem open only at the open position and lets fillValues bind it; at most
 * one row is open at a time.
 */
package com.widget.swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    Set<ZSwipeItem> mItems = new HashSet<ZSwipeItem>();
    int mOpenPosition = -1;

    /** Id of the ZSwipeItem inside the row view. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? generateView(position, parent) : convertView;
        ZSwipeItem item = (ZSwipeItem) view.findViewById(getSwipeLayoutResourceId(position));
        if (item != null) {
            item.bind(this, position);
            mItems.add(item);
        }
        fillValues(position, view);
        return view;
    }

    /** Shuts every open row. */
    public void closeAllExcept() {
        closeOthers(null);
        mOpenPosition = -1;
    }

    void closeOthers(ZSwipeItem keep) {
        for (ZSwipeItem item : mItems) {
            if (item != keep && item.isOpen()) {
                item.close(true);
            }
        }
    }
}
