// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: one search hit (or a chapter/book summary with numberOfSearchedInChapter).
package com.syrevan.epub;

public class SearchResult {
	public String text;
	public int chapterIndex, startOffset, endOffset, uniqueIndex, numberOfSearchedInChapter;

	public SearchResult() {
	}
}
