// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the page count of one chapter at one view size.
package com.syrevan.epub;

public class PagingInformation {
	public int chapterIndex, width, height, numberOfPagesInChapter;
}
