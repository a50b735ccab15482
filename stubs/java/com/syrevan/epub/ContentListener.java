// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: file access for the base SkyProvider.
package com.syrevan.epub;

import java.io.InputStream;

public interface ContentListener {
	long getLength(String baseDirectory, String contentPath);

	boolean isExists(String baseDirectory, String contentPath);

	long getLastModified(String baseDirectory, String contentPath);

	InputStream getInputStream(String baseDirectory, String contentPath);
}
