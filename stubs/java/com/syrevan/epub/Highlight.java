// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: a marked text range; offsets index the chapter text (the HTML after </head> with tags removed).
package com.syrevan.epub;

public class Highlight {
	public int bookCode, code, chapterIndex, startIndex, startOffset, endIndex, endOffset, color, style;
	public String text, note, datetime;
	public boolean isNote, forSearch;
	public double pagePositionInBook, pagePositionInChapter;

	public Highlight() {
	}
}
