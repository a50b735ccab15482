// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the table of contents, flattened depth-first.
package com.syrevan.epub;

import java.util.ArrayList;

public class NavPoints {
	private final ArrayList<NavPoint> list = new ArrayList<NavPoint>();

	public int getSize() {
		return list.size();
	}

	public NavPoint getNavPoint(int index) {
		return list.get(index);
	}

	void add(NavPoint navPoint) {
		list.add(navPoint);
	}
}
