// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: keys for vendor-DRM entries (those listed in META-INF/encryption.xml).
package com.syrevan.epub;

public interface KeyListener {
	String getKeyForEncryptedData(String uuidForContent, String contentName, String uuidForEpub);

	Book getBook();
}
