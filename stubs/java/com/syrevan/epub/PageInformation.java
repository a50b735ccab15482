// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: where the shown page is; offsets index the chapter text.
package com.syrevan.epub;

public class PageInformation {
	public int bookCode, code, chapterIndex, pageIndex, pageIndexInBook, numberOfPagesInBook, numberOfPagesInChapter,
			startIndex, endIndex, startOffset, endOffset;
	/** (chapterIndex + pagePositionInChapter) / number of chapters; pageIndex / pages in the chapter. */
	public double pagePositionInBook, pagePositionInChapter;
	public String chapterTitle, pageDescription, datetime;
}
