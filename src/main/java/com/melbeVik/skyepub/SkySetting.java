package com.melbeVik.skyepub;

/**
 * Reader settings kept in the single Setting row of SkyDatabase.
 */
public class SkySetting {
	/** Index into R.array.size_bar; -1 means not chosen yet. */
	public int fontSize = -1;
	public int theme;
	public String fontName;
}
