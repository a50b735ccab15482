/*
 * Search result that also carries the key that was searched for.
 */
package com.melbeVik.skyepub;

import com.syrevan.epub.SearchResult;

public class SelfSearchResult extends SearchResult {
    public String searchKey;
}
