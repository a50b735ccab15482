package com.melbeVik.holder;

import com.syrevan.epub.NavPoint;

/**
 * Catalog tree data: the icon glyph string and the nav point a node stands for.
 */
public class IconTreeItemHolder {

	public static class IconTreeItem {
		public int icon;
		public NavPoint navPoint;

		public IconTreeItem(int icon, NavPoint navPoint) {
			this.icon = icon;
			this.navPoint = navPoint;
		}
	}
}
