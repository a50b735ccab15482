// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: page-turn animation choice (the stand-in turns pages without animation).
package com.syrevan.epub;

public enum PageTransition {
	None, Slide, Curl
}
