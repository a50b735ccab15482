package com.melbeVik.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.bravedor.cclebook.R;

/**
 * Nested catalog entry (depth 1 or 2); the arrow shows only when the entry has children.
 */
public class HeaderHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

	public HeaderHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItemHolder.IconTreeItem value) {
		View view = View.inflate(context, R.layout.item_header_node, null);
		((TextView) view.findViewById(R.id.icon)).setText(value.icon);
		((TextView) view.findViewById(R.id.node_value)).setText(value.navPoint.text);
		view.findViewById(R.id.arrow_icon).setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
		return view;
	}
}
