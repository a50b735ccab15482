/*
 * Walks the OEBPS folder of one book directory and decodes each .html, .xhtml or .htm file with
 * Des3Utils. The decoded text of files ending in IOS.xhtml goes to a Jsoup pass that collects
 * paragraph and emp elements and logs a line per body.
 */
package com.melbeVik.data;

import android.content.Context;

import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.utils.Des3Utils;
import com.lorrazo.cclebook.utils.LogUtil;
import com.lorrazo.cclebook.utils.Utils;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Parser2AData {

	public static void parser(){
	}
	
	private static void parser2ASign(Context context){
		
		File dir = new File(CacheHandler.getInstance().getBookDir(context, null).getPath()+ "/91/OEBPS");
		File[] subFile = dir.listFiles();
		if (subFile != null && subFile.length > 0) {
			for (File tempFile : subFile) {
				if (tempFile.isFile()
						&& (tempFile.getName().endsWith(".html")
								|| tempFile.getName().endsWith(".xhtml") || tempFile
								.getName().endsWith(".htm"))) {
					String fileText = Utils.readTextFile(tempFile.getPath());
					// If decoding throws, the raw file text is kept and still checked below.
					try {
						fileText = Des3Utils.decode(fileText);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (tempFile.getName().endsWith("IOS.xhtml")
							&& fileText != null && !fileText.equalsIgnoreCase("")) {
						parser(fileText);
					}
				}
			}
		}
		
	}
	
	private static void parser(String string){
		try {
			Document document = Jsoup.parse(string);
			Elements body = document.getElementsByTag("body");
			// Rewrites the body markup so that text runs fall into emp elements; for example
			// <p>hi</p> becomes </emp><p></emp><emp>hi</emp></p></emp><emp>, since the second
			// replace also hits each inserted <emp>.
			Elements div = Jsoup.parse(body.html().replaceAll(">", "><emp>").replaceAll("<", "</emp><")).getElementsByTag("body");
			for(Element bd : div){
				Elements ps = bd.getElementsByTag("p");
				Elements p2 = bd.getElementsByTag("emp");
				
				LogUtil.v("ps.len=="+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
