/*
 * Stand-in for the local widget library (com.widget), which is not served: its horizontal list
 * is the same widget as the project's own com.lorrazo.cclebook.view.HorizontalListView
 * (an AdapterView<ListAdapter> with scrollTo(int)).
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalListView extends com.lorrazo.cclebook.view.HorizontalListView {

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
