// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: page counting of the whole book (global pagination).
package com.syrevan.epub;

public interface PagingListener {
	void onPagingStarted(int bookCode);

	void onPaged(PagingInformation pagingInformation);

	void onPagingFinished(int bookCode);

	int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation);
}
