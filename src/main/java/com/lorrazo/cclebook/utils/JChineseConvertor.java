/*
 * Converts text between traditional and simplified Chinese one character at a time, using two maps
 * built from a list of character pairs. The singleton first loads the pair list from the ts.tab
 * resource beside the class; init can then reload the maps from a cached list or start a download
 * of a new table, which taskFinished loads once the transfer completes. Until a valid table is
 * loaded, both directions return text unchanged.
 */
package com.lorrazo.cclebook.utils;

import android.content.Context;

import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JChineseConvertor implements CCLFileTransfer.Listener{
	/**
	 * ts is keyed by the first character of each pair and drives t2s; st is its inverse and drives
	 * s2t.
	 */
	private Map<Character, Character> ts;
	private Map<Character, Character> st;
	private static JChineseConvertor convertor;
	private Context mContext;
	private String mUrl;

	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static JChineseConvertor getInstance() {
		if (convertor == null)
			convertor = new JChineseConvertor();
		return convertor;
	}

	/**
	 * Maps each char on its own, so the output has the same length as the input; a null string
	 * throws.
	 */
	public String t2s(String s) {
		char[] cs = new char[s.length()];
		for (int i = 0; i < s.length(); i++)
			cs[i] = t2s(s.charAt(i));
		return new String(cs);
	}

	public String s2t(String s) {
		char[] cs = new char[s.length()];
		for (int i = 0; i < s.length(); i++)
			cs[i] = s2t(s.charAt(i));
		return new String(cs);
	}

	/**
	 * Falls back to the input character when no table is loaded or the character has no entry; s2t
	 * below does the same with st.
	 */
	public Character t2s(char c) {
		if (ts == null)
			return Character.valueOf(c);
		else if ( ts.get(Character.valueOf(c)) == null)
			return Character.valueOf(c);
		else return ts.get(Character.valueOf(c));
	}

	public Character s2t(char c) {
		if (st == null)
			return Character.valueOf(c);
		else if ( st.get(Character.valueOf(c)) == null)
			return Character.valueOf(c);
		else return st.get(Character.valueOf(c));
	}

	/**
	 * Loads the bundled table; a missing resource or an odd character count leaves both maps null.
	 */
	private JChineseConvertor() {
		List<Character> cs = loadChar("ts.tab", "UTF-8");
		if (cs != null && cs.size() % 2 == 0)
			fillMap(cs);
	}

	/**
	 * Reads every character, including any line breaks, which would then be paired like any other
	 * character; any exception, including a missing resource, yields null.
	 */
	private List<Character> loadChar(String file, String charset) {
		try {
			List<Character> content = new ArrayList<Character>();
			BufferedReader in = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(file), charset));
			int c;
			while (true) {
				c = in.read();
				if (c == -1)
					break;
				content.add((char)c);
			}
			in.close();
			return content;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * With a null url the cached list is loaded directly; otherwise a cached url equal to url,
	 * ignoring case, loads the cache, and a missing or different one starts a download into the
	 * font folder with tag font and this object as listener.
	 */
	public void init(Context context , String url) {
		String cacheUrl = CacheHandler.getInstance().getFontUrl(context);
		System.out.println("dcsvddsv==" + cacheUrl + " " + url);
		if (url == null) {
			List<Character> content = CacheHandler.getInstance().getFontList(context);
			fillMap(content);
		} else {
			mContext = context.getApplicationContext();
			mUrl = url;
			
			if(cacheUrl == null) {
				File localDir = CacheHandler.getInstance().getSpecifyDir(context, "font");
				CCLFileTransfer.getInstance().startDownLoadTask(context, url, localDir, "ts.tab", "font", this);
			} else if(cacheUrl.equalsIgnoreCase(url)) {
				List<Character> content = CacheHandler.getInstance().getFontList(context);
				fillMap(content);
			} else {
				File localDir = CacheHandler.getInstance().getSpecifyDir(context, "font");
				CCLFileTransfer.getInstance().startDownLoadTask(context, url, localDir, "ts.tab", "font", this);
			}
		}
	}
	
	/**
	 * Builds both maps only for a non-null, even-length list, taking positions i and i+1 as a
	 * pair; when a character repeats, the later pair wins in that map. An invalid list keeps the
	 * previous maps.
	 */
	private void fillMap(final List  cs) {
		if (cs != null && cs.size() % 2 == 0) {
			ts = new HashMap<Character, Character>();
			st = new HashMap<Character, Character>();
			for (int i = 0; i < cs.size(); i += 2) {
				ts.put((Character) cs.get(i), (Character)cs.get(i + 1));
				st.put((Character)cs.get(i + 1), (Character)cs.get(i));
			}
		}
	}

	@Override
	public void taskProgress(String tag, int progress, int total) {
		
	}

	@Override
	public void taskFinished(String tag, Object result) {
		// Error results are ignored, leaving the old maps and cached url in place.
		if(result instanceof Error) return;
		if(tag.equalsIgnoreCase("font")) {
			// The url is saved as the cached one before the new list is read; clearing mContext
			// makes later finishes do nothing until init runs again.
			if(mContext != null && mUrl != null) {
				CacheHandler.getInstance().saveFontUrl(mContext, mUrl);
				List<Character> content = CacheHandler.getInstance().getFontList(mContext);
				if(content != null) {
					fillMap(content);
				}
				mContext = null;
			}
		}
	}

	@Override
	public void taskIsCanceled(String tag) {
		
	}
}
