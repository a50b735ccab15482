// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: state changes (LOADING while opening or relaying out, NORMAL when a page is shown).
package com.syrevan.epub;

public interface StateListener {
	void onStateChanged(State state);
}
