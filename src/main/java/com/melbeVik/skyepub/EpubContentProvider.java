/*
 * Serves EPUB content to the reader by extending SkyProvider and changing only HTML and XHTML
 * entries. getContentData first lets the superclass load the entry. For those pages it then passes
 * the whole stream through dataDecode, which reads every byte, decodes the text with Des3Utils and
 * returns the result as a fresh in-memory stream. All other entries are returned untouched.
 */
package com.melbeVik.skyepub;

import android.content.Context;

import com.syrevan.epub.Book;
import com.syrevan.epub.ContentData;
import com.syrevan.epub.KeyListener;
import com.syrevan.epub.SkyProvider;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 内容提供者.
 */
public class EpubContentProvider extends SkyProvider {
	Context mContext;

	public EpubContentProvider(Context context) {
		super();
		mContext = context;
	}

	@Override
	public ContentData getContentData(String baseDirectory, String contentPath) {
		LogUtil.v( ">>>><get " + contentPath );
		ContentData contentData = super.getContentData(baseDirectory,
				contentPath);
		// Only page documents are decoded. Images, stylesheets and other resources keep the stream
		// the superclass produced.
		if (contentPath.endsWith(".xhtml") || contentPath.endsWith(".html")) {
			try {
				contentData.inputStream = dataDecode(
						contentData.inputStream, contentPath);
				// The length must be recomputed because the decoded stream is usually a different
				// size from the raw entry. available() on a ByteArrayInputStream gives the full
				// remaining byte count.
				contentData.contentLength = contentData.inputStream
						.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return contentData;
	}

	public InputStream dataDecode(InputStream is, String path)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream decodedStream = null;
		int buff;
		// The source is read one byte at a time until read() returns -1, so the whole entry is
		// buffered in memory before decoding.
		while ((buff = is.read()) != -1) {
			baos.write(buff);
		}

		String str = baos.toString();

		try {
			String decodedText = Des3Utils.decode(str);
			decodedStream = new ByteArrayInputStream(decodedText.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if decoding threw, because the exception is only printed.
		return decodedStream;
	}

	@Override
	public void setBook(Book book) {
		super.setBook(book);
	}

	@Override
	public void setKeyListener(KeyListener keyListener) {
		super.setKeyListener(keyListener);
	}

}
