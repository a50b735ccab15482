// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the app's bookmarks (a tap in getBookmarkRect toggles).
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface BookmarkListener {
	void onBookmarkHit(PageInformation pageInformation, boolean isBookmarked);

	Rect getBookmarkRect(boolean isBookmarked);

	Bitmap getBookmarkBitmap(boolean isBookmarked);

	boolean isBookmarked(PageInformation pageInformation);
}
