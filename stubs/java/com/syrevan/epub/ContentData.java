// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: one book entry as a SkyProvider serves it.
package com.syrevan.epub;

import java.io.InputStream;

public class ContentData {
	public InputStream inputStream;
	public long contentLength;
}
