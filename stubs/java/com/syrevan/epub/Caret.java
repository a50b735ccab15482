// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: a selection caret handed to HighlightListener.onDrawCaret (y is the caret's vertical centre).
package com.syrevan.epub;

public class Caret {
	public int x, y, width, height;
	public boolean isFirst;
}
