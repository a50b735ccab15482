// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: one key record returned by the vendor key service.
package com.syrevan.epub;

public class KeyEntry {
	public String encryptedId, contentId, encryptedKey;
}
