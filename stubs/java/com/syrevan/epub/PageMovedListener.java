// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: page moves.
package com.syrevan.epub;

public interface PageMovedListener {
	void onPageMoved(PageInformation pageInformation);

	void onFailedToMove(boolean isFirstPage);

	void onChapterLoaded(int chapterIndex);
}
