// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: an opened book (unzipped folder).
package com.syrevan.epub;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Read through a SkyProvider: META-INF/container.xml gives the OPF, whose manifest and spine give the chapters and
 * whose NCX gives the table of contents. Paths are relative to the book folder.
 */
public class Book {
	File dir;
	String uuid = "";
	boolean rtl;
	final ArrayList<String> spine = new ArrayList<String>();
	final HashSet<String> encrypted = new HashSet<String>();
	final NavPoints navPoints = new NavPoints();
	/** Per chapter: the text of its first nav point, else that of the chapter before. */
	String[] titles = new String[0];

	/** Opens baseDirectory/<bookName without ".epub">, the folder the book was unzipped into. */
	static Book open(String baseDirectory, String bookName, SkyProvider provider) {
		Book book = new Book();
		String name = bookName.toLowerCase().endsWith(".epub") ? bookName.substring(0, bookName.length() - 5) : bookName;
		book.dir = new File(baseDirectory, name);
		String base = book.dir.getPath();
		try {
			String encryption = provider.readText(base, "META-INF/encryption.xml");
			if (encryption != null) {
				for (Element ref : xml(encryption).select("CipherReference")) {
					book.encrypted.add(resolve("", ref.attr("URI")));
				}
			}
			provider.setBook(book);
			Element rootfile = xml(provider.readText(base, "META-INF/container.xml")).selectFirst("rootfile");
			String opfPath = rootfile.attr("full-path");
			Document opf = xml(provider.readText(base, opfPath));
			Element identifier = opf.selectFirst("dc|identifier");
			book.uuid = identifier == null ? "" : identifier.text();
			HashMap<String, String> items = new HashMap<String, String>();
			String ncx = null;
			for (Element item : opf.select("manifest > item")) {
				String href = resolve(opfPath, item.attr("href"));
				items.put(item.attr("id"), href);
				if ("application/x-dtbncx+xml".equals(item.attr("media-type"))) {
					ncx = href;
				}
			}
			Element spine = opf.selectFirst("spine");
			if (spine != null) {
				book.rtl = "rtl".equals(spine.attr("page-progression-direction"));
				for (Element ref : spine.select("itemref")) {
					if (items.get(ref.attr("idref")) != null) {
						book.spine.add(items.get(ref.attr("idref")));
					}
				}
			}
			String toc = ncx == null ? null : provider.readText(base, ncx);
			if (toc != null) {
				book.addNcxPoints(xml(toc).selectFirst("navMap"), ncx, 0);
			}
		} catch (Exception e) {
			Log.w("Book", "cannot open " + book.dir, e);
		}
		book.titles = new String[book.spine.size()];
		for (int i = 0; i < book.navPoints.getSize(); i++) {
			NavPoint np = book.navPoints.getNavPoint(i);
			if (np.chapterIndex < book.titles.length && book.titles[np.chapterIndex] == null) {
				book.titles[np.chapterIndex] = np.text;
			}
		}
		for (int i = 1; i < book.titles.length; i++) {
			if (book.titles[i] == null) {
				book.titles[i] = book.titles[i - 1];
			}
		}
		return book;
	}

	private void addNcxPoints(Element parent, String from, int depth) {
		if (parent == null) {
			return;
		}
		for (Element point : parent.children()) {
			if (point.normalName().equals("navpoint")) {
				Element label = point.selectFirst("navLabel text");
				Element content = point.selectFirst("content");
				addNavPoint(label == null ? "" : label.text(), content == null ? "" : content.attr("src"), from, depth);
				addNcxPoints(point, from, depth + 1);
			}
		}
	}

	private void addNavPoint(String text, String src, String from, int depth) {
		NavPoint np = new NavPoint();
		np.index = navPoints.getSize();
		np.depth = depth;
		np.text = text;
		String path = resolve(from, src);
		int hash = path.indexOf('#');
		np.anchor = hash < 0 ? "" : path.substring(hash + 1);
		np.chapterIndex = Math.max(0, spine.indexOf(hash < 0 ? path : path.substring(0, hash)));
		navPoints.add(np);
	}

	/** href as written in the file at fromPath, made relative to the book folder. */
	static String resolve(String fromPath, String href) {
		int slash = fromPath.lastIndexOf('/');
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : ((slash < 0 ? "" : fromPath.substring(0, slash + 1)) + Uri.decode(href)).split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		return TextUtils.join("/", parts);
	}

	/**
	 * The chapter text all offsets index: what follows "</head>" and the one character after it, with tags removed
	 * and &amp;#9; / &amp;#160; as tabs (the same text the app's own book search produces).
	 */
	static String text(String html) {
		String body = html.substring(Math.min(html.length(), html.indexOf("</head>") + 8));
		return body.replaceAll("<[^>]*>", "").replace("&#9;", "\t").replace("&#160;", "\t");
	}

	private static Document xml(String text) {
		return Jsoup.parse(text, "", Parser.xmlParser());
	}
}
