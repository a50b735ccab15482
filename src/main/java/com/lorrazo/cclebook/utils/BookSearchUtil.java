/*
 * Searches every chapter of an EPUB file for a key on a background thread and reports the hits to
 * a Handler. Each spine resource is decrypted with Des3Utils.decode, stripped of markup by
 * delHTMLTag, scanned by getlinkA for single-character link texts, then searched by
 * searchAllTextRangeWithChapterText, which records each hit through addSearchResult with a snippet
 * from getShowText. Hits collect in the shared mSearchResults list; each searchkey call replaces
 * that list while uniqueIndex keeps counting.
 */
package com.lorrazo.cclebook.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melbeVik.skyepub.SelfSearchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

public class BookSearchUtil{
	private Context mcontext;
	private ArrayList<SelfSearchResult> mSearchResults;
	private Handler mHandler;
	private Thread mThread;
	private int startOffset;
	private int endoffset;
	/**
	 * Numbered per hit from 1 and never reset, so indexes keep rising across searches on the same
	 * instance.
	 */
	private int uniqueIndex=1;
	/**
	 * Characters of context kept on each side of a hit in getShowText.
	 */
	private int ShowTextNum=7;
	private ArrayList<String> linkA;
	public BookSearchUtil(Context context,Handler handler){
		mcontext=context;
		mHandler=handler;
	}
	/**
	 * Returns at once; when the thread finishes it sends a Message with what 1 and the result list
	 * as obj.
	 */
	public void searchkey(String FilePath,String key) {
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					File file = new File(FilePath);
					InputStream epubInputStream = new FileInputStream(file);
					Book book = (new EpubReader()).readEpub(epubInputStream);
					List<SpineReference> spineReferences = book.getSpine().getSpineReferences();
					// Returns without sending any message when the book has no spine list.
					if (spineReferences == null) {
						return;
					}
					mSearchResults= new ArrayList<SelfSearchResult>();
     				for(int i = 0;i<spineReferences.size();i++){
						SpineReference spineReference = spineReferences.get(i);
						 try
						{
							// Resource bytes become a String with the platform default charset
							// before Base64 decoding and decryption; a failure in one chapter is
							// printed and only that chapter is skipped.
							String data = Des3Utils.decode(new String(spineReference.getResource().getData()));
							String noHtmlStr=delHTMLTag(data);
							linkA=getlinkA(data,noHtmlStr);
							searchAllTextRangeWithChapterText(noHtmlStr, key, i,linkA);
							
						} catch (IOException e)
						{
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					// If the file cannot be read, the message is still sent, carrying whatever
					// mSearchResults held before, which is null on a first search.
					Log.e("epublib", e.getMessage());
				}	
				// The Handler delivers this message on its own looper thread, not on the search
				// thread.
				Message message = new Message();
				message.what=1;
				message.obj=mSearchResults;
				mHandler.sendMessage(message);
			}
		});
		mThread.start();
	}

	/**
	 * Offsets are in chapter coordinates: end is the previous hit's end and residuetext always
	 * starts there. Example: chapter abcab with key ab gives a hit at 0 to 2, residue cab, then 2
	 * + 1 = 3 gives a hit at 3 to 5, and the empty residue stops the loop. Hits never overlap.
	 */
	public void searchAllTextRangeWithChapterText(String chapterText, String searchText, int chapterIndex,ArrayList<String> aStrings) {
		int end = 0;
		String residuetext=null;
		if(chapterText!=null){
			residuetext=chapterText.substring(end);
			int curruntstart=residuetext.indexOf(searchText);
			while(curruntstart!=-1){
				int start=end+curruntstart;
				end= start + searchText.length();
				addSearchResult(chapterText, searchText, start, end, chapterIndex, aStrings);
				residuetext=residuetext.substring(searchText.length()+curruntstart);
				curruntstart=residuetext.indexOf(searchText);
			}
		}	
	}
	/**
	 * The snippet uses the raw offsets; if the key's first character is one of the
	 * single-character link texts, the stored range is widened by one character, to the left when
	 * possible, otherwise to the right.
	 */
	public void addSearchResult(String chapterText, String searchText ,int StartOffset,int EndOffset ,int chapterIndex,ArrayList<String> aStrings){
		if(EndOffset-StartOffset>=0){
			SelfSearchResult searchResult = new SelfSearchResult();
			searchResult.text = getShowText(chapterText,StartOffset,EndOffset);
			String FirstSearch=searchText.substring(0,1);
			if(aStrings.contains(FirstSearch)){
				if(StartOffset>0){
					StartOffset=StartOffset-1;
				}else if(EndOffset<chapterText.length()){
					EndOffset=EndOffset+1;
				}
			}
			searchResult.startOffset = StartOffset;
			searchResult.endOffset = EndOffset;
			searchResult.chapterIndex = chapterIndex;
			searchResult.searchKey = searchText;
			searchResult.uniqueIndex = uniqueIndex++;
			mSearchResults.add(searchResult);
		}	
	}
	/**
	 * Takes up to ShowTextNum characters on each side, clamped to the text, then removes all
	 * whitespace. Example with length 100: start 3, end 5 gives substring(0, 12); end 92 meets the
	 * clamp test and gives showend 99.
	 */
	public String getShowText(String text, int start, int end) {
		int showstart = start - ShowTextNum;
		int showend = end + ShowTextNum;
		if (start < ShowTextNum) {
			showstart = 0;
		}
		if (end >= text.length()-1 - ShowTextNum ) {
			showend = text.length() -1;
		}
		String ShowText=text.substring(showstart, showend);
		String regEx = "\\s*|\t|\r|\n";
		Pattern p_html = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(ShowText);
		ShowText = m_html.replaceAll("");
		return ShowText;
	}
	/**
	 * For each anchor whose href starts with wordslink_, takes the text from a fixed offset after
	 * the tag start up to the next closing anchor, and keeps each distinct text that is one
	 * character long. data is narrowed after each anchor, so the next lookup only searches past
	 * the previous text in the stripped chapter.
	 */
	public ArrayList<String> getlinkA(String htmlStr,String datastr){
		ArrayList<String> linkA=new ArrayList<String>();
		int starlinkAnum=htmlStr.indexOf("<a href=\"wordslink_");
		int linkAstar=0;
		int linkAend=0;
		String data=datastr;
		String text;
		while(starlinkAnum!=-1){
			int endlinkAnum=htmlStr.indexOf("</a>", starlinkAnum+1);
			text=htmlStr.substring(starlinkAnum+36, endlinkAnum);
			linkAstar=data.indexOf(text)+linkAend;
			linkAend=linkAstar+text.length();
			if(text.length()==1){
				if(!linkA.contains(text)){
					linkA.add(text);
				}
			}
			starlinkAnum=htmlStr.indexOf("<a href=\"wordslink_", starlinkAnum+1);
			data=datastr.substring(linkAend, datastr.length());
		}
		return linkA;
	}
	/**
	 * Keeps only what follows the closing head tag; if there is none, indexOf gives -1 and the
	 * first seven characters are cut instead. Every tag is then removed, and the &#9; and &#160;
	 * entities both become tab characters.
	 */
	public  String delHTMLTag(String htmlStr) {  
		
		int i=htmlStr.indexOf("</head>") ;
		htmlStr=htmlStr.substring(i+8,htmlStr.length());
		 
	    String regEx="<[^>]*>";  
	          
	    Pattern p_html = Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);   
	    Matcher m_html = p_html.matcher(htmlStr);   
		     htmlStr = m_html.replaceAll("");
		     
		    regEx="\\&#9;";
			Pattern p_html1 = Pattern.compile(regEx);
			m_html = p_html1.matcher(htmlStr);
			htmlStr = m_html.replaceAll("\t");  

		       regEx="\\&#160;";  
		       p_html1 = Pattern.compile(regEx);   
		       m_html = p_html1.matcher(htmlStr);   
		       htmlStr = m_html.replaceAll("\t");   
	         return htmlStr;   
}  
	
	
	
}
