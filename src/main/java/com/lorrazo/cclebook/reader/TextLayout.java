/*
 * Wraps a run of styled text into lines that fit a pixel width and draws them onto a Canvas,
 * stretching each line to full width, colouring link and keyword ranges and mapping touches and
 * selections back to character offsets. The constructor, or setContent with counts restored by
 * readObject, fills parallel per-line lists of text, character counts, pixel widths and
 * rectangles. The first draw call builds the styled word runs through handleStyle; later calls
 * reuse them. Each caller tag can register a vertical slice with clipContent, and drawing,
 * hit-testing, selection and height all shift by that slice's start.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.lorrazo.cclebook.reader.data.TextInfo;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextLayout extends ContentLayout {
	/**
	 * Passed as x2 to the coordinate form of selectorText to select through the end of the last
	 * line.
	 */
	public static int WRAP_CONTENT = -1;
	public static int CONTENT_END = Integer.MAX_VALUE;
	/**
	 * Initial value of mSelectStar and mSelectEnd before any selection is measured.
	 */
	public static int NO_SELECT = -1;
	/**
	 * Run kinds used by the offset form of addWord to split a word into separately styled pieces.
	 */
	public static int TextType_Normal = 0;
	public static int TextType_Keyword = 1;
	public static int TextType_Link = 2;
	
	/**
	 * Stays null until addLinkInfo is called; while null, getWordInfos(String,int) falls back to
	 * unstyled runs and touch lookups return null.
	 */
	private ArrayList<TextInfo.LinkInfo> mLinkInfos;
	private Paint mPaint;
	private int mLineSpace = 0;
	/**
	 * Number of laid-out lines, matching the entry count of mContentList, mLengthList and
	 * mLineWidths.
	 */
	public int mLine = 0;
	/**
	 * Horizontal pixel inset added to every drawn x position.
	 */
	private int mX = 2;
	/**
	 * Text of each line; its concatenation (getContent) defines every character offset used by
	 * links and selection.
	 */
	private ArrayList<String> mContentList = new ArrayList<String>();
	/**
	 * Styled runs per line, built lazily on the first draw and indexed by line.
	 */
	private ArrayList<ArrayList<WordInfo>> mWordInfos = new ArrayList<ArrayList<WordInfo>>();
	/**
	 * Character count per line, persisted as "ls" and used by setContent to re-slice the content.
	 */
	private ArrayList<Integer> mLengthList = new ArrayList<Integer>();
	
	private int mWidth;
	/**
	 * Line pitch: font height plus mLineSpace, so line i spans y from mFontHeight*i to
	 * mFontHeight*(i+1).
	 */
	public int mFontHeight;
	/**
	 * Cached total height; -1 means not yet computed.
	 */
	private int mSumHeight = -1;
	/**
	 * Pixel width of each line, first from wrapping, then overwritten by draw with the drawn
	 * widths.
	 */
	private ArrayList<Integer> mLineWidths = new ArrayList<Integer>();
	
	private int mTextColor = Color.BLACK;
	/**
	 * Upper bound applied by getHeight(Object) to a clipped slice.
	 */
	private int mMaxHeight = 99999;
	
	private int mSelectStar = NO_SELECT;
	private int mSelectEnd = NO_SELECT;
	
	/**
	 * One rectangle per line from saveRect; its left edge carries the text-align offset.
	 */
	private ArrayList<Rect> mRects = new ArrayList<Rect>();
	private String mTextAlign;
	
	/**
	 * Maps a caller tag to {startY, endY}; equal values are treated as no clip.
	 */
	private HashMap<Object,int[]> mClipXYMap = new HashMap<Object, int[]>();

	public TextLayout(){
		
	}
	
	/**
	 * Greedy wrap: letter runs (Utils.isLetter) are measured as whole words so they move to the
	 * next line intact, while other characters are measured one by one. Each closed line adds its
	 * text, length, width and rectangle in the same order. With isTable, the newline is kept as
	 * the first character of the next line instead of being dropped.
	 */
	public TextLayout(Context context,String content,Paint paint,int width,int lineSpace,HashMap<String,Object> cssmap,boolean isTable){
		super(context);
		
		mLineSpace = lineSpace;
		mPaint = paint;
		mWidth = width;
		
		int w = 0;
		int start = 0;
		int wTmp = 0;
		
		handleCss(cssmap);
		
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Computed after handleCss because a CSS font-size changes the paint's metrics.
		mFontHeight = (int)Math.ceil(fm.descent - fm.top) + mLineSpace;
		
		// Cleared when a whole word is wider than the line, so that word is re-read letter by
		// letter and breaks anywhere; any non-letter sets it back.
		boolean isCheckWord = true;
		for(int i=0;i<content.length();i++){
			char ch = content.charAt(i);
			if(ch=='\n'){
				saveRect(w,mLine);
				mLine++;
				String s = content.substring(start,i);
				mContentList.add(s);
				mLengthList.add(s.length());
				mLineWidths.add(w);
				if(isTable)
					start = i;
				else
					start = i+1;
				w = 0;
			}else{
				String word = "";
				int j=i;
				if(Utils.isLetter(ch)){
					if(isCheckWord){
						// When the run reaches the end of content, j ends at content.length();
						// otherwise j-- leaves it on the last letter so i=j plus the loop
						// increment lands on the next character.
						for(;j<content.length();j++){
							ch = content.charAt(j);
							if(Utils.isLetter(ch)){
								word = word + ch;
							}else{
								j--;
								break;
							}
						}
					}else{
						word = String.valueOf(ch);
					}
				}else{
					isCheckWord = true;
					word = String.valueOf(ch);
				}
				wTmp = measureText(word, paint);
				if(isTable && word.length()==1 && wTmp > width){
					return;// if word length is only one char , and char width longer than cell width ,then return
				}
				if(wTmp <= width){
					w += wTmp;
					// Overflow closes the line at the width before this word, and start = i opens
					// the next line with it. A multi-letter word carries its width into the new
					// line and is skipped; a single character, or a word that ends the content, is
					// re-read (i--) with w reset to 0, so the final line is still flushed below.
					if(w > width){
								
						saveRect(w-wTmp,mLine);
						mLine++;
						
						String s = content.substring(start,i);
						mContentList.add(s);
						mLengthList.add(s.length());
						mLineWidths.add(w-wTmp);
						start = i;
						if(word.length()>1 && j < content.length()){
							w = wTmp;// keep word for save
							i=j;
						}else{
							i--;
							w = 0;
						}
					}else{
						// Flushes the last line here, since content that does not end in a newline
						// never reaches the newline branch for its final line.
						i=j;
						if(i>=content.length()-1){
							saveRect(w,mLine);
							mLine++;
							
							String s = content.substring(start,content.length());
							mContentList.add(s);
							mLengthList.add(s.length());
							mLineWidths.add(w);
						}
					}
				}else{
					// Example: width 100 and a word measuring 150: checking switches off and i--
					// re-reads the same index, now as a single letter.
					isCheckWord = false;
					i--;
				}
			}
		}

	}
	
	public ArrayList<TextInfo.LinkInfo> getLinkInfos(){
		return mLinkInfos;
	}
	
	/**
	 * True when index lies in any link's half-open range [s, e).
	 */
	public boolean isLink(int index){
		if(mLinkInfos != null){
			for(TextInfo.LinkInfo li : mLinkInfos){
				if(li.s <= index && index < li.e){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the code of the first covering link whose code starts with "wordslink_", or null;
	 * addWord uses it to mark keyword runs.
	 */
	private String getKeywordLink(int index){
		if(mLinkInfos != null){
			for(TextInfo.LinkInfo li : mLinkInfos){
				if(li.s <= index && index < li.e){
					String c = li.c;
					if(c.startsWith("wordslink_"))
						return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns {linked text, link code} for the link under a touch point, or null. The point
	 * becomes a line (y less mLineSpace, shifted by the tag's clip) and then a character offset.
	 * The text end is clamped to the content length. A keyword link whose label BookActivity hides
	 * also yields null. mContext is cast to BookActivity, so the layout must be built with that
	 * activity.
	 */
	public String[] getTouchLink(Object tag,int x,int y){
		String[] infos = new String[2];
		if(mLinkInfos != null){
			int v = getLineForVertical(tag, y - mLineSpace);
			if(v==-1){
				return null;
			}
			int index = getOffsetForHorizontal(v, x);
			for(TextInfo.LinkInfo li : mLinkInfos){
				if(li.s <= index && index < li.e){
					String content = getContent();
					infos[0] = content.substring(li.s,li.e>=content.length()?content.length():li.e);
					infos[1] = li.c;
					if(li.c.startsWith("wordslink_")){
						if(!((BookActivity) mContext).isShowLabel(li.c)){
							infos = null;
						}
					}
					return infos;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Only when labels are shown: returns the first keyword link, in list order, whose start or
	 * end offset lies within [start, end] inclusive and whose label is shown; other links are
	 * skipped.
	 */
	public String[] getFirstLinkInfo(Object tag,int start,int end){
		String[] infos = new String[2];
		if(((BookActivity) mContext).isShowLabel()){
			if(mLinkInfos != null){
				for(TextInfo.LinkInfo li : mLinkInfos){
					if(!li.c.startsWith("wordslink_"))
						continue;
					boolean isShow = ((BookActivity) mContext).isShowLabel(li.c);
					
					if(start <= li.s && li.s <= end && isShow){
						infos[0] = getContent().substring(li.s,li.e);
						infos[1] = li.c;
						return infos;
					}
					if(start <= li.e && li.e <= end && isShow){
						infos[0] = getContent().substring(li.s,li.e);
						infos[1] = li.c;
						return infos;
					}
				}
				return null;
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Links added after the first draw still count for touch lookups but not for styling, because
	 * handleStyle builds runs once.
	 */
	public void addLinkInfo(TextInfo.LinkInfo info){
		if(mLinkInfos == null){
			mLinkInfos = new ArrayList<TextInfo.LinkInfo>();
		}
		mLinkInfos.add(info);
	}
	
	/**
	 * Applies CSS values to mPaint, which is the Paint object the caller passed in, so the
	 * caller's paint changes too. Missing keys leave settings as they are. text-align is read
	 * without a containsKey check, so an absent key sets it to null.
	 */
	private void handleCss(HashMap<String,Object> cssmap){
		if(cssmap != null){
			if(cssmap.containsKey("font-size")){
				String fontSize = (String) cssmap.get("font-size");
				if(fontSize != null){
					int fs = 0;
					if(fontSize.equalsIgnoreCase("xx-small"))
						fs = Utils.dipToPixels(mContext, -3.0F);
					else if(fontSize.equalsIgnoreCase("x-small"))
						fs = Utils.dipToPixels(mContext, -2.0F);
					else if(fontSize.equalsIgnoreCase("small"))
						fs = Utils.dipToPixels(mContext, -1.0F);
					else if(fontSize.equalsIgnoreCase("medium"))
						fs = Utils.dipToPixels(mContext, 0.0F);
					else if(fontSize.equalsIgnoreCase("large"))
						fs = Utils.dipToPixels(mContext, 1.0F);
					else if(fontSize.equalsIgnoreCase("x-large"))
						fs = Utils.dipToPixels(mContext, 2.0F);
					else if(fontSize.equalsIgnoreCase("xx-large"))
						fs = Utils.dipToPixels(mContext, 3.0F);
					// Named sizes shift the current size by -3 to +3 dip; any other string, such
					// as "12px", leaves fs at 0 and the size unchanged.
					mPaint.setTextSize(mPaint.getTextSize()+fs);
				}
			}
			
			if(cssmap.containsKey("font-style")){
				String fontStyle = (String) cssmap.get("font-style");
				if(fontStyle != null){
					if(fontStyle.equalsIgnoreCase("oblique") || fontStyle.equalsIgnoreCase("italic")){
						mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
					}
				}
			}
			
			if(cssmap.containsKey("text-decoration")){
				String textDecoration = (String) cssmap.get("text-decoration");
				if(textDecoration != null){
					if(textDecoration.equalsIgnoreCase("underline")){
						mPaint.setUnderlineText(true);
					}
				}
			}
			
			// Checked after font-style, so bold replaces an italic typeface set just above.
			if(cssmap.containsKey("font-weight")){
				String fontWeight = (String) cssmap.get("font-weight");
				if(fontWeight != null){
					if(fontWeight.equalsIgnoreCase("bold")){
						mPaint.setTypeface(Typeface.DEFAULT_BOLD);
					}
				}
			}
			
			if(cssmap.containsKey("color")){
				// The value must be an Integer colour; another type fails the cast.
				mTextColor = (Integer) cssmap.get("color");
				mPaint.setColor(mTextColor);
			}
			
			mTextAlign = (String) cssmap.get("text-align");
		}
	}
	
	/**
	 * Sums each character's width measured alone and truncated to int. Example: three characters
	 * of 7.6 px give 21, not 22.8. getFitWidth and getOffsetForHorizontal round up instead, so
	 * their widths can differ.
	 */
	public int measureText(String s,Paint paint){
		int j = 0;
		int wTmp = 0;
		for(;j<s.length();j++){
			wTmp = wTmp + (int) paint.measureText(Character.toString(s.charAt(j)));
		}
		return wTmp;
	}
	
	/**
	 * Fills one width per slot, so s must be at least widths.length characters long.
	 */
	public void getTextWidths(String s,float[] widths,Paint paint){
		for(int i= widths.length-1;i>=0;i--){
			widths[i] = paint.measureText(Character.toString(s.charAt(i)));
		}
	}
	
	public void setMaxHeight(int h){
		mMaxHeight = h;
	}
	
	public void setPaint(Paint p){
		mPaint = p;
	}
	
	private void saveRect(int r,int l){
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = r;
		rect.top = mLineSpace+mFontHeight*l;
		rect.bottom = mFontHeight*(l+1);
		if(mTextAlign != null){
			if(mTextAlign.equalsIgnoreCase("right")){
				rect.left = (mWidth-r);
				rect.right = mWidth;
			}else if (mTextAlign.equalsIgnoreCase("center")) {
				rect.left = (mWidth-r)/2;
				rect.right = rect.left+r;
			}
		}
		mRects.add(rect);
	}
	
	/**
	 * A tag with startY equal to endY is drawn and measured as unclipped.
	 */
	public void clipContent(Object tag,int starY,int endY){
		int[] vs = {starY,endY};
		mClipXYMap.put(tag, vs);
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public int getFontHeight(){
		return mFontHeight;
	}
	
	public int getLineSpace(){
		return mLineSpace;
	}
	
	public int getSelectStar(){
		return mSelectStar;
	}
	
	public int getSelectEnd(){
		return mSelectEnd;
	}
	
	/**
	 * Snaps a line-local x to a character boundary. It walks the line's justified words measuring
	 * characters with ceil. At the first character whose running width exceeds x, it records that
	 * character's absolute offset (start) or the offset before it (end) and returns that
	 * character's left edge. After each word, w moves to the word's start plus its justified
	 * width, so gaps count. If x is past the line, x is returned unchanged with mSelectEnd at -1.
	 */
	public int getFitWidth(int line,int x,boolean isStart){
		int w = 0;
		int len = 0;
		int w1 = 0;
		ArrayList<WordInfo> words = getWordInfos(mContentList.get(line),line==mContentList.size()-1);
		int c = 0;
		for(WordInfo wi:words){
			String text = wi.getText();
			w1 = 0;
			for(int j=0;j<text.length();j++){
				char ch = text.charAt(j);
				float[] widths = new float[1];
				String srt = String.valueOf(ch);
				getTextWidths(srt,widths,mPaint);
				w = w + (int) Math.ceil(widths[0]);
				w1 = w1 + + (int) Math.ceil(widths[0]);
				
				if(w > x){
					len = 0;
					// Sums the lengths of the lines before this one to turn the in-line index c
					// into an absolute offset.
					for(int k=0;k<mContentList.size();k++){
						if(k<line){
							len = len + mContentList.get(k).length();
						}
					}
					if(isStart)
						mSelectStar = c+len;
					else
						mSelectEnd = c+len-1;
					return w-(int) Math.ceil(widths[0]);
				}else{
					mSelectEnd = -1;
				}
				c++;
			}
			w = w - w1;
			w = w + wi.width;
		}
		return x;
	}
	
	/**
	 * Returns the text and line-local horizontal span of characters start..end of one line; the
	 * caller adds the line's left offset and vertical position. Lines other than the last use
	 * justified word widths so gaps are covered, while the last line is measured character by
	 * character.
	 */
	public SelectTextInfo getLRInfo(String content,int start,int end,boolean isLastP){
		SelectTextInfo info = new SelectTextInfo();
		if(!isLastP){
			ArrayList<WordInfo> words = getWordInfos(content,false);
			// Clamps offsets that selectorText passes outside the line, such as a negative start
			// on later lines.
			if(start<0) start = 0;
			if(end>=content.length()) end=content.length()-1;
			info.text = content.substring(start, end+1);
			boolean isPre = true;
			int len = 0;
			int w = 0;
			
			for(WordInfo wi:words){
				String text = wi.getText();
				int wiL=text.length();
				len = len + wiL;
				if(isPre){
					// Words ending at or before start push the left edge by their justified width;
					// the word containing start adds its part before start to the left edge and
					// the rest to the width.
					if(start>0){
						if(len > start){
							isPre = false;
							int w1 = measureText(content.substring(len-wiL, start),mPaint);
							w = wi.width-w1;
							info.rect.left = info.rect.left+w1;
						}else{
							info.rect.left = info.rect.left+wi.width;
						}
						if(len >= end){
							w = (int) mPaint.measureText(content.substring(start, end+1));
							break;
						}
						
					}else{
						if(len >= end){
							w = measureText(content.substring(start, end+1),mPaint);
							break;
						}else{
							isPre = false;
							w = w + wi.width;
						}
					}
				}else{
					// The selection ends inside this word, so only its prefix through end is
					// measured.
					if(end+1 < len){
						int wt = measureText(text.substring(0, (end+1)-(len-text.length())),mPaint);
						w = w + wt;
						break;
					}else{
						w = w + wi.width;
					}
				}
			}
			info.rect.right = info.rect.left+w;
			return info;
		}else{
			boolean isAdd = true;
			int w = 0;
			for(int j=0;j<content.length();j++){
				if(j>end)
					break;
				char ch = content.charAt(j);
				float[] widths = new float[1];
				String srt = String.valueOf(ch);
				if(isAdd)
					info.text = info.text + srt;
				getTextWidths(srt,widths,mPaint);
				w = w + (int) Math.ceil(widths[0]);
				// Once past start, left stays at the width of characters 0..start-1 and the text
				// becomes the clamped substring.
				if(j<start){
					isAdd = false;
					info.text = content.substring(start, end>=content.length()?content.length()-1:end+1);
					info.rect.left = w;
				}
			}
			info.rect.right = w;
			return info;
		}
	}
	
	public ArrayList<Rect> getTextRects(){
		return mRects;
	}
	
	public ArrayList<SelectTextInfo> getSelectorTextInfo(Object tag,int start,int end){
		return selectorText(tag,null,start,end,null);
	}
	
	public ArrayList<SelectTextInfo> selectorText(Object tag,Canvas canvas,int start,int end,Paint paint){
		ArrayList<SelectTextInfo> infos = new ArrayList<SelectTextInfo>();
		int len2 = 0,len = 0;
		int clipStarY = 0;
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		for(int i=0;i<mLine;i++){
			String content = mContentList.get(i);
			len2 = len2 + (i-1<0?0:mContentList.get(i-1).length());
			len = len + content.length();
			SelectTextInfo info = null;
			if(len>start){
				// The two conditions exclude each other: either the selection ends in this line,
				// or it runs past it and is cut at the line end.
				if(len>end)
					info = getLRInfo(content,start-len2,end-len2,i==mLine-1);
				if(len-1<end)
					info = getLRInfo(content,start-len2,len,i==mLine-1);
				start = 0;
			}
			if(info != null){
				info.rect.top = mLineSpace+mFontHeight*i-clipStarY;
				info.rect.bottom = mFontHeight*(i+1)-clipStarY;
				info.rect.left = info.rect.left+mRects.get(i).left;
				info.rect.right = info.rect.right+mRects.get(i).left;
				if(canvas != null){
					canvas.drawRect(info.rect.left, info.rect.top, info.rect.right, info.rect.bottom, paint);
					infos.add(info);
				}else{
					infos.add(info);
				} 
			}
			if(len >= end)
				break;
		}
		return infos;
	}
	
	/**
	 * Builds selection rectangles between two touch points. The first line starts at x1 snapped by
	 * getFitWidth and later lines start at the line's left edge. The last line ends at snapped x2
	 * unless x2 is past the line's width or WRAP_CONTENT; then the full line is taken and
	 * mSelectEnd becomes its last character.
	 */
	public ArrayList<Rect> selectorText(Object tag,int x1,int x2,int y1,int y2){
		ArrayList<Rect> selectRects = new ArrayList<Rect>();
		int clipStarY = 0;
		
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		
		int l1 = getLineForVertical(tag,y1);
		int l2 = getLineForVertical(tag,y2);
		
		
		for(int i=l1;i<=l2;i++){
			
			if(i>=mLine)
				break;
			
			int left = mRects.get(i).left;
			Rect rect = new Rect();
			if(i==l1){
				x1 = getFitWidth(i,x1-left,true);
				rect.left = left+x1;
			}else{
				rect.left = left+0;
			}
			if(i==l2 && x2-left<mLineWidths.get(i) && x2!=WRAP_CONTENT){
				x2 = getFitWidth(i,x2-left,false);
				rect.right = left+x2;
			}else{
				mSelectEnd =  getLenWithLine(i)-1;
				rect.right = mRects.get(i).left + mLineWidths.get(i);
			}
			
			rect.top = mLineSpace+mFontHeight*i-clipStarY;
			rect.bottom = mFontHeight*(i+1)-clipStarY;
			
			selectRects.add(rect);
		}
		
		return selectRects;
	}
	
	public int getLenWithLine(int line){
		int len = 0;
		for(int k=0;k<mContentList.size();k++){
			if(k<=line){
				len = len + mContentList.get(k).length();
			}
		}
		return len;
	}
	
	/**
	 * One-run word in the current paint colour, with width from the truncating measureText.
	 */
	private int addWord(String word,ArrayList<WordInfo> infos){
		WordInfo info = new WordInfo();
		info.texts.add(word);
		int w = measureText(word,mPaint);
		info.width = w;
		Style stl = new Style();
		stl.color = mPaint.getColor();
		stl.width = w;
		info.styles.add(stl);
			
		infos.add(info);
		return w;
	}
	
	/**
	 * Splits a word into runs by character kind (keyword link, other link, plain), closing a run
	 * with its width whenever the kind changes. offset is the absolute position of the word's
	 * first character, used for link lookups. Adjacent keyword characters with different keyword
	 * links also become separate runs. Link runs are blue with hasLine set.
	 */
	private int addWord(String word,ArrayList<WordInfo> infos,int offset){
		WordInfo info = new WordInfo();
		float[] widths = new float[word.length()];
		getTextWidths(word, widths, mPaint);
		int w = 0;
		int preTextType = TextType_Normal;
		String link = "";
		String normal = "";
		String keyword = "";
		String keywordLink = null,preKeywordLink = null;
		
		for(int i=0;i<word.length();i++){
			int textType = TextType_Normal;//judge char type
			
			keywordLink = getKeywordLink(i+offset);
			if(keywordLink!=null){
				textType = TextType_Keyword;
				if(info.styles.size() > 0 && preKeywordLink!=null && !preKeywordLink.equalsIgnoreCase(keywordLink)){
					if(keyword.length() > 0){
						Style stl = new Style();
						stl.isKeyword = true;
						stl.color = mPaint.getColor();
						// w has not yet added the current character, so it is the finished run's
						// width.
						stl.width = w;
						stl.keywordLink = preKeywordLink;
						info.styles.add(stl);
						info.texts.add(keyword);
						w = 0;
						keyword = "";
					}
				}
				keyword = keyword + word.charAt(i);
			}else if(isLink(i+offset)){
				textType = TextType_Link;
				link = link + word.charAt(i);
			}else{
				textType = TextType_Normal;
				normal = normal + word.charAt(i);
			}
			// Closes the previous kind's run; w resets so the new run's width starts at this
			// character.
			if(textType!=preTextType){
				if(preTextType==TextType_Keyword){
					if(keyword.length() > 0){
						Style stl = new Style();
						stl.isKeyword = true;
						stl.color = mPaint.getColor();
						stl.width = w;
						info.styles.add(stl);
						info.texts.add(keyword);
						stl.keywordLink = preKeywordLink;
						w = 0;
						keyword = "";
					}
				}else if(preTextType==TextType_Link){
					if(link.length() > 0){
						Style stl = new Style();
						stl.color = Color.BLUE;
						stl.hasLine = true;
						stl.width = w;
						info.styles.add(stl);
						info.texts.add(link);
						w = 0;
						link = "";
					}
				}else if(preTextType==TextType_Normal){
					if(normal.length() > 0){
						Style stl = new Style();
						stl.color = mPaint.getColor();
						stl.width = w;
						info.styles.add(stl);
						info.texts.add(normal);
						w = 0;
						normal = "";
					}
				}
				preTextType = textType;
			}
			
			w = w + (int) Math.ceil(widths[i]);
			info.width = info.width + (int) Math.ceil(widths[i]);
			preKeywordLink = keywordLink;
		}
		// Only the current kind's buffer can still hold text, because every kind change flushed
		// the previous one.
		if(keyword.length() > 0){
			Style stl = new Style();
			stl.color = mPaint.getColor();
			stl.isKeyword = true;
			stl.width = w;
			stl.keywordLink = preKeywordLink;
			info.styles.add(stl);
			info.texts.add(keyword);
		}else if(link.length() > 0){
			Style stl = new Style();
			stl.color = Color.BLUE;
			stl.hasLine = true;
			stl.width = w;
			info.styles.add(stl);
			info.texts.add(link);
		}else if(normal.length() > 0){
			Style stl = new Style();
			stl.color = mPaint.getColor();
			stl.width = w;
			info.styles.add(stl);
			info.texts.add(normal);
		}
			
		infos.add(info);
		return info.width;
	}
	
	/**
	 * Splits a line into alternating letter and non-letter runs, one WordInfo each, then spreads
	 * the spare width over the gaps. Example: mWidth 300 and three runs totalling 270 give x = 15,
	 * added to the first two runs; the remainder of the integer division is dropped, and x turns
	 * negative if the runs exceed the width. The last paragraph is left unstretched.
	 */
	public ArrayList<WordInfo> getWordInfos(String str,boolean isLastP){
		String enword = "";
		String cnword = "";
		ArrayList<WordInfo> infos = new ArrayList<WordInfo>();
		int sw = 0;
		for(int i=0;i<str.length();i++){
			char ch = str.charAt(i);
			if(Utils.isLetter(ch)){
				enword = enword + ch;
				if(cnword.length()>0){
					sw = sw + addWord(cnword,infos);
					cnword = "";
				}
				
			}else{
				cnword = cnword + ch;
				if(enword.length()>0){
					sw = sw + addWord(enword,infos);
					enword = "";
				}
			}
		}
		// Switching between letters and non-letters flushes the other buffer, so at most one is
		// non-empty here.
		if(cnword.length()>0){
			sw = sw + addWord(cnword,infos);
		}else if(enword.length()>0){
			sw = sw + addWord(enword,infos);
		}
		if(infos.size() > 1 && !isLastP){
			int x = (mWidth - sw) /(infos.size()-1);
			for(int i=0;i<infos.size();i++){
				if(i<infos.size()-1){
					WordInfo info = infos.get(i);
					info.width = info.width + x;
				}
			}
		}
		return infos;
	}
	
	/**
	 * Link-aware form of getWordInfos; offset advances by each run's length so link ranges line
	 * up. It stretches every multi-run line, so handleStyle keeps the last line out of it.
	 */
	public ArrayList<WordInfo> getWordInfos(String str,int offset){
		if(mLinkInfos == null){
			return getWordInfos(str, false);
		}
		String enword = "";
		String cnword = "";
		ArrayList<WordInfo> infos = new ArrayList<WordInfo>();
		int sw = 0;
		for(int i=0;i<str.length();i++){
			char ch = str.charAt(i);
			if(Utils.isLetter(ch)){
				enword = enword + ch;
				if(cnword.length()>0){
					sw = sw + addWord(cnword,infos,offset);
					offset = offset + cnword.length();
					cnword = "";
				}
			}else{
				cnword = cnword + ch;
				if(enword.length()>0){
					sw = sw + addWord(enword,infos,offset);
					offset = offset + enword.length();
					enword = "";
				}
			}
		}
		if(cnword.length()>0){
			sw = sw + addWord(cnword,infos,offset);
		}else if(enword.length()>0){
			sw = sw + addWord(enword,infos,offset);
		}
		if(infos.size() > 1){
			int x = (mWidth - sw) /(infos.size()-1);
			for(int i=0;i<infos.size();i++){
				if(i<infos.size()-1){
					WordInfo info = infos.get(i);
					info.width = info.width + x;
				}
			}
		}
		return infos;
	}
	
	/**
	 * For non-link runs, replaces the paint colour from the activity's current background: one
	 * specific value selects a fixed colour, any other uses mTextColor. Link runs keep their blue.
	 */
	private void resetTextColor(Style stl){
		if(!stl.hasLine){
			switch (((BookActivity) mContext).getCurrBgColor()) {
			case -15592942:
				mPaint.setColor(Color.parseColor("#a0a0a0"));
				break;

			default:
				mPaint.setColor(mTextColor);
				break;
			}
		}
	}
	
	/**
	 * Draws run index of one word. i is the 1-based row whose baseline is mFontHeight*i, and line
	 * selects the rectangle for the left offset. sw is the width of earlier words on the line and
	 * sw2 the width of earlier runs in this word. The paint colour is restored afterwards.
	 */
	private void draw(Canvas canvas,WordInfo info,int i,int line,int index,int sw,int sw2){
		Style stl = info.styles.get(index);
		int color = mPaint.getColor();
		if(stl.isKeyword){
			mPaint.setColor(stl.color);
			resetTextColor(stl);
			int startX = mX+mRects.get(line).left+sw+sw2;
			canvas.drawText(StringUtil.getString(info.texts.get(index)).replace("\n", ""), startX, mFontHeight*i, mPaint);
			
			if(((BookActivity) mContext).isShowLabel()){
				if(((BookActivity) mContext).isShowLabel(stl.keywordLink)){
				mPaint.setColor(Color.RED);
				
					float skW = mPaint.getStrokeWidth();
					mPaint.setStrokeWidth(Utils.dipToPixelsF(mContext, 1.0F));
					int y = mFontHeight*i+Utils.dipToPixels(mContext, 5.0F);
					canvas.drawLine(startX + Utils.dipToPixels(mContext, 1.0F), y, startX + measureText(info.texts.get(index), mPaint) - Utils.dipToPixels(mContext, 1.0F), y, mPaint);
					mPaint.setStrokeWidth(skW);
				}
			}
			
			mPaint.setColor(color);
		}else{
			boolean isUnderline = mPaint.isUnderlineText();
			mPaint.setColor(stl.color);
			resetTextColor(stl);
			canvas.drawText(StringUtil.getString(info.texts.get(index)).replace("\n", ""), mX+mRects.get(line).left+sw+sw2, mFontHeight*i, mPaint);
			
			boolean hasLnks = true;
			
			// Link underline 3 dip below the baseline. If every run in the word is a link, it
			// starts info.width minus this run's width to the left and ends info.width to the
			// right; otherwise it spans this run's width.
			if(stl.hasLine){
				int startX = mX+mRects.get(line).left+sw+sw2;
				int y = mFontHeight*i+Utils.dipToPixels(mContext, 3.0F);
				for(Style sty:info.styles){
					if(!sty.hasLine){
						hasLnks = false;
						break;
					}
				}
				int w;
				if(hasLnks)
					w = info.width;
				else
					w = stl.width;
				
				canvas.drawLine(startX-(hasLnks?info.width-stl.width:0), y, startX+w, y, mPaint);
			}
			
			mPaint.setColor(color);
			mPaint.setUnderlineText(isUnderline);
		}
	}
	
	@Override
	public void draw(Object tag,Canvas canvas){
		if(mWordInfos.size()==0){
			handleStyle();
		}
		int i,j,k,sw,sw2;
		int clipStarY = 0;
		int clipEndY = 0;
		int star = 0,end = 0;
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		if(vs != null)
			clipEndY = vs[1];
		if(clipEndY!=clipStarY){
			star = clipStarY/mFontHeight;
			end = clipEndY/mFontHeight-1;
			for(j=star,i=0;i<mLine && j<=end;i++,j++){
				sw = 0;
				for(WordInfo info:mWordInfos.get(j)){
					if(info.texts.size()==1){
						draw(canvas,info,i+1,j,0,sw,0);
					}else{
						sw2 = 0;
						for(k=0;k<info.texts.size();k++){
							draw(canvas, info, i+1, j,k,sw,sw2);
							sw2 = sw2 + info.styles.get(k).width;
						}
					}
					sw = sw + info.width;
				}
				mLineWidths.set(j, sw);
				mRects.get(j).right = mRects.get(j).left + sw;
			}
		}else{
			for(i=0,j=1;i<mLine;i++,j++){
				String content = mContentList.get(i);
				sw = 0;
				for(WordInfo info:mWordInfos.get(i)){
					if(info.texts.size()==1){
						draw(canvas,info,j,i,0,sw,0);
					}else{
						sw2 = 0;
						for(k=0;k<info.texts.size();k++){
							draw(canvas, info, j, i,k,sw,sw2);
							sw2 = sw2 + info.styles.get(k).width;
						}
					}
					if(content.length()>0){
						if(i<mLine-1){
							sw = sw + info.width;
							mLineWidths.set(i, sw);
							mRects.get(i).right = mRects.get(i).left+sw;
						}
					}
				}
			}
		}
	}
	
	public int getFirstPosition(Object tag){
		int clipStarY = 0;
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		
		int line = getLineForVertical(null, clipStarY+1);
		int sum = 0;
		for(int i=0;i<line;i++){
			if(i<mLengthList.size()){
				sum = sum + mLengthList.get(i);
			}
		}
		return sum;
	}
	
	public int getEndPosition(Object tag){
		int h = getHeight(tag);
		int clipStarY = 0;
		int clipEndY = 0;
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		if(vs != null)
			clipEndY = vs[1];
		if(clipEndY!=clipStarY){
			h = clipEndY;
		}
		int line = getLineForVertical(null,  h);
		int sum = 0;
		for(int i=0;i<line;i++){
			if(i<mLengthList.size()){
				sum = sum + mLengthList.get(i);
			}
		}
		return sum;
	}
	
	/**
	 * Up to 16 characters from p. Example: length 20 and p 10 leave 10 characters, so the rest of
	 * the content is returned.
	 */
	public String getContentFromPosition(int p){
		String content = getContent();
		return content.substring(p,content.length()-p>16?p+16:content.length());
	}
	
	@Override
	public int getHeight() {
		int i,j;
		if(mSumHeight==-1){
			for(i=0,j=1;i<mLine;i++,j++){
				mSumHeight = mFontHeight*j;
			}
		}
		return mSumHeight;
	}
	
	@Override
	public int getHeight(Object tag) {
		int clipStarY = 0;
		int clipEndY = 0;
		int[] vs = mClipXYMap.get(tag);
		if(vs != null)
			clipStarY = vs[0];
		if(vs != null)
			clipEndY = vs[1];
		if(clipEndY!=clipStarY){
			int h = clipEndY-clipStarY;
			return h>mMaxHeight?mMaxHeight:h;
		}
		return getHeight();
	}
	
	/**
	 * Bottom y of the given line.
	 */
	public int getHeight(int line){
		return mFontHeight*(line+1);
	}
	
	public int getLineForVertical(Object tag,int y){
		int clipStarY = 0;
		int[] vs = mClipXYMap.get(tag);
		if(tag!=null)
			clipStarY = vs!=null?vs[0]:0;
		int i,j;
		y = y + clipStarY;
		if(y < 0){
			return -1;
		}
		for(i=0,j=1;i<mLine;i++,j++){
			if(y <= mFontHeight*j){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Maps a line-local x to an absolute character offset. It removes the alignment offset, adds
	 * the lengths of earlier lines, then walks the justified word widths. Inside the word
	 * containing x, it steps characters with ceil widths and returns the first whose right edge
	 * passes x. An x in the gap after a word's characters returns the offset after that word, and
	 * an x past the line returns the line's end.
	 */
	public int getOffsetForHorizontal(int line, int x){
		int s = 0,len = 0;
		if(mTextAlign != null){
			if(mTextAlign.equalsIgnoreCase("right")){
				x = x-(mWidth-mRects.get(line).width());
			}else if (mTextAlign.equalsIgnoreCase("center")) {
				x = x-(mWidth-mRects.get(line).width())/2;
			}
		}
		
		for(int i=0;i<line;i++){
			len = len + mContentList.get(i).length();
		}
		
		// mWordInfos is filled only by the first draw; before that the start of the line is
		// returned.
		if(line<mWordInfos.size()){
			
			for(WordInfo info:mWordInfos.get(line)){
				if(x>=0 && x<=info.width+s){
					for(String text:info.texts){
						for(int i=0;i<text.length();i++){
							char ch = text.charAt(i);
							float[] widths = new float[1];
							String srt = String.valueOf(ch);
							getTextWidths(srt,widths,mPaint);
							s = s + (int) Math.ceil(widths[0]);
							if(s>x)
								return len;
							len++;
						}
					}
					return len;
				}else{
					s = s + info.width;
					for(String text:info.texts){
						len = len + text.length();
					}
				}
			}
		}
		return len;
	}
	
	/**
	 * Newlines are dropped from lines outside table mode and kept at line starts in table mode, so
	 * offsets follow this joined text rather than the constructor's input.
	 */
	public String getContent(){
		String content = "";
		for(String s:mContentList)
			content = content + s;
		return content;
	}
	
	/**
	 * Rebuilds lines from the counts and widths restored by readObject, slicing content in order.
	 * setPaint must be called first, and content must be at least the summed counts long or
	 * substring throws. The line space is fixed at 10. mWordInfos is not cleared, so runs already
	 * built for this object are reused.
	 */
	public void setContent(Context context,int w,String content,HashMap<String,Object> cssmap){
		mContext = context;
		handleCss(cssmap);
		int i,index,l;
		index = 0;
		mLineSpace = 10;
		mWidth = w;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		mSumHeight = -1;
		mFontHeight = (int)Math.ceil(fm.descent - fm.top) + mLineSpace;
		mX = 2;
		mLine = mLengthList.size();
		mContentList.clear();
		mRects.clear();
		
		for(i=0;i<mLengthList.size();i++){
			l = mLengthList.get(i);
			mContentList.add(content.substring(index, index+l));
			saveRect(mLineWidths.get(i),i);
			index = index + l;
		}
	}
	
	/**
	 * Builds runs per line, tracking each line's absolute offset. Non-empty lines other than the
	 * last are split and stretched; the last line and empty lines become one unstretched word, so
	 * the final line of a paragraph keeps its natural spacing.
	 */
	private void handleStyle(){
		String content = "";
		ArrayList<WordInfo> infos;
		int offset = 0;
		for(int i=0;i<mLine;i++){
			content = mContentList.get(i);
			if(content.length() > 0 && i < mLine -1){
				infos = getWordInfos(content,offset);
				mWordInfos.add(infos);
			}else{
				infos = new ArrayList<TextLayout.WordInfo>();
				addWord(content,infos,offset);
				mWordInfos.add(infos);
			}
			offset = offset + content.length();
		}
	}
	
	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		JSONArray arr = jsobj.optJSONArray("ls");
		if(arr != null){
			for(int i=0;i<arr.length();i++){
				if(i==0)
					mLengthList = new ArrayList<Integer>();
				mLengthList.add(arr.optInt(i));
			}
		}
		arr = jsobj.optJSONArray("ws");
		if(arr != null){
			for(int i=0;i<arr.length();i++){
				if(i==0)
					mLineWidths = new ArrayList<Integer>();
				mLineWidths.add(arr.optInt(i));
			}
		}
	}
	
	@Override
	public void writeObject(JSONObject jsobj) {
		super.writeObject(jsobj);
		if(mLengthList != null){
			JSONArray arr = new JSONArray();
			for(String s:mContentList)
				arr.put(s.length());
			try {
				jsobj.put("ls", arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mLineWidths != null){
			JSONArray arr = new JSONArray();
			for(int i:mLineWidths)
				arr.put(i);
			try {
				jsobj.put("ws", arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One word or run of a line: texts and styles are parallel, one Style per styled piece, and
	 * width includes any stretch gap added after the word.
	 */
	class WordInfo{
		ArrayList<String> texts;
		ArrayList<Style> styles;
		int width;
		int x;
		WordInfo(){
			texts = new ArrayList<String>();
			styles = new ArrayList<TextLayout.Style>();
		}
		
		String getText(){
			String sum = "";
			for(String s:texts)
				sum = sum + s;
			return sum;
		}
	}
	
	/**
	 * Per-run drawing data: width advances sw2 in draw, hasLine marks link runs for underlining,
	 * and keywordLink names the keyword's link code.
	 */
	class Style{
		boolean hasLine;
		boolean isKeyword;
		int width;
		String keywordLink;
		int color;
		Style(){
			keywordLink = "";
		}
	}
	
	/**
	 * Result of a range selection: the selected text and its rectangle in clip-relative
	 * coordinates.
	 */
	public static class SelectTextInfo{
		public Rect rect;
		public String text;
		public SelectTextInfo(){
			rect = new Rect();
			text = "";
		}
	}
}
