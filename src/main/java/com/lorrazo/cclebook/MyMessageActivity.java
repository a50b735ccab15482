/*
 * Shows a paged list of messages fetched through DataLoader, with pull-to-refresh, load-more,
 * open-on-tap and swipe-to-delete. Every request reports back to taskFinished, which replaces or
 * extends mJSArr according to isFresh, advances mPage after a full page and tells the adapter to
 * redraw. A tap either opens a book detail directly or requests the message detail, whose answer
 * is shown as HTML in WebViewActivity, and in both cases marks the row read locally. A delete
 * stores the message id in mDelId before its request, so the reply can remove that row from
 * mJSArr.
 */
package com.lorrazo.cclebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.swipe.BaseSwipeAdapter;
import com.widget.swipe.DragEdge;
import com.widget.swipe.ShowMode;
import com.widget.swipe.ZSwipeItem;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 *
 */
public class MyMessageActivity extends NavigationActivity{
	/**
	 * Messages as last loaded; null until the first reply, and the adapter reads it directly by
	 * position.
	 */
	private JSONArray mJSArr;
	/**
	 * Next page to request, starting at 1; advanced only after a reply that fills a whole page.
	 */
	private int mPage = 1;
	private int mPageSize = 10;
	/**
	 * True when the next reply should replace the list (refresh), false when it should be appended
	 * (load more).
	 */
	private boolean isFresh = true;
	/**
	 * Id of the message whose delete request is pending, read back when the delete reply arrives
	 * in taskFinished.
	 */
	private String mDelId;
	private PullToRefreshListView mListView;
	private MessageAdapter msgAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NavigationActivity.onCreate has already found its content frame, so this layout is
		// inflated into the area below the title bar.
		setContentView(R.layout.activity_my_message);
		initView();
	}
	
	private void initView(){
		setTitle(getString(R.string.mymessage));
		mListView = (PullToRefreshListView) findViewById(R.id.lv_message);
		mListView.setCacheColorHint(0);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Called on every scroll state change; msgAdapter is assigned later in initView,
				// which still finishes before any scroll can start.
				msgAdapter.closeAllExcept();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A refresh restarts at page 1 and tells taskFinished to replace the list instead
				// of appending to it.
				isFresh =true;
				mPage = 1;
				loadData();
			}
		});
		mListView.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
			
			@Override
			public void onRemore() {
				// mPage is left as is, because taskFinished already advanced it after the last
				// full page.
				isFresh = false;
				loadData();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long rowId) {
				if(mJSArr == null || mJSArr.length() == 0){
					return;
				}
				// List positions run one ahead of array indexes, so position 1 reads message 0;
				// position 0 gives index -1, for which optJSONObject returns null and nothing
				// happens.
				JSONObject msgObj = mJSArr.optJSONObject(position-1);
				if(msgObj != null){
					String url = msgObj.optString("url");
					if(url.startsWith("openItem://book.do?")){
						String id;
						// The book id goes into its own object: the row keeps its message id for read and delete.
						JSONObject bookObj = new JSONObject();
						try {
							id = url.substring(url.lastIndexOf("=")+1);
							bookObj.put("id", id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						ClassifyItemClick click = new ClassifyItemClick(MyMessageActivity.this,
								ClassifyItemClick.Type_Detail, 
								bookObj);
						click.onClick(view);
					}else if(url.startsWith("openItem://usermsgdetail.do?")){
						String id = url.substring(url.lastIndexOf("=")+1);
						// Only requests the detail; it is shown when the reply reaches
						// taskFinished as TaskType_UserMsgDetail.
						DataLoader.getInstance(MyMessageActivity.this).startTask(DataLoader.getParamsOfUserMsgDetail(id),
								MyMessageActivity.this);
					}
					// Runs for every tapped message, whatever its url, so the row greys out even
					// when nothing opens.
					setColorByIsread(msgObj.optString("id"));
				}
			}
		});
		
		msgAdapter = new MessageAdapter(this);
		mListView.setAdapter(msgAdapter);
		loadData();
	}
	@Override
	public void loadData() {
		// Requests page mPage with mPageSize items; the reply comes back through taskFinished with
		// this activity as listener.
		DataLoader.getInstance(this).startTask(DataLoader.getParamsOfMsg(mPage, mPageSize), this);
	}
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// On any failure the progress dialog and the pull indicator are cleared before the error
		// text is shown, whichever request failed.
		if(result instanceof Error){
			removeDialog(1000);
			mListView.complete();
			showMsgDialog(((Error) result).getMessage());
		}else{
			switch (type) {
			case TaskType_Message:
				removeDialog(1000);
				mListView.complete();
				if(result!=null && result instanceof JSONObject){
					JSONArray tempArray = ((JSONObject) result).optJSONArray("result");
					// A full page suggests more may follow: with a page size of 10, a reply of 10
					// moves mPage from 1 to 2 and keeps load-more on, while a reply of 7 leaves
					// mPage alone and turns it off.
					if(tempArray != null && tempArray.length() >= mPageSize){
						if(isFresh){
							mJSArr = tempArray;
						}else{
							mJSArr = Utils.joinJSONArray(mJSArr, tempArray);
						}
						mPage++;
						mListView.setRemoreable(true);
					}else{
						// A refresh whose reply lacks the result key sets mJSArr to null, which
						// the adapter shows as an empty list.
						if(isFresh){
							mJSArr = tempArray;
						}else{
							mJSArr = Utils.joinJSONArray(mJSArr, tempArray);
						}
						mListView.setRemoreable(false);
					}
					msgAdapter.notifyDataSetChanged();
				}
				break;
			// Uses the description for the current language only when its exist_ flag is true,
			// otherwise keeps the default description, then opens the web view with the localized
			// title.
			case TaskType_UserMsgDetail:
				if(result!= null && result instanceof JSONObject){
                    JSONObject jsObj = (JSONObject) result;
                    String description = jsObj.optString("description");
                    String title = getTitleName(jsObj);
					Intent intent = new Intent(mContext, WebViewActivity.class);
					if(Config.language.equals(Language.ENGLISH.name())) {//如果是英文
						if(jsObj.optBoolean("exist_en_description")) {
							description = jsObj.optString("en_description");
						}
					}else if(Config.language.equals(Language.SIMPLIFIED_CHINESE.name())) {//如果简体中文
						if(jsObj.optBoolean("exist_zh_description")) {
							description = jsObj.optString("zh_description");
						}
					}
                    // The asset text is a format string with one %s slot, filled with the
                    // description after its style block gets the white link rule.
                    String html = String.format(Utils.getFromAssets(mContext, "webImageFormat.js"),
                            setWhiteAHtmlText(description));
					intent.putExtra("textHtml",html);
					intent.putExtra("fromMsg",true);
					intent.putExtra("title",title);
					startActivity(intent);
				}
				break;
			// Relies on mDelId set by the delete click; the row is removed locally only once the
			// server reply arrives.
			case TaskType_MessageDel:
				removeDialog(1000);
				mListView.complete();
				if(result!=null && result instanceof JSONObject){
					showToast(((JSONObject) result).optString("msg"));
					removeMsgById(mDelId);
					msgAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	/**
	 * Rebuilds mJSArr keeping each message whose id differs from msgId ignoring case, so every
	 * match and any non-object entry are dropped; a null or empty list is left untouched.
	 */
	public void removeMsgById(String msgId){
        if (mJSArr != null && mJSArr.length() > 0){
        	JSONArray tempArr = new JSONArray();
            for (int i=0; i< mJSArr.length(); i++){
                JSONObject obj = mJSArr.optJSONObject(i);
                if(obj!=null && !obj.optString("id").equalsIgnoreCase(msgId)){
                	tempArr.put(obj);
                }
            }
			mJSArr = tempArr;
        }
	}

	    /** 标题 */
    private String getTitleName(JSONObject jsonObject) {
        // Chooses en_name or zh_name by Config.language, else name; optString gives "" for a
        // missing key, so an English setting with no en_name falls back to name.
        String language = Config.language;
        String nameKey = "name";
        if(language.equals(Language.ENGLISH.name())) {// 英文
            nameKey = "en_name";
        }else if(language.equals(Language.SIMPLIFIED_CHINESE.name())){//简体中文
            nameKey = "zh_name";
        }
        String name = jsonObject.optString(nameKey);
        if(name != null && name.equals("") ) {
        	name = jsonObject.optString("name");
        }
        return name;
    }


    /**
     * Sets isread to 1 on the first message with a matching id, ignoring case, then redraws so
     * fillValues paints that row grey.
     */
    private void setColorByIsread(String msgId){
		if (mJSArr != null && mJSArr.length() > 0){
			for (int i=0; i< mJSArr.length(); i++){
				JSONObject obj = mJSArr.optJSONObject(i);
				if(obj!=null && obj.optString("id").equalsIgnoreCase(msgId)){
					try {
						obj.put("isread", 1);
						break;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			msgAdapter.notifyDataSetChanged();
		}
	} 
	/**
	 * Reads mJSArr straight from the activity, so notifyDataSetChanged must follow each change to
	 * that array.
	 */
	class MessageAdapter extends BaseSwipeAdapter{
		Context mContext;
		public MessageAdapter(Context context){
			mContext = context;
		}
		@Override
		public int getCount() { 
			return mJSArr==null? 0:mJSArr.length();
		}
		@Override
		public Object getItem(int position) { 
			return position;
		}
		@Override
		public long getItemId(int id) { 
			return id;
		}
		@Override
		public void fillValues(int position, View convertView) {
			// Rows alternate two dark backgrounds by even and odd position.
			if(position % 2 ==0 ){
				convertView.setBackgroundColor(Color.rgb(46,46,46));
			}else{
				convertView.setBackgroundColor(Color.rgb(51, 51, 51));
			}
			
			TextView tv_msg = (TextView)convertView.findViewById(R.id.tv_msg);
			TextView tv_date = (TextView)convertView.findViewById(R.id.tv_date);
            final JSONObject msgObj = mJSArr.optJSONObject(position);
            
            if(msgObj != null){
            	// Unread messages (isread 0, or no isread key, since optInt then gives 0) are
            	// white; any other value is grey.
            	tv_msg.setTextColor(Color.parseColor(msgObj.optInt("isread")==0?"#ffffff":"#7B7B7B"));
                tv_date.setTextColor(Color.parseColor(msgObj.optInt("isread")==0?"#ffffff":"#7B7B7B"));
                
                String name = getTitleName(msgObj);
            	
                tv_msg.setText(name);
                tv_date.setText(msgObj.optString("createdate"));
            }
            
			final ZSwipeItem swipeItem = (ZSwipeItem) convertView
					.findViewById(R.id.swipe_item);
			swipeItem.setShowMode(ShowMode.PullOut);
			swipeItem.setDragEdge(DragEdge.Right);
			LinearLayout deleteLayout = (LinearLayout) convertView
					.findViewById(R.id.ll);
			// A new listener is set on each bind, so the message captured in msgObj is always the
			// one the row currently shows.
			deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dialog 1000 is removed again in taskFinished, on success or on error.
					showCustomDialog(1000);
					msgAdapter.closeAllExcept();
					mDelId = msgObj.optString("id");
					DataLoader.getInstance(MyMessageActivity.this).startTask(DataLoader.getParamsOfDeleteMsg(mDelId),  MyMessageActivity.this);
				}
			});

		}
		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_item;
		}
		@Override
		public View generateView(int position, ViewGroup parent) {
			
			return View.inflate(mContext, R.layout.listviewcell_messager_lv_item, null);
		}
		
	}
}
