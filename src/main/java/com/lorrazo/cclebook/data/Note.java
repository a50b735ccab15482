/*
 * Pairs a Highlight with a boolean check flag set at construction.
 */
package com.lorrazo.cclebook.data;

import com.syrevan.epub.Highlight;

//笔记
public  class Note {
	public boolean isCheck = false;
	public Highlight item;
	public Note(Highlight highlight, boolean isCheck) {
		item = highlight;
		this.isCheck = isCheck;
	}
	
}
