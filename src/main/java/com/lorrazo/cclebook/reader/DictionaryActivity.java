/*
 * Shows one dictionary entry at a time in a WebView, next to a slide-out list of entry names that
 * can be searched and is built from the book's cached dictionary index. onCreate first merges the
 * launching intent's JSON with the cached dictionary record. It then decides whether reading is
 * blocked behind a purchase prompt, and fills mJSList and the filtered position list mIndexList
 * that the adapter reads. Both overloads of selectWord resolve an entry to its cached content and
 * hand it to loadUrl, which wraps it in an HTML template using the saved font size and background
 * color. Style changes from the popup are saved and rebroadcast, and finish reports a changed text
 * size or a blocked state to other components.
 */
package com.lorrazo.cclebook.reader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.data.AutoSyncHandler;
import com.melbeVik.data.SkyDatabase;
import com.melbeVik.skyepub.SkySetting;
import com.lorrazo.cclebook.BookDetailActivity;
import com.lorrazo.cclebook.CCLebookApp;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.reader.StylePopupWindow.OnActionListener;
import com.lorrazo.cclebook.reader.StylePopupWindow.OnTextSizeChangeListener;
import com.lorrazo.cclebook.reader.data.BookCache;
import com.lorrazo.cclebook.utils.JChineseConvertor;
import com.lorrazo.cclebook.utils.StringUtil;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.SelectView;
import com.lorrazo.cclebook.view.SlideView;
import com.bravedor.cclebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryActivity  extends ReaderActivity implements OnClickListener
{
    WebView mWebView;
    View mBtnBack;
    ListView mListView;
	EditText mEditSearch;
    
    boolean mParserDocumented = false;
    
    BaseAdapter mBaseAdapter;
    BroadcastReceiver mBroadcastReceiver;

    final int Action_Search = 0;
    final int Action_Size = 1;
    final int Action_Catalog = 2;
    final int Action_Defaut = 3;
    
    Intent mIntent;
    BookCache mBookCache;
    /**
     * Positions into mJSList that match the current search text; list row n shows mJSList entry
     * mIndexList.get(n), so every adapter position must go through this list.
     */
    ArrayList<Integer> mIndexList = new ArrayList<Integer>();
    SkyDatabase mDatabase;
    SkySetting mSkySetting;
	Toast textToast;
	
	/**
	 * Book record parsed from the intent's "js" extra, possibly enriched with fields from the
	 * cached dictionary list in onCreate.
	 */
	JSONObject mJSBook;
	/**
	 * Dictionary index entries, each read for "name" and "code"; replaced with an empty array when
	 * the cache has none, so length() calls stay valid.
	 */
	JSONArray mJSList;
    
    /**
     * Cleared when the trial counter has reached its limit; while false, onResume re-shows the buy
     * alert and finish sends the over-limit broadcast.
     */
    boolean mCanRead = true;
    /**
     * Code of the entry on screen; ListViewCell compares against it to highlight the matching row.
     */
    String mCurrentCode = "";
    
	String mCurrentContent;
	
	String[] bgColors;

    /**
     * Tap detection state: mIsMove becomes true once the finger moves more than 5dp, so ACTION_UP
     * toggles the toolbars only for taps.
     */
    boolean mIsMove;
    int mX;
    int mY;
    /**
     * -1 means the text size was not changed here; any other value is returned to the caller as
     * the "size" extra in finish.
     */
    int mChangeSize = -1;
    /**
     * Kept in a field so onDestroy can remove this same listener instance.
     */
    OnPrimaryClipChangedListener mClipListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loads the persisted reader settings; their fontSize index drives getRealFontSize in
        // loadUrl and the popup's size control.
        mDatabase = SkyDatabase.getInstance(this);
        mSkySetting = mDatabase.fetchSetting();
        
        
        final ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The empty clip is set before the listener is attached, so this write does not reach the
        // appending logic below.
        cb.setPrimaryClip(ClipData.newPlainText("", ""));
        // Copied text is cut to the allowed word count and tagged with the book name
        cb.addPrimaryClipChangedListener(mClipListener = new OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                final String text = cb.getText() == null ? null : cb.getText().toString();
				if (text == null || text.equalsIgnoreCase("")) 
				{
				}else{
		            String formatText = String.format(getString(R.string.reader_bookname_format), mJSBook.optString("name"));
					// Text that already ends with the book-name suffix is skipped, so a copy this
					// listener itself produces is not suffixed a second time if it fires the
					// listener again.
					if(!text.endsWith(formatText))
					{
						// optInt gives 0 when "bookwords" is missing, which would cut any copy to
						// just the suffix; e.g. with a limit of 100, a 150-character copy shows
						// the toast and keeps the first 100 characters.
						int bookwords = mJSBook.optInt("bookwords");
						if(text.length() > bookwords){
							// The toast is created once and reused; later repeats switch it to the
							// short duration.
							if(textToast == null){
								textToast = Toast.makeText(DictionaryActivity.this.mContext, getString(R.string.message_text_copy_outof_tip), Toast.LENGTH_LONG);
							}else{
								textToast.setDuration(Toast.LENGTH_SHORT);
							}
							textToast.show();
						}
						String strCopy = text;
						if(strCopy.length() > bookwords){
							strCopy = strCopy.substring(0, bookwords);
						}
						strCopy += String.format(getString(R.string.reader_bookname_format), mJSBook.optString("name"));

						Utils.textCopy(DictionaryActivity.this.mContext, strCopy);
					}
				}
            }
        });
		bgColors = mContext.getResources().getStringArray(R.array.reader_bg_colors);
		// The persisted background index picks a color string from the resource array; loadUrl
		// later matches mCurrBgColor back against that array.
		mCurrBgColor = Color.parseColor(bgColors[AutoSyncHandler.getReaderBgColor(this)]);
        mSlideView = (SlideView) View.inflate(this, R.layout.activity_dictionary, null);
        mListView = (ListView) mSlideView.findViewById(R.id.listView);
        setContentView(mSlideView);
        mMainLayout = (RelativeLayout) findViewById(R.id.layout_slide);
        mBar = (LinearLayout) findViewById(R.id.layout_bar);
        mIntent = getIntent();

        mWebView = (WebView)findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        if(Utils.getAndroidSDKVersion() >= 11)
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        mWebView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false at the end lets the WebView still handle its own scrolling and
                // zooming after this bookkeeping.
                switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    mX = (int) event.getX();
	                    mY = (int) event.getY();
	                    mIsMove = false;
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // mX and mY are updated on every move, so the 5dp threshold is measured
	                    // between consecutive move events, not from the down point.
	                    if (Math.abs((int) event.getX() - mX) > Utils.dipToPixels(DictionaryActivity.this, 5) || Math.abs((int) event.getY() - mY) > Utils.dipToPixels(DictionaryActivity.this, 5))
	                        mIsMove = true;
	                    mX = (int) event.getX();
	                    mY = (int) event.getY();
	                    break;
	                case MotionEvent.ACTION_UP:
	                	if(!mIsMove)
	                	{
		                	// The back button's visibility stands for the whole toolbar state, so
		                	// a tap flips both it and the bar.
		                	if(mBtnBack.isShown())
		                	{
		                		setToolVisible(View.GONE);
		                	}
		                	else
		                	{
		                		setToolVisible(View.VISIBLE);
		                	}
	                	}
	                    break;
                }
                return false;
            }
        });
        
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// A link inside an entry names its target by the text after the last underscore,
            	// e.g. a URL ending in "_abc" selects code "abc"; while a purchase is needed the
            	// buy alert is shown instead.
            	if(mNeedbuy && mBuyAlert != null){
            		mBuyAlert.show();
            	}else{
            		selectWord(url.substring(url.lastIndexOf("_") + 1), false);
            	}
                // Returning true keeps the WebView from navigating away from the generated page.
                return true;
            }
        });

        
        
        mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        mEditSearch = (EditText)findViewById(R.id.editSearch);
        mEditSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The query and every entry name are converted from traditional to simplified
                // Chinese and lowercased, so matching is a case- and script-insensitive substring
                // test; an empty query restores all positions.
                String content = StringUtil.getStringForce(mEditSearch.getText().toString());
                content = JChineseConvertor.getInstance().t2s(content);
                mIndexList.clear();
                if(content.length() <= 0)
                {
                	for(int i= 0; i < mJSList.length(); i++)
                		mIndexList.add(i);
                }
                else
                {
	                for(int i= 0; i < mJSList.length(); i++)
	                {
	                	String name = mJSList.optJSONObject(i).optString("name").toLowerCase();
						name = JChineseConvertor.getInstance().t2s(name);
						if(name.contains(content.toLowerCase()))
	                		mIndexList.add(i);
	                }
                }
                mBaseAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            
            }
        });

        String fullPath = new File(mIntent.getStringExtra("filePath")).getAbsolutePath();
        // The cache is keyed by the book file path without its extension plus the current
        // username, e.g. ".../dict.epub" becomes ".../dict".
        mBookCache = new BookCache(fullPath.substring(0, fullPath.lastIndexOf(".")), DataLoader.getInstance(this).getUsername());
        if (mIntent != null)
		{
			try
			{
				mJSBook = new JSONObject(mIntent.getStringExtra("js"));
				// Only when the passed record has no "needbuy" are the cached dictionary fields
				// with the same id merged in, and keys already present are never overwritten.
				if(!mJSBook.has("needbuy"))
				{
					JSONArray arr = CacheHandler.getInstance().getDictionary(this);
					for(int i=0; i <= arr.length(); i++)
					{
						if(arr.optJSONObject(i) != null && mJSBook.optString("id").equalsIgnoreCase(arr.optJSONObject(i).optString("id")))
						{
							JSONObject newObj = arr.optJSONObject(i);
							Iterator<String> it = newObj.keys();
							while(it.hasNext())
							{
								String key = it.next();
								if(!mJSBook.has(key))
									mJSBook.put(key, newObj.opt(key));
							}
							break;
						}
					}
				}
			} catch (JSONException e)
			{e.printStackTrace();}
			// The title prefers "dict_name" and falls back to "name".
			if(mJSBook.has("dict_name"))
				((TextView) mSlideView.findViewById(R.id.textView_title)).setText(mJSBook.optString("dict_name"));	
			else
				((TextView) mSlideView.findViewById(R.id.textView_title)).setText(mJSBook.optString("name"));	
			
        	// "needbuy" equal to 0 marks trial reading: each opening raises the cached "dictnum"
        	// counter and saves it, e.g. 9 becomes 10 and reading is allowed, while the next
        	// opening sees 10 and blocks with the buy alert.
        	if(mJSBook.has("needbuy") && mJSBook.optInt("needbuy") == 0)
        	{
        		mNeedbuy = true;
                JSONArray localArr = CacheHandler.getInstance().getDictionary(this);
                for(int i=0; i< localArr.length(); i++)
                {
                	if(localArr.optJSONObject(i).optString("id").equals(mJSBook.optString("id")))
                	{
                		
                		if(localArr.optJSONObject(i).optInt("dictnum") < 10){
                			try {
								localArr.optJSONObject(i).put("dictnum", localArr.optJSONObject(i).optInt("dictnum") + 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}    
                        	CacheHandler.getInstance().saveDictionary(this, localArr);
                		}else{
                			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                            mBuyAlert = alertBuilder.create();
                            
        					mBuyAlert = alertBuilder.create();
        					// The go-buy button opens the book detail page, while the cancel
        					// button closes this screen entirely.
        					mBuyAlert.setButton(DialogInterface.BUTTON2, getString(R.string.go_buy), new DialogInterface.OnClickListener()
        	                {
        	                    @Override
        	                    public void onClick(DialogInterface dialog, int which)
        	                    {
        	                    	gotoDetail();
        	                    }
        	                });
        	                mBuyAlert.setButton(DialogInterface.BUTTON1, getString(R.string.cancel), new DialogInterface.OnClickListener()
        	                {
        	                    @Override
        	                    public void onClick(DialogInterface dialog, int which)
        	                    {
        	                    	DictionaryActivity.this.finish();
        	                    }
        	                });
        	                mBuyAlert.setMessage(getString(R.string.message_buy_dict));
        	                mBuyAlert.show();
        	                
        	                mCanRead = false;
                		}
                            
                	}
                }
        	}
        	
		}
        // The index is read from the book cache after the record handling, so the list exists even
        // when reading is blocked.
        mJSList = mBookCache.getDictIndexs();
        if (mJSList == null) mJSList = new JSONArray();
        if(mJSList != null && mJSList.length() > 0)
        {
	        for(int i = 0 ; i < mJSList.length(); i++)
	        	mIndexList.add(i);
        }
        
        // The i-th bar child takes the i-th normal and pressed drawables from these arrays, so
        // their order must match the bar's child order.
        TypedArray arr_n = getResources().obtainTypedArray(R.array.dict_bar_n);
        TypedArray arr_p = getResources().obtainTypedArray(R.array.dict_bar_p);
        for (int i = 0; i < mBar.getChildCount(); i++)
        {
            SelectView v = (SelectView) mBar.getChildAt(i);
            switch(v.getId()){
            case R.id.btn_shopping:
                // The shopping button stays only for trial dictionaries.
                if(!mNeedbuy)
                	v.setVisibility(View.GONE);
                break;
            }
            v.setSelect(arr_n.getResourceId(i, 0), arr_p.getResourceId(i, 0), Utils.dipToPixels(this, 30), Utils.dipToPixels(this, 30));
            v.setOnClickListener(this);
        }
        
        
        // getView recovers the ListViewCell from the view's tag, so recycled rows reuse their
        // inflated layout and only rebind the data.
        mListView.setAdapter((mBaseAdapter = new BaseAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if(convertView == null)
                {
                    ListViewCell cell = new ListViewCell();
                    convertView = cell.getView();
                    convertView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                ListViewCell cell = (ListViewCell) convertView.getTag();
                cell.setData(mJSList.optJSONObject(mIndexList.get(position)));
                return convertView;
            }
            
            @Override
            public long getItemId(int position)
            {
                return 0;
            }
            
            @Override
            public Object getItem(int position)
            {
                return null;
            }
            
            @Override
            public int getCount()
            {
                // The count follows the filtered list, not mJSList.
                return mIndexList.size();
            }
        }));
        
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// While a purchase is needed and an alert exists, row clicks only re-show it.
            	if(mNeedbuy && mBuyAlert != null){
            		mBuyAlert.show();
            	}else{
	                // The filtered position is mapped through mIndexList to the real entry;
	                // isClick true keeps the list from jumping.
	                selectWord(mJSList.optJSONObject(mIndexList.get(position)).optString("code"), true);
	                mSlideView.closeMenu();
            	}
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("Broadcast_Update_Needbuy");
        // Another component can announce a purchase with this broadcast: reading is re-enabled and
        // the shopping button hidden; the receiver is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver = new BroadcastReceiver()
        {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                    mCanRead = true;
                    mBar.findViewById(R.id.btn_shopping).setVisibility(View.GONE);
            }
        }, filter);
        
        // The first entry shown is the record's own "code" when present, otherwise the first index
        // entry.
        if(mJSBook.has("code"))
        {
        	mCurrentCode = mJSBook.optString("code");
        	selectWord(mCurrentCode, false);
        }
        else if(mJSList.length() > 0)
        {
        	mCurrentCode = mJSList.optJSONObject(0).optString("code");
        	selectWord(0, false);
        }
    }

    AlertDialog mBuyAlert;
    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning to this screen while blocked, e.g. back from the detail page, shows the buy
        // prompt again.
        if(mBuyAlert != null && !mCanRead)
        	mBuyAlert.show();
    }

    @Override
    public void finish()
    {
        // A text size changed here is returned with result code 1008 and the "size" extra.
        if(mChangeSize != -1)
        {
            Intent data = new Intent();
            data.putExtra("size", mChangeSize);
            setResult(1008, data);
        }
        
        super.finish();
        // A blocked screen announces on closing that the trial limit was exceeded.
        if(!mCanRead)
        {
            Intent intent = new Intent();
            intent.setAction("Broadcast_More_10");
            sendBroadcast(intent);
        }
    }
    
    /**
     * Opens the detail page for this dictionary's id with trial reading disabled.
     */
    public void gotoDetail(){
    	Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("id", mJSBook.optString("id"));
        intent.putExtra("hasTryRead", false);
        intent.putExtra("title", getString(R.string.page_title_5));
        startActivity(intent);
    }

    /**
     * Linear, case-insensitive search for the code in the index; an unknown code leaves the
     * current entry unchanged.
     */
    public void selectWord(String code, boolean isClick)
    {
    	if(mJSList != null){
	    	for(int i = 0 ; i < mJSList.length(); i++){
	    		if(code.equalsIgnoreCase(mJSList.optJSONObject(i).optString("code"))){
	    			selectWord(i, isClick);
	    			return;
	    		}
	    	}
    	}
    }
    
    /**
     * The detail object for the position is fetched from the cache and read under the entry's
     * code; when the cache has none, nothing changes.
     */
    public void selectWord(int position, boolean isClick)
    {
        JSONObject js = mBookCache.getDictDetail(position);
        if (js == null) return;
        mCurrentCode = mJSList.optJSONObject(position).optString("code");
        mCurrentContent = js.optJSONObject(mJSList.optJSONObject(position).optString("code")).optString("content");
        // Windows line breaks become HTML breaks before the content is placed in the template.
        mCurrentContent = mCurrentContent.replaceAll("\r\n", "<br>");
        mCurrentContent = StringUtil.getStringForce(mCurrentContent);
		loadUrl();
        // Refreshing the adapter moves the highlight to the new mCurrentCode.
        mBaseAdapter.notifyDataSetChanged();
	    // Programmatic selection scrolls the list to the entry, while a row click leaves the list
	    // where the user put it.
	    if(!isClick)
	    	mListView.setSelection(position);
    }
    
    public void jumpToPage(String src, int position)
    {

    }
    
    public String getBookName()
    {
        // The book name comes from the launching intent's "title" extra.
        return mIntent.getStringExtra("title");
    }
    
    @Override
    protected void showMsgDialog(String msg)
    {
        // Null or empty messages are ignored, and the dialog's single confirm button only closes
        // it.
        if(msg != null && msg.length() > 0)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            AlertDialog alert = alertBuilder.create();
            alert.setButton(DialogInterface.BUTTON1, getString(R.string.confirm), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                
                }
            });
            alert.setMessage(msg);
            alert.show();
        }
    }
    
    /**
     * Shows or hides the back button and bar together and changes the WebView's bottom margin to
     * match.
     */
    public void setToolVisible(int visible)
    {
        mBtnBack.setVisibility(visible);
        mBar.setVisibility(visible);

        MarginLayoutParams lp = (MarginLayoutParams)mWebView.getLayoutParams();
        // The 51dp margin keeps the content clear of the bottom bar while it is visible.
        lp.bottomMargin = visible == View.GONE ? 0 : Utils.dipToPixels(this, 51);
    }

    /**
     * Row holder stored as its own view's tag, so the adapter can get it back from a recycled
     * convertView.
     */
    class ListViewCell
    {
        ViewGroup group;
        
        public ListViewCell()
        {
            group = (ViewGroup)View.inflate(DictionaryActivity.this, R.layout.listviewcell_dict_catalog, null);
            group.setTag(this);
        }
        
        public View getView()
        {
            return group;
        }
        
        public void setData(JSONObject item)
        {
            ((TextView)group.findViewById(R.id.textView_title)).setText(StringUtil.getStringForce(item.optString("name")));
        	// The row for the entry on screen gets an opaque grey background, and every other row
        	// is reset to transparent so recycled views lose old highlights.
        	if(mCurrentCode.equalsIgnoreCase(item.optString("code")))
        		group.setBackgroundColor(Color.argb(0xff, 170, 170, 170));
        	else
        		group.setBackgroundColor(0);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // The size popup is built only on the first press, so its listeners are attached once and
        // reused on later presses.
        switch (v.getId())
        {
            case R.id.btn_menu:
                mSlideView.openMenu();
                break;
                
            case R.id.btn_size:
                if (mToolWin == null)
                {
                    mToolWin = new StylePopupWindow(this);
                    mToolWin.setCanChangeFont(true);
                    mToolWin.setCanChangeLabel(false);
                    mToolWin.setOnTextSizeChangeListener(new OnTextSizeChangeListener()
                    {
                        
                        @Override
                        public void onChange(int value, View bigView, View smallView)
                        {
                            // The value is an index into the size_bar array; at either end the
                            // label for the direction that can't go further is dimmed to
                            // semi-transparent.
                            int[] fontSize = getResources().getIntArray(R.array.size_bar);
                            mSkySetting.fontSize = value;
                            TextView bigTv = (TextView) bigView;
                            TextView smallTv = (TextView) smallView;
                            if (value == 0)
                            {
                                smallTv.setTextColor(Color.parseColor("#60ffffff"));
                                bigTv.setTextColor(Color.parseColor("#ffffffff"));
                            }else if (value >= fontSize.length - 1)
                            {
                                bigTv.setTextColor(Color.parseColor("#60ffffff"));
                                smallTv.setTextColor(Color.parseColor("#ffffffff"));
                            }else
                            {
                                smallTv.setTextColor(Color.parseColor("#ffffffff"));
                                bigTv.setTextColor(Color.parseColor("#ffffffff"));
                            }
                            // The new font index is saved before the reload, so loadUrl reads the
                            // updated mSkySetting.
                            mDatabase.updateSetting(mSkySetting);

                            loadUrl();
                        }
                    });
                    mToolWin.setOnActionListener(new OnActionListener()
                    {
                        @Override
                        public void onAction(int action, Object obj)
                        {
                            switch (action)
                            {
                                // text size
                                case StylePopupWindow.Action_Size:
                                    // Sizes outside mContentHandler's range are ignored; a valid
                                    // one is kept in mChangeSize for the result in finish.
                                    if ((Integer) obj >= 0 && (Integer) obj < mContentHandler.getSizes().length)
                                    {
                                        mChangeSize = (Integer) obj;
                                        mContentHandler.setTextSizePosition(mChangeSize);
                                        loadUrl();
                                    }
                                    break;
                                // simplified / traditional Chinese toggle
                                case StylePopupWindow.Action_Typeface:
									((TextView) mSlideView.findViewById(R.id.textView_title)).setText(StringUtil.getStringForce(mJSBook.optString(mJSBook.has("dict_name") ? "dict_name" : "name")));
									mBaseAdapter.notifyDataSetChanged();

									mCurrentContent = StringUtil.getStringForce(mCurrentContent);
									loadUrl();

                                	boolean isSimplifie = CacheHandler.getInstance().isSimplifie(CCLebookApp.getInstance());
                                	CacheHandler.getInstance().saveSimplifie(mContext, !isSimplifie);
                                	
									break;
								// background color
								case StylePopupWindow.Action_ChangeBg:
									// The chosen index picks the color, which is stored under
									// "color" in the ReaderSave preferences, while loadUrl
									// separately saves the index.
									int index = (Integer) obj;
		                            mCurrBgColor = Color.parseColor(bgColors[index]);

									loadUrl();
		                            SharedPreferences settings = getSharedPreferences("ReaderSave", MODE_PRIVATE);
		                            Editor editor = settings.edit();
		                            editor.putInt("color", mCurrBgColor);
		                            editor.commit();
									break;
									
                                default:
                                    break;
                            }
                            // Every action except a text size change is rebroadcast with its
                            // action and any Integer value, so other screens can follow the style
                            // change.
                            if(action != StylePopupWindow.Action_Size)
                            {
                                Intent intent = new Intent();
                                intent.setAction("Broadcast_Change_Style");
                                intent.putExtra("action", action);
                                if(obj instanceof Integer)
                                    intent.putExtra("obj", (Integer)obj);
                                sendBroadcast(intent);
                            }
                        }
                    });
                }
                // The popup is shown first, then synced to the current font index and simplified
                // state.
                mToolWin.showTextSizePopup(v, (View) v.getParent());
                mToolWin.setTextSize(mSkySetting.fontSize);
                mToolWin.initSimplifiedView();
                break;
                
            case R.id.btn_shopping:
            	gotoDetail();
                break;
        }
    }
    
    /**
     * Maps a font index to a pixel size through the size_bar array; an index outside the array
     * throws.
     */
    protected int getRealFontSize(int fontSizeIndex){
		int[] fontsSize = getResources().getIntArray(R.array.size_bar);
		return fontsSize[fontSizeIndex];
	}
    
    /**
     * Template placeholders in order: text color, font size in pixels, body background color, and
     * entry content.
     */
    String mHtmlFormat = "<html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"initial-scale=1.0,maximum-scale=1.0,user-scalable=no,minimum-scale=1.0\"/></head>"
            + "<style >p{color:%s;font-size:%dpx;text-align:justify;text-justify:inter-ideograph;line-height:26px}</style><body bgcolor=\"%s\"></body>"
            + "<p>%s</p></html>";
    /**
     * The theme is found by comparing mCurrBgColor with the first two array colors, and any other
     * color falls to the dark theme with index 2; e.g. a match with entry 1 gives black text on a
     * beige background and saves index 1.
     */
    public void loadUrl(){
    	
    	int size = getRealFontSize(mSkySetting.fontSize);
        String html = null;
        final String[] bgColors = mContext.getResources().getStringArray(R.array.reader_bg_colors);
        if (mCurrBgColor == Color.parseColor(bgColors[0])) {
        	AutoSyncHandler.saveReaderBgColor(mContext, 0);
            html = String.format(mHtmlFormat, "#000000", size, "#FFFFFF", mCurrentContent);
        }else if (mCurrBgColor == Color.parseColor(bgColors[1])) {
        	AutoSyncHandler.saveReaderBgColor(mContext, 1);
        	html = String.format(mHtmlFormat, "#000000", size, "#DAD0B8", mCurrentContent);
        }else {
        	AutoSyncHandler.saveReaderBgColor(mContext, 2);
        	html = String.format(mHtmlFormat, "#a0a0a0", size, "#121212", mCurrentContent);
        }

    	// The page is loaded from the generated string with a fixed base URL, as UTF-8 HTML.
    	mWebView.loadDataWithBaseURL("example-app://example.co.uk/", html, "text/html", "UTF-8", null);
    }
    
    @Override
    protected void onDestroy()
    {
        // Both the clipboard listener and the receiver registered in onCreate are removed here.
        super.onDestroy();
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipListener);
        if(mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Pressing back while blocked calls finish, so the over-limit broadcast is sent; the event
        // still passes on to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
        		&& event.getAction() == KeyEvent.ACTION_DOWN 
        		&& !mCanRead)
        {
            finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
