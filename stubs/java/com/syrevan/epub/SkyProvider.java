// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: serves the entries of an unzipped book.
package com.syrevan.epub;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ReflowableControl reads every book entry (container.xml, OPF, NCX, chapters) through getContentData, so a
 * subclass can decode them. The base class reads baseDirectory/contentPath, through the control's ContentListener
 * when one is set. Entries that META-INF/encryption.xml lists are vendor-DRM: their key is asked from the
 * KeyListener, and as this stand-in holds no vendor cipher they are never served in clear.
 */
public class SkyProvider {
	Book book;
	KeyListener keyListener;
	ContentListener contentListener;

	public SkyProvider() {
	}

	/** Returns null when the entry is missing or cannot be served. */
	public ContentData getContentData(String baseDirectory, String contentPath) {
		if (book != null && book.encrypted.contains(contentPath)) {
			String key = keyListener == null ? null : keyListener.getKeyForEncryptedData(book.uuid, contentPath, book.uuid);
			Log.w("SkyProvider", contentPath + (key == null ? ": no key" : ": vendor cipher not available"));
			return null;
		}
		ContentData data = new ContentData();
		if (contentListener != null) {
			if (!contentListener.isExists(baseDirectory, contentPath)) {
				return null;
			}
			data.inputStream = contentListener.getInputStream(baseDirectory, contentPath);
			data.contentLength = contentListener.getLength(baseDirectory, contentPath);
		} else {
			File file = new File(baseDirectory, contentPath);
			try {
				data.inputStream = new FileInputStream(file);
			} catch (IOException e) {
				return null;
			}
			data.contentLength = file.length();
		}
		return data.inputStream == null ? null : data;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setKeyListener(KeyListener keyListener) {
		this.keyListener = keyListener;
	}

	/** The entry as UTF-8 text, or null when it cannot be served. */
	String readText(String baseDirectory, String contentPath) throws IOException {
		ContentData data = getContentData(baseDirectory, contentPath);
		if (data == null || data.inputStream == null) {
			return null;
		}
		InputStream in = data.inputStream;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
