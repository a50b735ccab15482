// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: full-text search, one chapter per searchMore().
package com.syrevan.epub;

public interface SearchListener {
	void onKeySearched(SearchResult searchResult);

	void onSearchFinishedForChapter(SearchResult searchResult);

	void onSearchFinished(SearchResult searchResult);
}
