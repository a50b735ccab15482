// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: script and CSS added to each chapter as it loads.
package com.syrevan.epub;

public interface ScriptListener {
	String getScriptForChapter(int chapterIndex);

	String getStyleForChapter(int chapterIndex);
}
