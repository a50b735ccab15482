// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: text selection by long press.
package com.syrevan.epub;

import android.graphics.Rect;

public interface SelectionListener {
	void selectionStarted(Highlight highlight, Rect startRect, Rect endRect);

	void selectionChanged(Highlight highlight, Rect startRect, Rect endRect);

	void selectionEnded(Highlight highlight, Rect startRect, Rect endRect);

	void selectionCancelled();
}
