/*
 * Three plain constants of the search type, carrying no fields or behavior.
 */
package com.melbeVik.data;

public enum SearchType {
	
	Type_Add,
	Type_Chapter_Finished,
	Type_Book_Finished
	
}
