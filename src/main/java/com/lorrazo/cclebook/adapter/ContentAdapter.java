package com.lorrazo.cclebook.adapter;

import android.widget.BaseAdapter;

/**
 * BaseAdapter whose items are their positions; subclasses give getCount and getView.
 */
public abstract class ContentAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
