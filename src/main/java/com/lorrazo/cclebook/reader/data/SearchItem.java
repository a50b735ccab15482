/*
 * Adds a title, null by default, to BaseItem's fields.
 */
package com.lorrazo.cclebook.reader.data;

public class SearchItem extends BaseItem {
	public String title = null;
}
