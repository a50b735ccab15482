/*
 * Popup search panel for the reader: an edit box and button start a search, and a list shows
 * results. startSearch empties the list and hands the text to the OnStartSearchListener. The
 * caller then pushes results back through setResults, possibly several times. A tapped row goes to
 * the OnListItemClickListener. The adapter reads mSearchItems directly, so each change to that
 * field is followed by notifyDataSetChanged.
 */
package com.lorrazo.cclebook.reader;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeVik.skyepub.SelfSearchResult;
import com.syrevan.epub.SearchResult;
import com.lorrazo.cclebook.BaseActivity;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.util.ArrayList;

public class ReaderSearchWindow extends PopupWindow {

	int ShowTextNum = 7;
	
	public ListView mListView;
	BaseActivity mActivity;
	EditText mEditText;
	String mSearchText;

	ArrayList<com.melbeVik.skyepub.SelfSearchResult> mSearchItems;

	OnListItemClickListener mOnListItemClickListener;
	OnStartSearchListener mOnStartSearchListener;
	BaseAdapter mBaseAdapter;
	boolean mIsFinish;

	public ReaderSearchWindow(BaseActivity activity, View contentView, int width, int height) {
		super(contentView, width, height);

		mActivity = activity;
		mListView = (ListView)contentView.findViewById(R.id.listView);

		mEditText = (EditText)contentView.findViewById(R.id.edit_search);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Starts a search on the keyboard's search action or on an Enter key release;
				// returning true consumes every editor action, including ones that start nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) { 
					startSearch();
				}
				return true;
			}
		});
		
		// Row count follows mSearchItems, giving zero while it is null, e.g. right after
		// startSearch or clearData.
		mBaseAdapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row already carries its ListViewCell in its tag; a new row gets one
				// whose constructor sets that tag before the cast below.
				if(convertView == null){
					convertView = new ListViewCell().getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
				}
				
				ListViewCell cell = (ListViewCell)convertView.getTag();
				
				cell.setData(mSearchItems.get(position));
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return mSearchItems==null ? 0 : mSearchItems.size();
			}
		};
		
		mListView.setAdapter(mBaseAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult searchResult = mSearchItems.get(position);

				if (mOnListItemClickListener != null) {
					if (position < mSearchItems.size()) {
						mOnListItemClickListener.onClick(searchResult);
					}
				}
			}
		});

		mEditText.requestFocus();
		
		contentView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		
		contentView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}

	public String getSearchText(){
		if (mSearchText == null){
			return "";
		}else{
			return mSearchText;
		}
	}
	
	/**
	 * Empty text only shows a toast. Otherwise the old results are cleared and the list refreshed
	 * first. The keyboard is removed and the search started only when a listener is set.
	 */
	public void startSearch(){
		mSearchText=mEditText.getText().toString();
		if(mSearchText!=null && mSearchText.length()>0){
			
			mSearchItems = null;
			
			mBaseAdapter.notifyDataSetChanged();

			if (mOnStartSearchListener != null) {
				Utils.removeSoftKeyboard(mActivity);
				mOnStartSearchListener.search(mSearchText);
			}
		}else{
			Toast.makeText(mActivity, mActivity.getString(R.string.message_search_null),Toast.LENGTH_SHORT).show();
		}
		
	}
	public void setOnStartSearchListener(OnStartSearchListener listener){
		mOnStartSearchListener=listener;
	}
	
	/**
	 * Clears both the result list and the typed text; the adapter null check covers calls before
	 * it exists.
	 */
	public void clearData(){
		mSearchItems = null;
		if(mBaseAdapter!=null){
			mBaseAdapter.notifyDataSetChanged();
		}
		if(mEditText != null){
			mEditText.setText("");
		}
	}
	
	/**
	 * A null or empty hint is ignored and leaves the current text as it is; otherwise the text is
	 * filled in with the cursor at its end.
	 */
	public void setSearchHint(String text){
		if(mEditText != null){
			if(text==null||text.equalsIgnoreCase("")){
				return;
			}
			mEditText.setText(text);
			mEditText.setSelection(text.length());
		}
	}
	
	/**
	 * Holds the caller's list itself, so later edits to it appear on the next refresh.
	 */
	public void setResults(ArrayList<com.melbeVik.skyepub.SelfSearchResult> results, boolean isFinish){
		mSearchItems = results;
		mBaseAdapter.notifyDataSetChanged();
		mIsFinish = isFinish;
	}

	public void setOnListItemClickListener(OnListItemClickListener listener) {
		mOnListItemClickListener = listener;
	}
	

	public interface OnListItemClickListener {
		void onClick(SearchResult searchResult) ;
	}

	
	public interface OnStartSearchListener{
		void search(String searchText);
	}

	/**
	 * One list row: inflates its layout once and stores itself as the row view's tag so the
	 * adapter can reuse it.
	 */
	class ListViewCell{
		
ViewGroup group = (ViewGroup)View.inflate(mActivity, R.layout.listviewcell_reader_catalog,null);
		
		public ListViewCell(){
			group.setTag(this);
		}
		
		public View getView(){
			return group;
		}
		
		public void setData(com.melbeVik.skyepub.SelfSearchResult item){
			
			int startNum;
			int endoffset = 0;
			String text;
			String searchKey;
			
			group.findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView tvTitle = (TextView)group.findViewById(R.id.textView_title);
			tvTitle.setGravity(Gravity.LEFT);
			

			// Rows with uniqueIndex 0 are status lines shown centred; the progress spinner appears
			// only when the text equals the searching message.
			if(item.uniqueIndex == 0){
				tvTitle.setText(""+item.text);
				tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
				if((""+item.text).equalsIgnoreCase(mActivity.getString(R.string.reader_searching))){
					group.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				}
			}
			else{
				text=item.text;
				searchKey = item.searchKey;
				// Colours every match of the key. Each pass cuts the text after the last match, so
				// endoffset sums the ends to map back to the full text, e.g. "abcab" with "ab"
				// gives spans 0–2, then 3–5.
				startNum = text.indexOf(searchKey);
				SpannableString spanName = new SpannableString(text);
				while(startNum != -1) {
					int currentStart = startNum;
					int currentEnd = currentStart + searchKey.length();
					// endoffset tracks the match end within the original text
					endoffset +=  currentEnd;
					spanName.setSpan(new ForegroundColorSpan(Color.argb(255,231,67,59)), endoffset-searchKey.length(), endoffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					text = text.substring(currentEnd);
					startNum = text.indexOf(searchKey);
				}

				tvTitle.setText(spanName);
			}
		}
	}


}
