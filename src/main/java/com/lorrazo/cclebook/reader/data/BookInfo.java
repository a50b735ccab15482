/*
 * Holds two integer display indexes that start at 2 and 0.
 */
package com.lorrazo.cclebook.reader.data;

public class BookInfo {

	public int textSizePosition = 2;
	public int colorPosition = 0;
	
}
