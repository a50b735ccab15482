// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the app's side of highlights: storage, hits and custom drawing.
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface HighlightListener {
	void onHighlightDeleted(Highlight highlight);

	void onHighlightInserted(Highlight highlight);

	void onHighlightUpdated(Highlight highlight);

	/** A tap on a highlight: the tap point and the rectangles of its first and last line. */
	void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect);

	Highlights getHighlightsForChapter(int chapterIndex);

	Bitmap getNoteIconBitmapForColor(int color, int style);

	void onNoteIconHit(Highlight highlight);

	Rect getNoteIconRect(int color, int style);

	void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect);

	void onDrawCaret(Canvas canvas, Caret caret);
}
