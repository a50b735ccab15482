/*
 * Binds a list of wish-list book records, each a map keyed by field name, to the rows of a list
 * view. The list widget calls getCount for the number of rows and getView for each row. getView
 * inflates the row layout once, caches its child views in a ViewHolder stored as the view's tag,
 * and fills them from the record at that position on every call, including for recycled rows.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.cclebook.ImageConfigs;
import com.bravedor.cclebook.R;

import java.util.List;
import java.util.Map;

/**
 * 愿望单
 * 
 * @className: WishListAdapter
 * 
 */
public class WishListAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Each map must hold non-null picurl, name, publisher, author, mark and price values, because
	 * getView calls toString on each of them.
	 */
	List<Map<String, Object>> mDataList;

	
	public WishListAdapter(Context context,
			List<Map<String, Object>> dataList) {
		super();
		this.mContext = context;
		this.mDataList = dataList;
	}

	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// views are looked up once. A recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.listviewcell_wish_list_lv_item, null);

			holder.iv = (ImageView) convertView.findViewById(R.id.wish_book_image);
			holder.bookName = (TextView) convertView
					.findViewById(R.id.wish_book_name);
			holder.publisher = (TextView) convertView
					.findViewById(R.id.wish_book_concern);
			holder.author = (TextView) convertView
					.findViewById(R.id.wish_book_author);
			holder.mark = (TextView) convertView.findViewById(R.id.wish_book_label);

			holder.price = (TextView) convertView.findViewById(R.id.wish_book_price);
			holder.btnBuy = (TextView) convertView.findViewById(R.id.wish_btn_buy);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows alternate shades: even positions such as 0 and 2 get gray 46 and odd ones get gray
		// 51. The shade is set on every call because a recycled row keeps its old colour.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(Color.rgb(46, 46, 46));
		} else {
			convertView.setBackgroundColor(Color.rgb(51, 51, 51));
		}
		

		ImageConfigs.displayImage(mDataList.get(position).get("picurl").toString(), holder.iv);
		holder.bookName.setText(mDataList.get(position).get("name").toString());
		String indent = "　";
		holder.publisher.setText(indent + mDataList.get(position).get("publisher").toString());
		holder.author.setText(indent + mDataList.get(position).get("author").toString());
		holder.mark.setText(indent + mDataList.get(position).get("mark").toString());
		holder.price.setText(indent + "HK$:" + mDataList.get(position).get("price").toString());

		holder.btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	public final class ViewHolder {

		public ImageView iv;

		public TextView bookName;

		public TextView publisher;

		public TextView author;

		public TextView mark;

		public TextView price;

		public TextView btnBuy = null;
	}

}
