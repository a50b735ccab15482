package com.melbeVik.holder;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;
import com.bravedor.cclebook.R;

/**
 * Nested catalog entry (depth 1 or 2); the arrow shows only when the entry has children.
 */
public class HeaderHolder extends ProfileHolder {

	public HeaderHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItemHolder.IconTreeItem value) {
		View view = nodeView(R.layout.item_header_node, value);
		view.findViewById(R.id.arrow_icon).setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
		return view;
	}
}
