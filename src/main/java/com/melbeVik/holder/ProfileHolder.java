/*
 * Builds the row view of a top-level catalog tree node from item_profile_node; HeaderHolder reuses
 * nodeView with its own layout.
 */
package com.melbeVik.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.bravedor.cclebook.R;

/**
 * Top-level catalog entry (depth 0).
 */
public class ProfileHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

	public ProfileHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItemHolder.IconTreeItem value) {
		return nodeView(R.layout.item_profile_node, value);
	}

	/** The entry's row from the layout, with its icon glyph and title. */
	View nodeView(int layout, IconTreeItemHolder.IconTreeItem value) {
		// value.icon goes through TextView.setText(int), so it is read as a string resource id;
		// the title comes from the node's nav point.
		View view = View.inflate(context, layout, null);
		((TextView) view.findViewById(R.id.icon)).setText(value.icon);
		((TextView) view.findViewById(R.id.node_value)).setText(value.navPoint.text);
		return view;
	}
}
