// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: a list of highlights.
package com.syrevan.epub;

import java.util.ArrayList;

public class Highlights {
	private final ArrayList<Highlight> list = new ArrayList<Highlight>();

	public int getSize() {
		return list.size();
	}

	public Highlight getHighlight(int index) {
		return list.get(index);
	}

	public void addHighlight(Highlight highlight) {
		list.add(highlight);
	}

	public void removeHighlight(int index) {
		list.remove(index);
	}
}
