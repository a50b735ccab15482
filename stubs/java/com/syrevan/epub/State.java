// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the control's state as StateListener reports it.
package com.syrevan.epub;

public enum State {
	NORMAL, LOADING, ROTATING, BUSY
}
