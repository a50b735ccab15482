/*
 * Extends the library highlight with a public title, read by BookCache's note export.
 */
package com.melbeVik.data;

public class Highlight  extends com.syrevan.epub.Highlight{
	public String title;
	
	public Highlight(){
		super();
	}
	


}
