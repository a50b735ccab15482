// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: taps on the page.
package com.syrevan.epub;

public interface ClickListener {
	void onClick(int x, int y);

	void onImageClicked(int x, int y, String src);

	void onLinkClicked(int x, int y, String href);

	/** true: the control does nothing with this link. */
	boolean ignoreLink(int x, int y, String href);

	void onLinkForLinearNoClicked(int x, int y, String href);

	void onIFrameClicked(int x, int y, String src);

	void onVideoClicked(int x, int y, String src);

	void onAudioClicked(int x, int y, String src);
}
