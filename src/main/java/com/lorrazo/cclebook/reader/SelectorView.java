/*
 * Draws stored highlight and underline selections over one page's text layouts and turns
 * touch-driven selections into stored SelectorInfo ranges. setLayouts rebuilds a Layer for each
 * stored info whose paragraph span covers a TextLayout tag on the page, and each Layer turns its
 * info into page-space rects. showNonius starts an empty current layer at a tapped line. While a
 * touch is active, onDraw calls selectText, which records the first and last touched paragraph
 * tags in mPStart and mPEnd. addSelectInfo reads those tags, folds in overlapping stored ranges
 * and saves the result in the handler's shared set, while PageView's two handle views are placed
 * by margins from layer rects.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lorrazo.cclebook.reader.data.SelectorInfo;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class SelectorView extends View {
	/**
	 * Selections painted on this page; currentLayer is the one being edited or last hit.
	 */
	HashSet<Layer> layers;
	ArrayList<ContentLayout> contentLayouts;
	ContentHandler mContentHandler;
	PageView mPageView;
	Layer currentLayer;
	Context mContext;
	public SelectorView(Context context, PageView pageview) {
		super(context);
		mPageView = pageview;
		mContext = context;
		mContentHandler = ((BookActivity) mContext).getContentHandler();
	}

	/**
	 * An info is kept when any TextLayout tag p satisfies sp <= p <= ep; for example, sp=3 and
	 * ep=5 is kept on a page holding paragraphs 4 and 5. Every TextLayout tag is cast to Integer,
	 * so each must carry one.
	 */
	public void setLayouts(ArrayList<ContentLayout> layouts) {
		if (layers != null) {
			layers.clear();
		} else {
			layers = new HashSet<Layer>();
		}
		// Clears recorded tags so addSelectInfo cannot reuse a range from the previous page.
		mPStart = NONE;
		mPEnd = NONE;
		currentLayer = null;
		this.contentLayouts = layouts;
		layers = new HashSet<SelectorView.Layer>();
		HashSet<SelectorInfo> selectorInfos = mContentHandler
				.getSelectorInfos();
		for (SelectorInfo info : selectorInfos) {

			boolean isHold=false;
			for (ContentLayout cl : contentLayouts) {
				if (cl instanceof TextLayout) {
					int p =(Integer) cl.getTag();
					if(p >= info.sp && p<=info.ep){
						isHold=true;
						break;
					}
				}
			}
			if (isHold) {
				Layer layer = new Layer();
				layer.setInfo(info);
				layers.add(layer);
			}
		}
	}

	/**
	 * Drops the layer, its remark and its info from the shared set, so the next setLayouts does
	 * not rebuild it.
	 */
	public void removeCurrentLayer() {
		layers.remove(currentLayer);
		mPageView.removeRemark(currentLayer);
		HashSet<SelectorInfo> selectorInfos = mContentHandler
				.getSelectorInfos();
		System.out.println("removeCurrentLayer===="+currentLayer);
		if (currentLayer != null) {
			selectorInfos.remove(currentLayer.info);
		}
	}

	private void changeViewPosition(View v, Rect rect, int offsetY,
			boolean right) {
		// Margins are in parent coordinates, hence adding this view's left and top. With right
		// false the handle's right edge meets rect.left; with right true its left edge meets
		// rect.right; both sit under rect.bottom.
		ViewGroup.MarginLayoutParams lay = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		lay.leftMargin = right ? rect.right + getLeft() : rect.left - lay.width+getLeft();
		lay.topMargin = rect.bottom + offsetY+getTop();
		v.setVisibility(View.VISIBLE);
		v.setLayoutParams(lay);
	}

	public void selectLayer(Layer layer) {
		if (layer != null) {
			// Start handle goes under the first rect, end handle under the last; a layer with no
			// rects leaves the handles where they were.
			ArrayList<Rect> rects = layer.rects;
			if (rects != null && rects.size() > 0) {
				Rect rect = rects.get(0);
				changeViewPosition(mPageView.startNonius, rect, 0, false);
				Rect last = rects.get(rects.size() - 1);
				changeViewPosition(mPageView.endNonius, last, 0, true);
			}
		}
	}

	public void adjustNoniusPosition() {
		selectLayer(currentLayer);
	}

	public boolean selectLayer(int x, int y) {
		if (layers != null) {
			// HashSet order decides which of several overlapping layers is picked.
			for (Layer l : layers) {
				if (l.isContain(x, y)) {
					currentLayer = l;
					selectLayer(currentLayer);
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Accumulates layout heights so offsetY ends as the top of the layout holding y. The matching
	 * rect is returned in that layout's own coordinates; y in a non-text layout or between lines
	 * gives null. Example: heights 100 and 200 with y=150 skip the first, offsetY=100, and a rect
	 * spanning 40..60 matches as 140..160.
	 */
	public Rect getLegalRegion(int y) {
		int currentHeight = 0;
		int offsetY = 0;
		for (ContentLayout contentLayout : contentLayouts) {
			currentHeight += contentLayout.getHeight(mPageView);
			if (y > currentHeight) {
				offsetY += contentLayout.getHeight(mPageView);
			} else if (contentLayout instanceof TextLayout) {
				ArrayList<Rect> rects = ((TextLayout) contentLayout)
						.getTextRects();
				for (Rect rect : rects) {
					int top = offsetY + rect.top;
					int bottom = offsetY + rect.bottom;
					if (y >= top && y <= bottom) {
						return rect;
					}
				}
				return null;
			} else {
				break;
			}
		}
		return null;
	}

	/**
	 * Same walk, but x must also fall inside, and a new Rect shifted into page coordinates is
	 * returned.
	 */
	public Rect getLegalRegion(int x, int y) {
		int currentHeight = 0;
		int offsetY = 0;
		for (ContentLayout contentLayout : contentLayouts) {
			currentHeight += contentLayout.getHeight(mPageView);
			if (y > currentHeight) {
				offsetY += contentLayout.getHeight(mPageView);
			} else if (contentLayout instanceof TextLayout) {
				ArrayList<Rect> rects = ((TextLayout) contentLayout)
						.getTextRects();
				for (Rect rect : rects) {
					int top = offsetY + rect.top;
					int bottom = offsetY + rect.bottom;
					if ((y >= top && y <= bottom)
							&& (x >= rect.left && x <= rect.right)) {
						Rect rect1 = new Rect();
						rect1.left = rect.left;
						rect1.top = top;
						rect1.right = rect.right;
						rect1.bottom = bottom;
						return rect1;
					}
				}
				return null;
			} else {
				break;
			}
		}
		return null;
	}

	/**
	 * NONE marks that no paragraph tag has been recorded.
	 */
	static final int NONE = -1;
	int mPStart = NONE;
	int mPEnd = NONE;

	public boolean showNonius(int x, int y) {
		// While a handle is being dragged, the touch counts as handled and nothing moves.
		if (mPageView.currentNonius != null) {
			return true;
		}
		Rect rect = getLegalRegion(x, y);
		if (rect != null) {

			changeViewPosition(mPageView.startNonius, rect, 0, false);
			changeViewPosition(mPageView.endNonius, rect, 0, true);
			if (layers == null) {
				layers = new HashSet<Layer>();
			}
			// A fresh empty layer becomes current; addSelectInfo later gives it its info.
			currentLayer = new Layer();
			layers.add(currentLayer);
			return true;
		}
		return false;
	}

	public void operateSelectInfo() {
		removeSelectInfo(currentLayer);
	}

	/**
	 * The Layer object survives, so callers can re-add it after replacing its info.
	 */
	public void removeSelectInfo(Layer layer) {
		HashSet<SelectorInfo> selectorInfos = mContentHandler
				.getSelectorInfos();

		if (layer != null) {
			if (layers != null && layers.size() > 0) {
				layers.remove(layer);
			}
			if (selectorInfos != null && selectorInfos.size() > 0) {
				selectorInfos.remove(layer.info);
			}
		}
	}

	public void addSelectInfo() {
		HashSet<SelectorInfo> selectorInfos = mContentHandler
				.getSelectorInfos();
		if (mPStart != NONE && mPEnd != NONE) {
			SelectorInfo information = null;
			// sp and sloc come from the layout tagged mPStart, ep and eloc from the one tagged
			// mPEnd, using each layout's select offsets.
			for (ContentLayout contentLayout : contentLayouts) {
				if (contentLayout instanceof TextLayout) {
					if (mPStart == (Integer) contentLayout.getTag()) {
						if (information == null) {
							information = new SelectorInfo();
						}
						information.sp = mPStart;
						information.sloc = ((TextLayout) contentLayout)
								.getSelectStar();
					}
					if (mPEnd == (Integer) contentLayout.getTag()) {
						if (information == null) {
							information = new SelectorInfo();
						}
						information.ep = mPEnd;
						information.eloc = ((TextLayout) contentLayout)
								.getSelectEnd();
					}
				}
			}
			// Reset so a later call with no new drag takes the else branch.
			mPStart = NONE;
			mPEnd = NONE;
			if (information != null) {
				Iterator<SelectorInfo> iterator = selectorInfos.iterator();
				SelectorInfo info1;
				info1 = information;
				// Fold every stored selection overlapping the new one into it
				while (iterator.hasNext()) {
					SelectorInfo info2 = iterator.next();
					// info1 grows with each merge, so a stored range overlapping the widened span
					// is folded in as well.
					SelectorInfo merged = merge(info1, info2);
					if (merged != null) {
						info1 = merged;
						information = merged;
						for (Layer layer : layers) {
							if (layer.info == info2) {
								// The break follows straight after removal, so the for-each
								// iterator over layers is not advanced after the set changes.
								layers.remove(layer);
								// When two noted selections merge, both notes are kept, joined by
								// a newline. A single note is carried over, and the current layer's
								// own stored range keeps its note once.
								if (currentLayer.info.n == null
										|| layer.info.n == null) {
									if (currentLayer.info.n == null
											&& layer.info.n != null) {
										currentLayer.info.n = layer.info.n;
									}
								} else if (layer != currentLayer) {
									currentLayer.info.n = currentLayer.info.n
											+ "\n" + layer.info.n;
								}
								mPageView.removeRemark(layer);
								break;
							}
						}

						// Removal through the iterator is the only allowed change to selectorInfos
						// during this loop.
						iterator.remove();
					}
				}

				if (currentLayer != null) {
					// Taken out first because setInfo replaces the layer's info, so the old info
					// must leave the shared set before the merged one goes in.
					removeSelectInfo(currentLayer);
					if (currentLayer.info != null) {
						// Colour, underline flag and note carry over from the layer's previous
						// info into the new range.
						information.c = currentLayer.info.c;
						information.l = currentLayer.info.l;
						information.n = currentLayer.info.n;
					}

					currentLayer.setInfo(information);
					layers.add(currentLayer);
					if (!TextUtils.isEmpty(currentLayer.info.title)) {
						selectorInfos.add(currentLayer.info);
					}
				}

			}
		} else {
			// No range was dragged: the current layer is stored again with its existing info, for
			// example after only its style or note changed.
			if (currentLayer != null) {
				removeSelectInfo(currentLayer);
				layers.add(currentLayer);
				if (!TextUtils.isEmpty(currentLayer.info.title)) {
					selectorInfos.add(currentLayer.info);
				}
			}
		}

	}

	private SelectorInfo merge(SelectorInfo info1, SelectorInfo info2) {
		boolean overlaps = false;
		SelectorInfo selectorInfo = null;
		// Each endpoint becomes paragraph + offset / divisor, so endpoints in different paragraphs
		// compare on one float axis.
		int loc = Utils.getMax(info1.eloc, info1.sloc, info2.eloc, info2.sloc);

		float divisor = getDivisor(loc);

		float s1 = info1.sp + info1.sloc / divisor;
		float e1 = info1.ep + info1.eloc / divisor;
		float s2 = info2.sp + info2.sloc / divisor;
		float e2 = info2.ep + info2.eloc / divisor;

		// negative product means the two ranges overlap
		float s = (s1 - e2) * (e1 - s2);
		if (s < 0) {
			overlaps = true;
		}
		if (overlaps) {
			if (selectorInfo == null) {
				selectorInfo = new SelectorInfo();
			}
			selectorInfo.sp = s1 < s2 ? info1.sp : info2.sp;
			selectorInfo.sloc = s1 < s2 ? info1.sloc : info2.sloc;
			selectorInfo.ep = e1 < e2 ? info2.ep : info1.ep;
			selectorInfo.eloc = e1 < e2 ? info2.eloc : info1.eloc;
		}

		return selectorInfo;
	}

	// smallest power of 100 that scales loc down to at most 1
	private float getDivisor(int loc) {
		// Example: loc 250 runs 250 to 2.5 to 0.025, so the divisor is 10000 and offset 250 in
		// paragraph 3 maps to 3.025.
		float[] params = { loc, 1 };
		while (params[0] > 1) {
			params[1] = params[1] * 100;
			params[0] = params[0] / 100;
		}
		return params[1];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (contentLayouts != null) {
			selectHistoryText(canvas);
			// The live selection is traced only during a touch other than ACTION_UP and only when
			// a current layer exists.
			if (mPageView.currentTouchAction != PageView.ACTION_NONE
					&& currentLayer!=null && mPageView.currentTouchAction!=MotionEvent.ACTION_UP) {
				selectText(canvas);
			}
		}
	}

	private void selectHistoryText(Canvas canvas) {
		for (Layer layer : layers) {
			if (layer == currentLayer) {
				// Before painting the current layer, PageView searches its range by paragraphs and
				// offsets.
				mPageView.searchFirstLink(layer.info.sp,layer.info.ep,layer.info.sloc,layer.info.eloc);
			}
			drawSelector(canvas, layer.rects, layer);
		}
	}

	private void drawSelector(Canvas canvas, ArrayList<Rect> rects, Layer layer) {
		for (Rect rect : rects) {
			// The underline runs along each rect's bottom; the fill uses info.c, a hex colour
			// without '#', at the handler's alpha on the layer's shared paint.
			if (layer.info.l) {
				canvas.drawLine(rect.left, rect.bottom, rect.right,
						rect.bottom, mContentHandler.getSelectLinePaint());
			}
			if (layer.info.c != null) {
				layer.paint.setColor(Color.parseColor("#" + layer.info.c));
				layer.paint.setAlpha(mContentHandler.getAlpha());
				canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom,
						layer.paint);
			}
		}
	}

	/**
	 * Returns the tops and inner x edges of both noniuses relative to this view.
	 */
	private int[] getNoniusCoords(View startNonius, View endNonius) {
		// Order: start top, end top, start's right edge, end's left edge.
		int[] result = new int[] {
				startNonius.getTop()- getTop(),
				endNonius.getTop() - getTop(),
				(startNonius.getLeft() +startNonius.getWidth() -getLeft()),
				endNonius.getRight() - endNonius.getWidth()-getLeft() };
		// Each call also resets the handle backgrounds to the left and right icons.
		startNonius.setBackgroundResource(R.drawable.ico_left);
		endNonius.setBackgroundResource(R.drawable.ico_right);
		return result;

	}

	private void selectText(Canvas canvas) {
		int[] coords = getNoniusCoords(mPageView.startNonius, mPageView.endNonius);
		int startX = coords[2];
		int endX = coords[3];
		
		int offsetY = 0;
		int offsetY1=0;
		canvas.save();
		mPStart = NONE;
		mPEnd = NONE;
		
		// Clips the handle span to each layout: a layout starting after the start handle begins at
		// 0,0, and one ending above the end handle selects to its bottom with endX WRAP_CONTENT.
		// Example: heights 100 and 100, start top 50, end top 150: the first uses startY 50 and
		// endY 100, the second startY 0 and endY 50.
		for (ContentLayout contentLayout : contentLayouts) {
			startX = coords[2];
			endX = coords[3];
			int startY = coords[0];
			int endY = coords[1];
			
			// Translations accumulate, so only the previous layout's height is added; save and
			// restore undo the total.
			canvas.translate(0, offsetY1);
			if (startY <= offsetY + contentLayout.getHeight(mPageView)) {
				if (startY < offsetY) {
					startY = 0;
					startX = 0;
				} else {
					startY = startY - offsetY;
				}
				if ((offsetY + contentLayout.getHeight(mPageView)) >= endY) {
					endY = endY - offsetY;
				} else {
					endY = contentLayout.getHeight(mPageView);
				}
				
				if (coords[1] > (offsetY + contentLayout.getHeight(mPageView))) {
					endX = TextLayout.WRAP_CONTENT;
				}
				if (endY > 0 && contentLayout instanceof TextLayout) {
					
					ArrayList<Rect> rects = ((TextLayout) contentLayout).selectorText(mPageView, startX, endX, startY, endY);
					if (rects.size() > 0) {
						
						drawSelector(canvas, rects, currentLayer);
						// The first layout that yields rects fixes mPStart and the note anchor in
						// parent coordinates; each later one moves mPEnd.
						if (mPStart == NONE) {
							mPStart = (Integer) contentLayout.getTag();
							
							Rect rect = rects.get(0);
							mPageView.setCurrentNoteCoord(rect.left+getLeft(), rect.top+getTop()+ offsetY);
						}
						mPEnd = (Integer) contentLayout.getTag();
						mContentHandler.isChange = true;
					}
				}
			}
			
			offsetY1 = contentLayout.getHeight(mPageView);
			offsetY += offsetY1;
		}
		
		canvas.restore();
	}

	
	public void save() {
	}

	class Layer {
		ArrayList<Rect> rects;
		String content;
		Paint paint;
		SelectorInfo info;

		/**
		 * New layers start with an empty info, the handler's current colour and no underline.
		 */
		public Layer() {
			this.rects = new ArrayList<Rect>();
			this.content = "";
			paint = mContentHandler.getSelectPaint();
			info = new SelectorInfo();

			setPaintColor(mContentHandler.getColorString(mContentHandler
					.getCurrentColorPosition()));
			setPaintLine(false);
		}

		public void setPaintColor(String colorstr) {
			if (colorstr != null) {
				info.c = colorstr;
				// If '#' appears anywhere, the first character is dropped, so "#FF0000" becomes
				// "FF0000".
				if (info.c.contains("#")) {
					info.c = info.c.substring(1);
				}
			}
		}

		public void setPaintLine(boolean bl) {
			info.l = bl;
		}

		public void setInfo(SelectorInfo info) {
			rects.clear();
			this.info = info;
			setPaintColor(info.c);
			content = "";
			int offsetY = 0;
			for (int i = 0; i < contentLayouts.size(); i++) {
				ContentLayout contentLayout = contentLayouts.get(i);
				if (contentLayout instanceof TextLayout) {
					int pid = (Integer) contentLayout.getTag();
					// The first paragraph starts at sloc and others at 0; the last ends at eloc
					// and others at CONTENT_END. Rects are shifted down by the heights of earlier
					// layouts.
					if ((pid >= info.sp) && (pid <= info.ep)) {
						ArrayList<TextLayout.SelectTextInfo> textInfos = ((TextLayout) contentLayout)
								.getSelectorTextInfo(mPageView, pid == info.sp ? info.sloc
										: 0, pid == info.ep ? info.eloc : TextLayout.CONTENT_END);
						for (TextLayout.SelectTextInfo textinfo : textInfos) {
							Rect selectRect = new Rect();
							selectRect.top = textinfo.rect.top + offsetY;
							selectRect.bottom = textinfo.rect.bottom + offsetY;
							selectRect.left = textinfo.rect.left;
							selectRect.right = textinfo.rect.right;
							rects.add(selectRect);
							content += textinfo.text;
						}
						info.chapter = mContentHandler.getChapter();
						// Title is the first 16 characters of the collected text; addSelectInfo
						// stores the info only when this is non-empty.
						info.title = content.substring(0,
								content.length() > 16 ? 16 : content.length());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						info.t = sdf.format(new Date());
					}
				}
				offsetY += contentLayout.getHeight(mPageView);
			}
			if (info.n != null) {
			    // Before this view has been measured, the remark waits for the next global layout,
			    // and the listener then removes itself.
			    if(getWidth() == 0){
			        getViewTreeObserver().addOnGlobalLayoutListener(
			                new ViewTreeObserver.OnGlobalLayoutListener() {
			                    @Override
			                    public void onGlobalLayout() {
			                        mPageView.addRemark(Layer.this);
			                    getViewTreeObserver()
			                            .removeGlobalOnLayoutListener(this);
			                    }
			                });
			    }else{
			        mPageView.addRemark(this);
			    }
			}
		}

		/**
		 * Page-coordinate hit test with inclusive edges.
		 */
		public boolean isContain(int x, int y) {
			for (Rect rect : rects) {
				if (x >= rect.left && x <= rect.right) {
					if (y >= rect.top && y <= rect.bottom) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
