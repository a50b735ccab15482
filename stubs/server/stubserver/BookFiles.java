/*
 * Part of the replacement book-store server (test sources): makes the files the server hands out,
 * in the formats the app's readers need. Books are EPUB zips whose chapter files are
 * Base64(DESede(UTF-8 XHTML)) made with the app's own Des3Utils; dictionaries are zips of
 * index.json, version.json and Des3-encoded d_<k>.json pages; covers are small PNGs; ts.tab is the
 * traditional/simplified table made from ICU's Hant-Hans transliterator.
 */
package stubserver;

import com.ibm.icu.text.Transliterator;
import com.lorrazo.cclebook.utils.Des3Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class BookFiles {

	static final int PAGE_SIZE = 10;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static Transliterator toHans;
	private static byte[] tsTable;

	/** The 15-character key of a word link (wordslink_<key>, the book's dict/<key> file): the word padded with "_". */
	static String key(String word) {
		return (word + "_______________").substring(0, 15);
	}

	/** A dictionary's entry text for one word: its definition and a link to the next word. */
	static String entry(String word, String definition, String next) {
		return "<b>" + word + "</b> " + definition + "\r\n→ <a href=\"go_" + next + "\">" + next + "</a>";
	}

	static synchronized String toSimplified(String s) {
		if (toHans == null) {
			toHans = Transliterator.getInstance("Hant-Hans");
		}
		return toHans.transliterate(s);
	}

	/**
	 * ts.tab: pairs (traditional, simplified) with no separators, as CacheHandler.getFontList reads it.
	 * Each simplified character's usual traditional form follows at the end (itself when it has none),
	 * so that the app's reverse map, where the last pair wins, turns 果 into 果 and not the variant 菓.
	 */
	static synchronized byte[] fontTable() {
		if (tsTable == null) {
			Transliterator toHant = Transliterator.getInstance("Hans-Hant");
			StringBuilder sb = new StringBuilder(), back = new StringBuilder();
			for (char c = 0x4E00; c <= 0x9FFF; c++) {
				String s = toSimplified(String.valueOf(c));
				if (s.length() == 1 && s.charAt(0) != c) {
					sb.append(c).append(s.charAt(0));
					String t = toHant.transliterate(s);
					if (t.length() == 1) {
						back.append(t).append(s);
					}
				}
			}
			sb.append(back);
			tsTable = sb.toString().getBytes(StandardCharsets.UTF_8);
		}
		return tsTable;
	}

	/**
	 * An EPUB for both readers: META-INF/container.xml, OEBPS/content.opf with the NCX under the
	 * manifest id "ncx", encrypted .html chapters (one paragraph per line), a plain stylesheet and
	 * cover, version.json at the root, and dict/<key> files for the wordslink_<key> links.
	 */
	static byte[] epub(Server.Book b, List<Server.Book> dicts) throws Exception {
		int chapters = 5;
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("META-INF/container.xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n"));
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		for (int c = 1; c <= chapters; c++) {
			manifest.append("<item id=\"ch").append(c).append("\" href=\"ch").append(c)
					.append(".html\" media-type=\"application/xhtml+xml\"/>\n");
			spine.append("<itemref idref=\"ch").append(c).append("\"/>");
			nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>")
					.append(chapterTitle(c)).append("</text></navLabel><content src=\"ch").append(c).append(".html\"/></navPoint>\n");
			files.put("OEBPS/ch" + c + ".html", utf8(Des3Utils.encode(chapter(b, c, chapters))));
		}
		files.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" unique-identifier=\"bookid\" version=\"2.0\">\n"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + b.name + "</dc:title><dc:creator>"
				+ b.author + "</dc:creator><dc:language>zh-TW</dc:language><dc:identifier id=\"bookid\">cclebook-" + b.id
				+ "</dc:identifier></metadata>\n<manifest>\n"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
				+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n"
				+ "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>\n"
				+ manifest + "</manifest>\n<spine toc=\"ncx\">" + spine + "</spine>\n</package>\n"));
		files.put("OEBPS/toc.ncx", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + b.name
				+ "</text></docTitle>\n<navMap>\n" + nav + "</navMap></ncx>\n"));
		files.put("OEBPS/style.css", utf8("p.lead { font-weight: bold; color: #8a3b12; text-align: center; }\n"
				+ "p.note { font-style: italic; color: #555555; }\nh1 { text-align: center; }\n"));
		files.put("OEBPS/images/cover.png", png(120, 160, b.color));
		files.put("version.json", utf8("{\"version\":\"" + b.version + "\"}"));
		for (String word : b.words) {
			Map<String, Object> link = new LinkedHashMap<String, Object>();
			link.put("name", word);
			java.util.ArrayList<Object> list = new java.util.ArrayList<Object>();
			for (Server.Book d : dicts) {
				if (d.entries.containsKey(word)) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", d.id);
					item.put("dict_name", d.dictName);
					item.put("content", d.entries.get(word));
					item.put("code", word);
					list.add(item);
				}
			}
			link.put("dicts", list);
			files.put("dict/" + key(word), utf8(GSON.toJson(link)));
		}
		return zip(files, true);
	}

	static String chapterTitle(int c) {
		return "第" + "一二三四五六七八九十".charAt(c - 1) + "章 Chapter " + c;
	}

	/** Chapter XHTML: every paragraph on one line, images outside paragraphs. */
	static String chapter(Server.Book b, int c, int chapters) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>").append(chapterTitle(c))
				.append("</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>");
		sb.append("<h1 id=\"c").append(c).append("\">").append(chapterTitle(c)).append("</h1>\n");
		sb.append("<p class=\"lead\">").append(b.name).append(" · ").append(b.en_name).append("</p>\n");
		if (c == 1) {
			sb.append("<img src=\"images/cover.png\" alt=\"cover\"/>\n");
		}
		for (int p = 0; p < 8; p++) {
			String s = b.sentences[(c * 3 + p) % b.sentences.length];
			String word = b.words[(c + p) % b.words.length];
			sb.append("<p>").append(s).append(" 這裡提到 <a href=\"wordslink_").append(key(word)).append("\">").append(word)
					.append("</a>（第").append(c).append("章第").append(p + 1).append("段）。</p>\n");
		}
		if (c < chapters) {
			sb.append("<p class=\"note\">下一章：<a href=\"ch").append(c + 1).append(".html\">").append(chapterTitle(c + 1))
					.append("</a>。</p>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	/** A dictionary zip: index.json, version.json (with pagesize) and Des3-encoded d_<k>.json pages. */
	static byte[] dictionary(Server.Book d) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		java.util.ArrayList<Object> index = new java.util.ArrayList<Object>();
		List<String> words = new java.util.ArrayList<String>(d.entries.keySet());
		for (String word : words) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("code", word);
			item.put("name", word);
			index.add(item);
		}
		files.put("index.json", utf8(GSON.toJson(index)));
		files.put("version.json", utf8("{\"version\":\"" + d.version + "\",\"pagesize\":" + PAGE_SIZE + "}"));
		for (int k = 0; k * PAGE_SIZE < words.size(); k++) {
			Map<String, Object> page = new LinkedHashMap<String, Object>();
			for (int i = k * PAGE_SIZE; i < Math.min(words.size(), (k + 1) * PAGE_SIZE); i++) {
				Map<String, Object> e = new LinkedHashMap<String, Object>();
				e.put("content", entry(words.get(i), d.entries.get(words.get(i)), words.get((i + 1) % words.size())));
				page.put(words.get(i), e);
			}
			files.put("d_" + k + ".json", utf8(Des3Utils.encode(GSON.toJson(page))));
		}
		return zip(files, false);
	}

	static byte[] zip(Map<String, byte[]> files, boolean epub) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		if (epub) {
			// The EPUB "mimetype" entry comes first and is stored uncompressed.
			byte[] mt = utf8("application/epub+zip");
			ZipEntry e = new ZipEntry("mimetype");
			e.setMethod(ZipEntry.STORED);
			e.setSize(mt.length);
			CRC32 crc = new CRC32();
			crc.update(mt);
			e.setCrc(crc.getValue());
			zos.putNextEntry(e);
			zos.write(mt);
			zos.closeEntry();
		}
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			zos.putNextEntry(new ZipEntry(f.getKey()));
			zos.write(f.getValue());
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}

	/** A solid-colour RGB PNG with a darker frame. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
				image.setRGB(x, y, frame ? (rgb >> 1) & 0x7f7f7f : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
