/*
 * Shows the detail page for the single book whose id arrives in the launching intent. It asks
 * DataLoader for the book's info and for a list of related books, and both replies come back
 * through taskFinished(TaskType, Object). The info reply is kept in mJsonObjec and drives
 * initView, which inflates a fresh layout, fills it, and picks each button's label and action from
 * the needbuy value and a comparison of the server and local versions. The related-books strip is
 * drawn by initIntroduceView only once a layout exists, so the two replies may arrive in either
 * order. Downloads and video playback pass through operate, which checks the network type and a
 * saved preference, and a finished download relabels the main button through the CCLFileTransfer
 * callbacks.
 */
package com.lorrazo.cclebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.widget.BaseTransparentDialog;
import com.lorrazo.cclebook.adapter.ContentAdapter;
import com.lorrazo.cclebook.data.CCLFileTransfer;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LanguageUtils;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.HorizontalListView;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends NavigationActivity implements CCLFileTransfer.Listener {

	/**
	 * Set to true only when a CCLFileTransfer download reports completion, and never reset here.
	 * The buy-button handler reads it so that a book with an update opens instead of downloading
	 * again.
	 */
	boolean mDownFinish = false;

	/**
	 * Parts of the "category" field split on commas. getClickableSpan reads this together with
	 * categoryText, so initView must set both before building the span.
	 */
	String[] category;

	String categoryText;

	View mMainLayout;
	/**
	 * Book info from the latest TaskType_Info reply. It stays null until that reply arrives, or if
	 * the reply is not a JSONObject, and initView returns early while it is null.
	 */
	JSONObject mJsonObjec;

	String mId;
	BroadcastReceiver mBroadcastReceiver;

	TextView tv_intro_more;

	HorizontalListView mIntro_listview;

	BaseTransparentDialog tipDialog;
	View tip_view;
	
	/**
	 * The "books" array from the keywordbooks reply. While it is null or empty the recommendation
	 * section stays hidden.
	 */
	JSONArray mIntroJsonArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CCLebookApp) getApplication()).addActivity(this);

		
		setContentView(R.layout.activity_book_detail);
		
	
		((TextView) findViewById(R.id.textView_title))
				.setText(getString(R.string.page_title_5));

		// The launching intent must carry an "id" string extra. Every request, download path and
		// broadcast check in this class uses this value.
		mId = getIntent().getExtras().getString("id");
		loadData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Broadcast_Update_Needbuy");
		// Refetches this book's info when another screen reports a purchase-state change for the
		// same id, and the reply rebuilds the whole page through initView. Nothing is sent until
		// the first info reply has arrived, so an early broadcast does not add a second request.
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("update book detail needbuy id="
						+ intent.getStringExtra("id"));
				if (mJsonObjec != null
						&& mId.equals(intent.getStringExtra("id"))) {
					DataLoader.getInstance(BookDetailActivity.this).startTask(
							DataLoader.getParamsOfInfo(mId), BookDetailActivity.this);
				}
			}
		};
		// Paired with the unregisterReceiver call in onDestroy, which expects this registration to
		// have happened.
		registerReceiver(mBroadcastReceiver, filter);

	}

	@Override
	public void loadData() {
		super.loadData();
		DataLoader.getInstance(this).startTask(
				DataLoader.getParamsOfInfo(mId), this);
		DataLoader.getInstance(this).startTask(
				DataLoader.getParamsOfKeywordbooks(mId), this);
	}

	/**
	 * Tells listening screens to refresh the bookshelf. clkListener calls it only on paths that
	 * end with break, so branches that return early skip it.
	 */
	private void notifyBookself() {
		Intent broadintent = new Intent();
		broadintent.setAction("Broadcast_Refresh_Bookself");
		sendBroadcast(broadintent);
	}

	/**
	 * Rebuilds the page from scratch on every info reply. It inflates a new layout and, at the
	 * end, swaps it into the ScrollView in place of the previous one.
	 */
	public void initView() {
		if (mJsonObjec == null) {
			return;
		}
		findViewById(R.id.bd_image_line).setVisibility(View.VISIBLE);

		mMainLayout = View.inflate(this, R.layout.bookdetail_l1, null);
		// The intro views belong to the layout they were found in, so a new layout finds them again.
		tv_intro_more = null;
		mIntro_listview = null;
		List<View> btnList = new ArrayList<View>();

		new ArrayList<View>();
		final View viewlandscape = findViewById(R.id.video_layout);

		// A "videobook" value of 1 marks a video title. This shows the video badge and, later,
		// swaps the buy label for a play action.
		final boolean isVideo = mJsonObjec.optInt("videobook") == 1 ? true
				: false;
				
		viewlandscape.setVisibility(View.GONE);
		findViewById(R.id.bd_image_line).setVisibility(View.GONE);
		
		ImageConfigs.displayImage(mJsonObjec.optString("picurl"),(ImageView) mMainLayout
				.findViewById(R.id.book_picurl_iv));

		mMainLayout.findViewById(R.id.view_video).setVisibility(
				isVideo ? View.VISIBLE : View.GONE);
		
		//显示顶部图片
		showTopPic(!TextUtils.isEmpty(mJsonObjec.optString("bannerpicurl")), mJsonObjec.optString("bannerpicurl"));
			
		// 显示图书简介
		WebView wv = (WebView) mMainLayout.findViewById(R.id.bd_content_text);

		// The description is loaded as HTML, so CRLF pairs become <br>. When it contains
		// "<style>body{", the rule is inserted 12 characters in, which is exactly past that
		// marker. For example, "<style>body{color:red}" becomes
		// "<style>body{word-wrap:break-word;color:red}".
		String summarys = mJsonObjec.optString("desc").replaceAll("\r\n",
				"<br>");
		StringBuffer sb = new StringBuffer(summarys);
		int styleIndex = summarys.indexOf("<style>body{");
		if (styleIndex != -1) {
			summarys = sb.insert(styleIndex + 12,
					"word-wrap:break-word;").toString();
		}

		wv.loadDataWithBaseURL(null, summarys, "text/html", "utf-8", null);
		wv.setBackgroundColor(Color.TRANSPARENT);

		// Searches for the clicked view's tag, so each view that uses this listener stores its
		// search text as the tag. For the book name, the tag is the raw "name" field rather than
		// the converted text on screen.
		OnClickListener textClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookDetailActivity.this, SearchActivity.class);
				intent.putExtra("searchName", v.getTag() + "");
				startActivity(intent);

			}
		};

		// 显示书名
		TextView book_name = (TextView) mMainLayout.findViewById(R.id.bd_book_name);
		book_name.setText(LanguageUtils.converText(mJsonObjec.optString("name"),mJsonObjec.optString("en_name")));
		book_name.setOnClickListener(textClickListener);
		book_name.setTag(mJsonObjec.optString("name"));
		
		// 显示出版社
		TextView concern = (TextView) mMainLayout.findViewById(R.id.bd_book_concern);
		concern.setText(mJsonObjec.optString("publisher"));
		concern.setTag(mJsonObjec.optString("publisher"));
		concern.setOnClickListener(textClickListener);
		
		// The listener below indexes this array with the view's Integer tag, so each author view's
		// tag must be its position in the array.
		final String[] authorList = LanguageUtils.converText(mJsonObjec.optString("author"),mJsonObjec.optString("en_author")).split(",");

		// 添加点击事件
		OnClickListener authorClkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch(authorList[((Integer) v.getTag()).intValue()]);
			}
		};
		
		// 显示作者
		TableLayout tableLayout = (TableLayout) mMainLayout
				.findViewById(R.id.author_list);
		tableLayout.removeAllViews();
		// At most three authors are shown, and the third gets "..." when more exist. For example,
		// "A,B,C,D" shows A, B and "C...".
		for (int i = 0; i < authorList.length; i++) {
			if (i < 3) {
				TextView tView = new TextView(this);
				tView.setTextSize(14);
				tView.setTag(i);

				tView.setOnClickListener(authorClkListener);
				tView.setLines(2);
				tView.setEllipsize(TruncateAt.valueOf("END"));
				if (i == 2 && authorList.length > 3) {
					tView.setText(authorList[i] + "...");
				} else {
					tView.setText(authorList[i]);
				}

				tableLayout.addView(tView);
			}
		}

		// split always returns at least one element, so an empty "mark" still produces one empty
		// label.
		final String[] label = mJsonObjec.optString("mark").split(",");
		LinearLayout labeL = (LinearLayout) mMainLayout
				.findViewById(R.id.label_list1);
		labeL.removeAllViews();

		OnClickListener labelClkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch(label[((Integer) v.getTag()).intValue()]);
			}
		};

		for (int i = 0; i < label.length; i++) {
			TextView tView = new TextView(this);
			tView.setText(label[i]);
			tView.setTextSize(16);
			tView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			labeL.addView(tView);
			tView.setTag(i);

			tView.setOnClickListener(labelClkListener);
			// Places a "/" separator view between labels but not after the last one.
			if (i != label.length - 1) {
				TextView t = new TextView(this);
				t.setText("/");
				labeL.addView(t);
			}

		}

		StringBuffer str = new StringBuffer();
		category = mJsonObjec.optString("category").split(",");
		// Joins the categories with "/", so "Art,History" becomes "Art/History". getClickableSpan
		// locates each name in this text.
		for (int i = 0; i < category.length; i++) {
			str.append(category[i]);
			if (i != category.length - 1)
				str.append("/");

		}

		categoryText = str.toString();
		TextView categoryL = (TextView) mMainLayout.findViewById(R.id.bd_book_classify);
		categoryL.setText(getClickableSpan());
		// Without LinkMovementMethod, the clickable spans in this TextView would not receive taps.
		categoryL.setMovementMethod(LinkMovementMethod.getInstance());
		
		// 立即购买按钮的显示
		TextView buyBtn = (TextView) mMainLayout.findViewById(R.id.bd_buy_textview);
		buyBtn.setTextColor(Color.parseColor("#cccccc"));
		final String needBuy = mJsonObjec.optString("needbuy");

		float newV = 0;
		float localV = 0;
		boolean hasUpdate = false;
		// An empty server version sets newV to -1, which can never exceed localV, so such a book
		// never shows an update.
		if (mJsonObjec.optString("version").equalsIgnoreCase("")) {
			newV = -1;
		} else {
			try {
				// If the version does not parse, newV stays 0.
				newV = Float.parseFloat(mJsonObjec.optString("version")); // 当前书籍的版本
			} catch (Exception e) {
			}
			String bookPath = CacheHandler.getInstance().getBookDir(this, null) + "/" + mId;
			try {
				JSONObject bookVersion = new JSONObject(Utils.readJsonFile(bookPath, "version.json"));
				// If version.json is missing or unreadable, localV stays 0, so any positive server
				// version counts as an update. For example, server "1.2" with no local file gives
				// 1.2 > 0, and hasUpdate is true.
				localV = Float.parseFloat(bookVersion.optString("version")); // 本地的版本
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (newV > localV) {
			hasUpdate = true;
		} else {
			hasUpdate = false;
		}
		// Final copy so the click listener below can read it.
		final boolean hasBookUpdate = hasUpdate;

		// 1可读 ， 0不可读,2免费
		if (needBuy.equalsIgnoreCase("2")) {
			// A free book offers update, open or free download depending on whether a local copy
			// exists and whether it is older than the server copy.
			if (CacheHandler.checkBookExistCach(this, mJsonObjec.optString("id"))) { // 免费本地存在缓存
				if (hasUpdate) {
					buyBtn.setText(getResources().getString(R.string.book_update));
				} else {
					buyBtn.setText(getResources().getString(R.string.open));
				}
			} else {
				buyBtn.setText(getResources().getString(R.string.free_download));
			}
			mMainLayout.findViewById(R.id.buytext).setVisibility(View.GONE); // 购买价格文字
			mMainLayout.findViewById(R.id.line_buy).setVisibility(View.GONE); 
			mMainLayout.findViewById(R.id.bd_btn_wish_list).setVisibility(View.GONE); // 加入愿望清单按钮

		} else if (needBuy.equalsIgnoreCase("1")) { // 已购买
			if (CacheHandler.checkBookExistCach(this, mJsonObjec.optString("id"))) { // 购买本地存在缓存
				if (hasUpdate) {
					buyBtn.setText(getResources().getString(R.string.book_update));
				} else {
					buyBtn.setText(getResources().getString(R.string.open));
				}
			} else {
				buyBtn.setText(getResources().getString(R.string.download));
			}

			mMainLayout.findViewById(R.id.line_buy).setVisibility(View.GONE); 
			mMainLayout.findViewById(R.id.buytext).setVisibility(View.GONE); // 购买价格文字
			mMainLayout.findViewById(R.id.bd_btn_try_read).setVisibility(View.GONE); // 试读按钮
			mMainLayout.findViewById(R.id.bd_btn_wish_list).setVisibility(View.GONE); // 加入愿望清单按钮

		} else if (needBuy.equalsIgnoreCase("0")) { // 未购买
			// An unpurchased book shows the currency label followed by its price, in a highlight
			// color instead of the default grey.
			buyBtn.setText(getResources().getString(R.string.hk$)+ mJsonObjec.optString("price").toString());
			buyBtn.setTextColor(Color.parseColor("#C6B971"));

		}

		// Buttons are tagged 0 (try-read), 1 (wish list) and 2 (buy) by the loop that attaches
		// this listener, in btnList order.
		OnClickListener clkListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = ((Integer) v.getTag()).intValue();
				switch (index) {
				case 0: // 试读
					if (mJsonObjec == null) {
						break;
					}

					// Try-read is refused when there is no sample, unless the book is free.
					if (mJsonObjec.optString("hassample").equals("0")
							&& !mJsonObjec.optString("needbuy").toString()
									.equals("2")) {
						Toast.makeText(BookDetailActivity.this,
								getString(R.string.not_exist_tryread),
								Toast.LENGTH_SHORT).show();
						return;
					}
					DataLoader.tryRead(BookDetailActivity.this, mJsonObjec,mId, true);
					break;

				case 1: // 愿望清单
					// Sends the favourite request only when neither the server flag nor the local
					// cache marks the book. Setting "isfav" locally right away makes a second tap
					// show the already-in-list toast without waiting for the reply.
					if (!mJsonObjec.optString("isfav").equals("1")
							&& !CacheHandler.getInstance().isFavExit(
									mJsonObjec)) {
						DataLoader
								.getInstance(BookDetailActivity.this)
								.startTask(
										DataLoader
												.getParamsOfFav(mJsonObjec),
										BookDetailActivity.this);

						((Button) mMainLayout.findViewById(R.id.bd_btn_wish_list))
								.setBackgroundResource(R.drawable.bd_btn_inwish_selector);

						try {
							mJsonObjec.put("isfav", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						Toast.makeText(BookDetailActivity.this,
								getResources().getString(R.string.exist_wishlist),
								Toast.LENGTH_SHORT).show();
						return;
					}
					break;

				case 2: // 立即购买
					if (needBuy.equalsIgnoreCase("2")) { // 免费的
						// A free book with an update opens if a download finished during this
						// visit. Otherwise operate(0) runs freeDownLoad, possibly after a network
						// prompt, and freeDownLoad clears the old copy first.
						if (hasBookUpdate) { // 有更新
							if (mDownFinish) { // 下载完成，直接打开书
								DataLoader.tryRead(BookDetailActivity.this,mJsonObjec, mId, true);
								return;
							} else { // 没下载完成
								Bundle bundle = new Bundle();
								bundle.putString("version", mJsonObjec.optString("version"));
								bundle.putString("Id", mId);
								operate(0, bundle);
							}
						} else { // 无更新
							// A free book with no update opens from cache when it exists.
							// Otherwise a download starts directly without the network prompt.
							if (CacheHandler.checkBookExistCach(BookDetailActivity.this,mId)) { // 本地存在缓存
								DataLoader.tryRead(BookDetailActivity.this,mJsonObjec, mJsonObjec.optString("id"),true);
							} else {
								Toast.makeText(BookDetailActivity.this,R.string.message_start_download,Toast.LENGTH_LONG).show();
								CCLFileTransfer.getInstance().startDownLoadTask(BookDetailActivity.this,
										DataLoader.getDownLoadUrl(mId),mId, mJsonObjec.optString("version"), BookDetailActivity.this);
								return;
							}
						}
					} else if (needBuy.equalsIgnoreCase("0")) { // 未购买
						// With no token, DataLoader.buyBook handles the missing login. Otherwise
						// dialog 1000 is shown while the server rechecks whether purchase is still
						// needed, and taskFinished removes it when any reply arrives.
						if (DataLoader.getInstance(BookDetailActivity.this).getToken() == null) {
							DataLoader.buyBook(BookDetailActivity.this);
							return;
						}

						showCustomDialog(1000);
						DataLoader.getInstance(BookDetailActivity.this)
								.startTask(
										DataLoader
												.getCheckIfNeedBuy(mId),
										BookDetailActivity.this);

					} else if (needBuy.equalsIgnoreCase("1")) { // 已购买

						if (hasBookUpdate) { // 有更新
							if (mDownFinish) { // 下载完成，直接打开书
								DataLoader.tryRead(BookDetailActivity.this,mJsonObjec, mId, true);
								return;
							} else { // 没下载完成
								Toast.makeText(BookDetailActivity.this,R.string.message_start_download,Toast.LENGTH_LONG).show();
								// A purchased book with an update loses both its extracted folder
								// and its .epub archive before the new version downloads.
								String bookPath = CacheHandler.getInstance()
										.getBookDir(BookDetailActivity.this, null) + "/" + mId;
								CacheHandler.getInstance().deleteDir(bookPath); // 删除原来的
								File eFile = new File(bookPath + ".epub");
								if (eFile.exists()) {
									eFile.delete(); // 删除原来的压缩文件
								}
								CCLFileTransfer.getInstance().startDownLoadTask(BookDetailActivity.this, 
															DataLoader.getDownLoadUrl(mId), 
															mId, mJsonObjec.optString("version"), 
															BookDetailActivity.this);
							}
						} else {// 无更新
							if (CacheHandler.checkBookExistCach(BookDetailActivity.this,mId)) {
								DataLoader.tryRead(BookDetailActivity.this,mJsonObjec, mId, true);
							} else {
								Toast.makeText(BookDetailActivity.this,R.string.message_start_download,Toast.LENGTH_LONG).show();
								CCLFileTransfer.getInstance().startDownLoadTask(BookDetailActivity.this,
										DataLoader.getDownLoadUrl(mId),mId, mJsonObjec.optString("version"), BookDetailActivity.this);
								return;
							}

						}
					}
					break;
				}

				notifyBookself();

			}
		};

		btnList.add(mMainLayout.findViewById(R.id.bd_btn_try_read));
		btnList.add(mMainLayout.findViewById(R.id.bd_btn_wish_list));
		btnList.add(mMainLayout.findViewById(R.id.bd_btn_buy));
		if (mJsonObjec.optString("hassample").equals("0")) {
			// INVISIBLE hides try-read but keeps its space in the layout, while the free-book and
			// hasTryRead checks below remove it entirely with GONE.
			btnList.get(0).setVisibility(View.INVISIBLE);
		}

		if (CacheHandler.getInstance().isFavExit(mJsonObjec)) {
			btnList.get(1).setBackgroundResource(R.drawable.bd_btn_inwish_selector);
		}

		if (mJsonObjec.optString("needbuy").toString().equals("2")) { // 免费
			((Button) mMainLayout.findViewById(R.id.bd_btn_try_read)).setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		// A missing "hasTryRead" extra defaults to true, so only an explicit false hides the
		// button.
		if (null != intent && !intent.getBooleanExtra("hasTryRead", true)) { // hasTryRead 为 false 时不显示试读
			mMainLayout.findViewById(R.id.bd_btn_try_read).setVisibility(View.GONE);
		}

		if (mJsonObjec.optString("isfav").equals("1") || CacheHandler.getInstance().isFavExit(mJsonObjec)) {
			btnList.get(1).setBackgroundResource(R.drawable.bd_btn_inwish_selector);
		}

		// The tags set here are the indexes that clkListener switches on.
		for (int i = 0; i < btnList.size(); i++) {
			btnList.get(i).setTag(i);
			btnList.get(i).setClickable(true);
			btnList.get(i).setOnClickListener(clkListener);
		}

		// For a video that is not unpurchased, the label view gets its own listener that plays the
		// video. It uses the first non-empty of address, address1 and address2, and does nothing
		// when all three are empty.
		if ((isVideo && !needBuy.equalsIgnoreCase("0"))) {
			buyBtn.setText(getResources().getString(R.string.book_play));
			buyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String m_address = mJsonObjec.optString("address").toString();
					String m_address1 = mJsonObjec.optString("address1").toString();
					String m_address2 = mJsonObjec.optString("address2").toString();
									
					Intent intent = new Intent(BookDetailActivity.this, VideoPlayActivity.class);
					if(m_address.length() > 0) {
						intent.putExtra("address", m_address);
					} else if(m_address1.length() > 0) {
						intent.putExtra("address", m_address1);
					} else if(m_address2.length() > 0) {
						intent.putExtra("address", m_address2);
					}
					
					if(m_address.length() > 0 || m_address1.length() > 0 || m_address2.length() > 0) {
						intent.putExtra("title",mJsonObjec.optString("name"));
						intent.putExtra("videoId",mJsonObjec.optString("id"));
						// Playback goes through operate, which may ask for confirmation on a
						// non-wifi connection.
						operate(1, intent);
					}
					
				}
			});
		}

		((ScrollView) findViewById(R.id.book_detail_content)).removeAllViews();
		((ScrollView) findViewById(R.id.book_detail_content)).addView(mMainLayout);

	}
	
	public void startSearch(String searchName){
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		intent.putExtra("searchName", searchName);
		startActivity(intent);
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		removeDialog(1000);
		if (result instanceof Error) {
			showMsgRetryDialog(((Error) result).getMessage());
		} else {
			JSONObject obj = null;
			if (result instanceof JSONObject) {
				obj = (JSONObject) result;
			}
			switch (type) {
			case TaskType_Info:
				// initView may return early when the reply is not a JSONObject, so the
				// related-books strip is drawn only if some layout exists.
				mJsonObjec = obj;
				initView();
				if(mMainLayout != null){
					initIntroduceView();
				}
				break;

			case TaskType_Keywordbooks:
				// If info is not shown yet, the array is only stored here, and the later
				// TaskType_Info reply draws it.
				mIntroJsonArray= obj.optJSONArray("books");
				if(mMainLayout != null){
					initIntroduceView();
				}
				break;
			case TaskType_Fav:
				Toast.makeText(this,
						getResources().getString(R.string.add_to_fav),
						Toast.LENGTH_SHORT).show();
				break;

			case TaskType_CheckIfNeedBuy:
				if (obj != null) {
					// A "0" reply opens the purchase page with the token appended to the returned
					// url, and the combined string is passed through Utils.urlEncode as utf-8.
					if (obj.optString("needbuy").equals("0")) {
						Intent intent = new Intent();
						intent.setClass(this, WebViewActivity.class);
						intent.putExtra("title",
								getResources().getString(R.string.buy));
						intent.putExtra("id", mId);
						intent.putExtra(
								"url",
								Utils.urlEncode(
										obj.optString("url")
												+ ("&token=")
												+ DataLoader.getInstance(this)
														.getToken(), "utf-8"));
						startActivity(intent);
					} else if (obj.optString("needbuy").equals("1")) {
						Toast.makeText(this,
								getString(R.string.this_book_had_buy),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	
	/**
	 * Views are looked up lazily from mMainLayout. initView resets the cached views, so each
	 * rebuilt layout binds its own. Listeners and the adapter are replaced on every call.
	 */
	private void initIntroduceView(){
		
		if(tv_intro_more == null){
			tv_intro_more = (TextView) mMainLayout.findViewById(R.id.tv_intro_more);
		}
		tv_intro_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(null != mId){
					Intent intent = new Intent(mContext,BookGridActivity.class);
					intent.putExtra("id", mId);
					intent.putExtra("title", getString(R.string.hot_introduce));
					intent.putExtra("flag_moreIntro", true);
					startActivity(intent);
				}
			}
		});
		
		// Visible only when the array is non-null and has at least one entry.
		mMainLayout.findViewById(R.id.ll_recommend).setVisibility(mIntroJsonArray==null?View.GONE:mIntroJsonArray.length()>0?View.VISIBLE:View.GONE);
		
		if(mIntroJsonArray != null){
			if(mIntro_listview == null){
				mIntro_listview = (HorizontalListView)mMainLayout.findViewById(R.id.introduce_listview );
			}
			
			mIntro_listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
				{
					// Opens another instance of this activity for the tapped related book.
					Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
					intent.putExtra("id", mIntroJsonArray.optJSONObject(pos).optString("id"));
					intent.putExtra("title",mContext.getString(R.string.page_title_5));
					mContext.startActivity(intent);
				}
			} );
			
			mIntro_listview.setAdapter(new ContentAdapter() {
				
				@Override
				public int getCount() {
					return mIntroJsonArray.length();
				}
				
				@Override
				public View getView(int position, View v, ViewGroup viewGroup) {
					// Reuses the recycled view when the list supplies one.
					if(v == null){
						v = View.inflate(BookDetailActivity.this, R.layout.item_bookgrid_intro, null);
					}
					JSONObject obj = mIntroJsonArray.optJSONObject(position);
					((TextView)v.findViewById(R.id.textView_title)).setText(LanguageUtils.converText(obj.optString("name"),obj.optString("en_name")));
					ImageConfigs.displayImage(obj.optString("picurl"), (ImageView)v.findViewById(R.id.imageView));
					
					
					boolean isVideobook = obj.optString("videobook") != null && obj.optInt("videobook") == 1? true : false;
					// The video badge is updated only when the item layout contains that view.
					if(v.findViewById(R.id.view_video)!= null){
						v.findViewById(R.id.view_video).setVisibility(isVideobook?View.VISIBLE:View.GONE);
					}
					
					return v;	
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		DataLoader.getInstance(this).cancelTask(
				TaskType.TaskType_Info);
		DataLoader.getInstance(this).cancelTask(
				TaskType.TaskType_Fav);
		DataLoader.getInstance(this).cancelTask(
				TaskType.TaskType_CheckIfNeedBuy);
		((CCLebookApp) getApplication()).removeActivity(this);
	}

	@Override
	public void taskProgress(String url, int finished, int total) {
		

	}

	@Override
	public void taskFinished(String url, Object result) {
		mDownFinish = true;
		TextView buyBtn = (TextView) mMainLayout.findViewById(R.id.bd_buy_textview);
		buyBtn.setText(getString(R.string.open));

	}

	@Override
	public void taskIsCanceled(String url) {
		

	}

	/**
	 * Deletes the extracted folder and the .epub archive for the given id, then starts the
	 * download. The parameter shadows the field of the same name, and completion arrives through
	 * taskFinished(String, Object).
	 */
	public void freeDownLoad(String mId, String version) {

		Toast.makeText(this, R.string.message_start_download,Toast.LENGTH_LONG).show();
		String bookPath = CacheHandler.getInstance().getBookDir(this, null) + "/" + mId;
		CacheHandler.getInstance().deleteDir(bookPath); // 删除原来的
		File eFile = new File(bookPath + ".epub");
		if (eFile.exists()) {
			eFile.delete(); // 删除原来的压缩文件
		}
		CCLFileTransfer.getInstance().startDownLoadTask(this, DataLoader.getDownLoadUrl(mId), mId, version, this);
	}
	/**
	 * 0 免费下载
	 * 1 播放视频
	 */
	public void operate(int type, Object data) {
		if (Utils.isInternetAvaiable(this)) {
			if (Utils.isNetworkConnect(this, ConnectivityManager.TYPE_WIFI)) {// wifi
				if (type == 0) {
					Bundle bundle = (Bundle) data;
					freeDownLoad(bundle.getString("Id"), bundle.getString("version"));
									
				} else if (type == 1) {			
					startActivity((Intent) data);
				}				
			} else {
				boolean mWifiTip = getSharedPreferences("setting_tip", MODE_PRIVATE).getBoolean("wifi_tip", true);	
				boolean mFirstPlayVideo = getSharedPreferences("setting_tip", MODE_PRIVATE).getBoolean("first_playvideo_tip", true);	
				if (mWifiTip) {
					//非wifi网络，第一次播放才提示
					if(!mFirstPlayVideo && type == 1){
						startActivity((Intent) data);
					} else {
						showTipDialog(type, data);
					}					
				} else {
					if (type == 0) {
						Bundle bundle = (Bundle) data;
						freeDownLoad(bundle.getString("Id"), bundle.getString("version"));
					} else if (type == 1) {
						
						//未开启提示，直接执行
						startActivity((Intent) data);
					}
				}
			}
		} else {
			showToast(getResources().getString(R.string.connect_network));
		}		
	}
	
	/**
	 * The banner frame shows only when a banner picture exists. When "bannervideo" is set, the
	 * play control hides the frame and plays the video, and completion brings the frame back.
	 */
	public void showTopPic(boolean isShow,String pic_url){
		final FrameLayout fl_top = (FrameLayout) mMainLayout.findViewById(R.id.top_frame);
		ImageView iv_top_pic = (ImageView) mMainLayout.findViewById(R.id.iv_top_pic);
		
		int screen_w = getResources().getDisplayMetrics().widthPixels;
		
		final VideoView videoView = (VideoView) mMainLayout.findViewById(R.id.top_video);
		View top_video_play = mMainLayout.findViewById(R.id.top_video_play);
		
		
		final String videourl = mJsonObjec.optString("bannervideo");
		fl_top.setVisibility(isShow?View.VISIBLE:View.GONE);
		
		if(videourl == null || videourl.trim().equals("")){
			top_video_play.setVisibility(View.GONE);//没有视频文件
			videoView.setVisibility(View.GONE);
			
			if(isShow){
				ImageConfigs.displayImage(pic_url, iv_top_pic);
			}			
		} else {
			// With a banner video, the picture is loaded even when isShow is false.
			ImageConfigs.displayImage(pic_url, iv_top_pic);
			top_video_play.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					fl_top.setVisibility(View.GONE);
					videoView.setVisibility(isShow?View.VISIBLE:View.GONE);
					videoView.setVideoPath(Uri.parse(videourl).toString());
					videoView.start();
					videoView.requestFocus();
				}
			});
			
			videoView.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					videoView.setVisibility(View.GONE);
					fl_top.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * The dialog and its view are created once and reused. The button listeners are rebound on
	 * each call so they act on the current type and data. Nothing is shown until book info has
	 * loaded.
	 */
	public void showTipDialog(final int type,final Object data ){
		if(tipDialog == null && tip_view == null){
			tipDialog = new BaseTransparentDialog(mContext, R.style.dialog_bg_full);
			tip_view = View.inflate(mContext, R.layout.dialog_common_tip	, null);
		}
		
		((TextView)tip_view.findViewById(R.id.tv_title)).setText(getString(R.string.wifi_text_tip));//文字提示
		
		if(mJsonObjec != null){
			boolean isVideo = mJsonObjec.optInt("videobook") == 1? true:false;
			String btn_text = getString(R.string.confirm);
			if(isVideo){
				btn_text = getString(R.string.wifi_goon_tip);				
			}
			((Button)tip_view.findViewById(R.id.btn_comfirm)).setText(btn_text);
			
			tip_view.findViewById(R.id.btn_comfirm).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (type == 0) {
						Bundle bundle = (Bundle) data;
						freeDownLoad(bundle.getString("Id"), bundle.getString("version"));
					} else if (type == 1) {
						
						startActivity((Intent) data);
						
						// After the user confirms a video once, later video plays on non-wifi skip
						// the prompt in operate.
						getSharedPreferences("setting_tip", MODE_PRIVATE).edit()
						.putBoolean("first_playvideo_tip", false).commit();
					}
					tipDialog.dismiss();		
				}
			});	
			
			tip_view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					tipDialog.dismiss();	
				}
			});	
			tipDialog.setView(tip_view);
			tipDialog.show();	
		}
	}
	
	/**
	 * Each category gets a span over the first place its text occurs in categoryText. For
	 * "Art/History", Art covers 0 to 3 and History covers 4 to 11. Tapping a span searches for
	 * that category.
	 */
	private SpannableString getClickableSpan(){
		SpannableString  spanableInfo = new SpannableString(categoryText);
		for(int i=0; i < category.length;i++){
			final String subString = category[i];
			int start = categoryText.indexOf(subString);
			if(start != -1){
				int end = start + subString.length();
				OnClickListener l = new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(BookDetailActivity.this, SearchActivity.class);
						intent.putExtra("searchName", subString);
						startActivity(intent);
					}
				};
				Clickable clickable = new Clickable(l);
				spanableInfo.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanableInfo;
	}
	
	/**
	 * Adapts an OnClickListener to a ClickableSpan. updateDrawState does not call the superclass,
	 * so the default link color is not applied either.
	 */
	class Clickable extends ClickableSpan  implements OnClickListener {    
		private final OnClickListener mListener;    
		public Clickable(OnClickListener l) {    
			mListener = l;    
		}    

		@Override   
		public void onClick(View v) {    
			mListener.onClick(v);    
		}    

		//重写updateDrawState方法，去除超链接的下划线  
		@Override   
		public void updateDrawState(TextPaint ds){    
			ds.setUnderlineText(false);    
		}    
	}	
}
