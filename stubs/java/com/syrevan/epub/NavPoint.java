// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: one table-of-contents entry from the NCX or the EPUB 3 nav document.
package com.syrevan.epub;

public class NavPoint {
	/** Position in NavPoints (depth-first order) and nesting level, 0 at the top. */
	public int index, depth;
	public String text;
	/** Target: spine index and the fragment after '#' ("" when none). */
	int chapterIndex;
	String anchor = "";
}
