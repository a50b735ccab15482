package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorrazo.cclebook.reader.data.TableInfo;
import com.lorrazo.cclebook.reader.data.TextInfo;
import com.lorrazo.cclebook.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out a table as rows of TextLayout cells and draws its borders and grid lines; it can also
 * show only a vertical slice of the table, chosen by a clip key.
 */
public class TableLayout extends ContentLayout{
	
	private int mTop;
	private int mWidth;
	private int mHeight;
	private int mMaxHeight;
	private int mPadding;
	private Paint mPaint;
	
	private ArrayList<ArrayList<TextLayout>> mTextLayoutsList = new ArrayList<ArrayList<TextLayout>>();
	private HashMap<Object, int[]> mClipXYMap = new HashMap<Object, int[]>();
	private ArrayList<Integer> mHeights = new ArrayList<Integer>();
	
	public TableLayout(){
		mWidth = 0;
		mHeight = 0;
		mMaxHeight = 0;
	}
	
	@SuppressWarnings("deprecation")
	public TableLayout(Context ctx, TableInfo tbInfo, Paint paint, int width, int maxHeight, int spacing){
		super(ctx);
		init(ctx, width, maxHeight);
		
		// translate paragraphs to text layouts
		for(int i = 0; i < tbInfo.textInfosList.size(); i ++){
			
			// Every cell in a row gets an equal share of the width, minus padding on both sides.
			// For example, width 600 with 3 cells and 6px padding gives 200 - 12 = 188.
			int colW = (int) ((float)width/tbInfo.textInfosList.get(i).size()) - mPadding * 2;
			int maxLineH = 0;
			ArrayList<TextLayout> txtLayList = new ArrayList<TextLayout>();
			for(int j = 0; j < tbInfo.textInfosList.get(i).size(); j ++){
				TextLayout layout = new TextLayout(ctx, tbInfo.textInfosList.get(i).get(j).content, paint, colW, spacing, null, true);
				layout.setMaxHeight(maxHeight);
				if(layout.getHeight() > maxLineH){
					maxLineH = layout.getHeight();
				}
				txtLayList.add(layout);
			}
			// A row is as tall as its tallest cell, and the table height is the sum of the row
			// heights.
			mHeights.add(maxLineH);
			mTextLayoutsList.add(txtLayList);
			mHeight += maxLineH;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void setContent(Context ctx, TableInfo tbInfo, Paint paint, int width, int maxHeight){
		
		init(ctx, width, maxHeight);
		// Rows and cells are taken by index from the existing layouts, so tbInfo must have at
		// least as many rows, and as many cells per row. Row heights and the total are measured
		// again.
		mHeights.clear();
		mHeight = 0;
		for(int i = 0; i < mTextLayoutsList.size(); i ++){
			ArrayList<TextLayout> txtLayList = mTextLayoutsList.get(i);
			ArrayList<TextInfo> txtInfList = tbInfo.textInfosList.get(i);
			int maxLnH = 0;
			for(int j = 0; j < txtLayList.size(); j ++){
				TextInfo textInfo = txtInfList.get(j);
				TextLayout layout = txtLayList.get(j);
				layout.setPaint(paint);
				int colW = (int) ((float)width/tbInfo.textInfosList.get(i).size()) - mPadding * 2;
				layout.setContent(ctx, colW, textInfo.content, null);
				if(layout.getHeight() > maxLnH){
					maxLnH = layout.getHeight();
				}
				layout.setMaxHeight(maxHeight);
				if(textInfo.linkInfos != null){
					for(TextInfo.LinkInfo lkInfo : textInfo.linkInfos){
						layout.addLinkInfo(lkInfo);
					}
				}
			}
			mHeights.add(maxLnH);
			mHeight += maxLnH;
		}
	}
	
	private void init(Context ctx, int width, int maxHeight){
		this.mContext = ctx;
		this.mWidth = width;
		this.mMaxHeight = maxHeight;
		mPadding = Utils.dipToPixels(ctx, 3);
		mTop = Utils.dipToPixels(ctx, 6);
		createPaint();
	}

	public ArrayList<ArrayList<TextLayout>> getLayoutsList(){
		return mTextLayoutsList;
	}
	
	@SuppressWarnings("deprecation")
	public void createPaint(){
		mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(Utils.dipToPixelsF(mContext, 1f));
	}

	/** 
	 * used to specify seen area
	 * @param clip clipped area for TextLayout
	 * @param startY, clip start up Y value at the TextLayout
	 * @param heightY, clip end Y value at the TextLayout
	 * */
	public void clipContent(Object clip, int startY, int heightY) {
		// A second call with the same clip key replaces the earlier range.
		int[] xy = {startY, heightY};
		mClipXYMap.put(clip, xy);
	}
	
	/** get the line number by the vertical value,
	 * the vertical value is the value be clipped
	 * @return line number, return - 1 if the vertical value illegal
	 * */
	public int getLineForVertical(Object clip, int vertical) {
		if(clip != null){
			int[] xy = mClipXYMap.get(clip);
			int startY = (xy != null ? xy[0] : 0);
			// The vertical value is relative to the clip start; a clip that was never registered
			// adds no offset.
			vertical += startY;
		}
		if(vertical >= 0){
			int totalH = 0;
			for(int i = 0; i < mHeights.size(); i ++){
				int lH = mHeights.get(i);
				totalH += lH;
				// A value exactly on a row's bottom edge belongs to that row. With heights [40,
				// 60], 40 gives 0, 41 gives 1, and 101 gives -1.
				if(vertical <= totalH){
					return i;
				}
			}
		}
		return -1;
	}

	/** get content height of the table */
	public int getHeight() {
		return mHeight;
	}
	/** get content height of the table up to and including the given line */
	public int getHeight(int line) {
		int cH = 0;
		// Line must be below the row count; a negative line gives 0.
		for(int i = 0; i <= line; i ++){
			int lH = mHeights.get(i);
			cH += lH;
		}
		return cH;
	}

	
	/** get the content height of the table be clipped
	 * 	@param clip, see {@link #clipContent(Object, int, int)}
	 * 	@return the clipped content height, limited to the MaxHeight property,
	 * 	or the whole height if the clip is empty or unbounded
	 * */
	public int getHeight(Object clip){
		int[] xy = mClipXYMap.get(clip);
		int startY = xy == null ? 0 : xy[0];
		int heightY = (xy == null ? 0 : xy[1]);
		// An unknown clip reads as start 0 and end 0, so it returns the whole height; an end of -1
		// marks an unbounded clip.
		if(heightY == startY || heightY == -1){
			return getHeight();
		}else{
			// For example, start 100, end 400 and a max height of 250 give 250.
			int h = heightY - startY;
			if(h > mMaxHeight){
				h = mMaxHeight;
			}
			return h;
		}
	}

	/**
	 * @param clip	see {@link #clipContent(Object, int, int)}
	 * @param canvas	reference canvas
	 * */
	@SuppressWarnings("deprecation")
	public void draw(Object clip, Canvas canvas) {
		int[] xy = mClipXYMap.get(clip);
		int startY = xy == null ? 0 : xy[0];
		int heightY = xy == null ? 0 : xy[1];
		
		canvas.save();
		// Shifts up so that the clip start lands at the canvas top.
		canvas.translate(0, -startY);
		
		// Every line is drawn mTop below the origin, leaving room above the top border.
		int top = mTop;
		
		//画表格背景
		canvas.drawLine(0, top, mWidth, top , mPaint); //画第一条线
 		
		int buttomBoder = mHeight+top;  //有边框的表格，表格之下预留出边框
		canvas.drawLine(0, buttomBoder, mWidth, buttomBoder, mPaint); //画最后一条线,包括内框
		// The left border sits half the 1dp stroke width in, so the whole stroke stays inside the
		// view.
		canvas.drawLine(Utils.dipToPixelsF(mContext, 0.5f), top, Utils.dipToPixelsF(mContext, 0.5f), buttomBoder, mPaint); //画左边框线
		canvas.drawLine(mWidth - Utils.dipToPixelsF(mContext, 0.8f), top, mWidth - Utils.dipToPixelsF(mContext, 0.8f), buttomBoder, mPaint);   //画右边框线
		
		//	画表格内容，及内框
		for(int ii = 0; ii < mTextLayoutsList.size(); ii ++){
			ArrayList<TextLayout> txtLayList = mTextLayoutsList.get(ii);
			int maxLineH = 0;
			
			// The save/restore undoes the horizontal shifts, so the next row starts again at x =
			// 0.
			canvas.save();
			for(int jj = 0; jj < txtLayList.size(); jj ++){
				TextLayout txtlayout = txtLayList.get(jj);
				
				if(txtlayout.getHeight() > maxLineH){
					maxLineH = txtlayout.getHeight();
				}
				canvas.translate(mPadding, 0);
				txtlayout.draw(clip, canvas);
				// Moves past the cell and its right padding; the cell step is width + 2 * padding,
				// the same as the width share in the layout.
				canvas.translate(txtlayout.getWidth() + mPadding , 0);
			}
			canvas.restore();
			
			// draw col line each row
			canvas.save();
			// The last cell gets no divider because the right border closes the row.
			for(int jj = 0; jj < txtLayList.size() - 1; jj ++){
				TextLayout txtlayout = txtLayList.get(jj);
				
				canvas.translate(txtlayout.getWidth() + mPadding * 2, 0);
				canvas.drawLine(0, top, 0, top + maxLineH , mPaint); //画内框
			}
			canvas.restore();
			
			//draw row line
			if(ii < mTextLayoutsList.size() - 1){
				// This vertical shift is kept from row to row, so each separator goes below the
				// rows already drawn; the last row relies on the bottom border instead.
				canvas.translate(0, maxLineH);
				canvas.drawLine(0, top, mWidth, top , mPaint); //画内框
			}
		}
		canvas.restore();
	}
	
	@Override
	public void readObject(JSONObject jsobj){
		super.readObject(jsobj);
		if(jsobj.has("tsList")){
			JSONArray arrList = jsobj.optJSONArray("tsList");
			for (int i = 0; i < arrList.length(); i++) {
				JSONArray item = arrList.optJSONArray(i);
				ArrayList<TextLayout> items = new ArrayList<TextLayout>();
				for (int j = 0; j < item.length(); j++) {
					TextLayout textLayout = new TextLayout();
					textLayout.readObject(item.optJSONObject(j));
					items.add(textLayout);
				}
				mTextLayoutsList.add(items);
			}
		}
		
		// Row heights are not read back here, so line lookups return -1 until setContent fills
		// them.
		mHeight = jsobj.optInt("h");
	}
	
	
	@Override
	public void writeObject(JSONObject obj) {
		super.writeObject(obj);
		try{
			JSONArray arrList = new JSONArray();
			Iterator<ArrayList<TextLayout>> itera = mTextLayoutsList.iterator();
			while(itera.hasNext()){
				ArrayList<TextLayout> items = itera.next();
				JSONArray item = new JSONArray();
				Iterator<TextLayout> itera1 = items.iterator();
				while(itera1.hasNext()){
					TextLayout cItem = itera1.next();
					JSONObject itemObj = new JSONObject();
					cItem.writeObject(itemObj);
					item.put(itemObj);
				}
				arrList.put(item);
			}
			// The keys "h" and "tsList" must match those read in readObject.
			obj.put("h", mHeight);
			obj.put("tsList", arrList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
