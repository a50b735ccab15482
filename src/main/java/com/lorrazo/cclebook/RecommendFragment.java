/*
 * Builds the recommendation screen: a banner carousel above a pull-to-refresh list with one row
 * per category, each row holding a horizontal list of that category's books. Each refresh requests
 * TaskType_Recommend, and taskFinished stores banners and categories, fills the carousel once and
 * redraws the list. Taps on banners, books and a row's all button become ClassifyItemClick actions
 * built from the tapped JSON. Error dialogs go through an app-wide flag, so a run of failures
 * shows a single dialog until a success resets it.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.widget.ImageSlideView;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.LanguageUtils;
import com.lorrazo.cclebook.view.HorizontalListView;
import com.lorrazo.cclebook.view.PullToRefreshListView;
import com.bravedor.cclebook.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends BaseFragment {
    /**
     * Both arrays are null when the key is absent. mCategorys is replaced by each
     * TaskType_Recommend result; mBanners only until its images are shown, so taps match them.
     */
    JSONArray mBanners;
    JSONArray mCategorys;


    PullToRefreshListView mListView;
    BaseAdapter mListViewAdapter;
    ImageSlideView mGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainLayout = (ViewGroup) View.inflate(getActivity(), R.layout.fragment_recommend, null);
        mListView = (PullToRefreshListView) mMainLayout.findViewById(R.id.listView);

        // 轮播
        mGallery = (ImageSlideView) mMainLayout.findViewById(R.id.gallery);
        mGallery.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
        // The carousel keeps a 1080:460 shape: a 1080-pixel wide screen gets 460 pixels, a
        // 720-pixel one 306, since the product is divided after multiplying.
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGallery.getLayoutParams();
        params.height  = width * 460/1080;
        mGallery.setLayoutParams(params);
        mGallery.setDelay(8000);

        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                DataLoader.getInstance(getActivity()).startTask(DataLoader.getParamsOfRecommend(), RecommendFragment.this);
            }
        });
        //轮播
        mGallery.setOnItemClickListener(new ImageSlideView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                ClassifyItemClick click = new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Detail,  mBanners.optJSONObject(index));

                String url = mBanners.optJSONObject(index).optString("url");

                if(url.startsWith("http:")){

                    click = new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Web,  mBanners.optJSONObject(index));

                }else if(url.startsWith("openItem://category?")){
                    try {
                        // This changes the stored banner in place, replacing any id it already
                        // had.
                        mBanners.optJSONObject(index).put("id", url.substring(url.lastIndexOf("?")+1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    click = new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Grid,  mBanners.optJSONObject(index));

                }else if(url.startsWith("openItem://book?")){

                    try {
                        mBanners.optJSONObject(index).put("id", url.substring(url.lastIndexOf("?")+1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    click = new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Detail,  mBanners.optJSONObject(index));
                }
                click.onClick(view);


            }
        });
        // The outer adapter reads mCategorys directly, so it must be notified after each reply
        // replaces that array.
        mListView.setAdapter(mListViewAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mCategorys == null ? 0 : mCategorys.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // New rows get a fixed height from listviewcell_recommend_height; recycled rows
                // keep their VListViewCell in the tag and are only rebound.
                if(convertView == null){
                    convertView = new VListViewCell().getView();
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listviewcell_recommend_height)));
                }
                ((VListViewCell)convertView.getTag()).setData(mCategorys.optJSONObject(position));
                return convertView;
            }
        });
        mListView.startRefresh();

    }

    /**
     * True until the banner images have been added; while true, each successful reply also
     * replaces mBanners.
     */
    boolean isFirst = true;
    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);

        // The pull indicator is cleared for every reply, error or not.
        mListView.complete();

        if(result instanceof Error){

            if(mBaseActivity instanceof MainActivity){
                ((MainActivity)mBaseActivity).updateMenu();
            }

            // The flag lives in the application object, shared with other screens: the first error
            // shows a dialog and clears it, later errors stay silent until a success sets it
            // again.
            if (CCLebookApp.getInstance().isShowErrorDialog) {
                CCLebookApp.getInstance().isShowErrorDialog = false;
                mBaseActivity.showMsgDialog(((Error) result).getMessage());
            }
        } else {
            CCLebookApp.getInstance().isShowErrorDialog = true;
            switch (type) {
                case TaskType_Recommend:
                    if (result instanceof JSONObject) {

                        JSONObject obj = (JSONObject) result;
                        if (isFirst) {
                            mBanners = obj.optJSONArray("banner");
                        }
                        mCategorys = obj.optJSONArray("category");
                    }
                    break;
            }
            // Runs after every successful reply, whatever its type; setBannerData adds images only
            // the first time, so later calls just keep the banner visible.
            if(mBanners != null && mBanners.length() != 0){
                mMainLayout.findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
                setBannerData(mBanners);
            }
            mListViewAdapter.notifyDataSetChanged();

        }
    }

    /**
     * 设置轮播数据
     */
    public void setBannerData(JSONArray mBanners) {
        // If the early replies carry no banners, isFirst stays true and a later reply can still
        // fill the carousel; once committed, the images never change.
        if (isFirst && mBanners != null && mBanners.length()>0 ) {//首次加载
            for(int i = 0; i < mBanners.length(); i++) {
                mGallery.addImageTitle(mBanners.optJSONObject(i).optString("picurl"), "");
            }
            mGallery.commit(); //提交图片
            isFirst = false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A web page that returns ResultCode_Web makes the list refresh again.
            case Config.RequestCode_Web:
                if (resultCode == Config.ResultCode_Web) {
                    mListView.startRefresh();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the carousel and cancels the recommend task by its type when the fragment goes
        // away.
        mGallery.releaseResource();
        DataLoader.getInstance(getActivity()).cancelTask(TaskType.TaskType_Recommend);
    }


    /**
     * One category row: a title, an all button that opens the whole category as a grid, and a
     * horizontal list of its books; the holder sits in its view's tag.
     */
    class VListViewCell{
        ViewGroup group;
        HorizontalListView listView  ;
        JSONArray jsArr;
        BaseAdapter adapter;
        public VListViewCell(){
            group = (ViewGroup) View.inflate(getActivity(), R.layout.listviewcell_recommend, null);
            listView = (HorizontalListView) group.findViewById(R.id.horizontalListView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // jsArr is replaced on each bind, so a tap reads the books of the category the
                    // row shows now.
                    if(jsArr !=null) {
                        ClassifyItemClick click = new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Detail, jsArr.optJSONObject(position));
                        click.onClick(view);
                    }
                }
            });
            group.setTag(this);
        }
        public View getView(){
            return group;
        }
        public void setData(JSONObject obj){
            ((TextView)group.findViewById(R.id.textView_title)).setText(obj.optString("name"));
            group.findViewById(R.id.btn_all).setOnClickListener(new ClassifyItemClick(getActivity(), ClassifyItemClick.Type_Grid, obj));
            // A missing books key leaves jsArr null, which gives an empty list and makes taps do
            // nothing.
            jsArr = obj.optJSONArray("books");
            // A new inner adapter is set on each bind, so the horizontal list starts over for the
            // new category.
            listView.setAdapter(adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return jsArr == null ? 0 : jsArr.length();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // Book cells reuse their Cell through the view tag, like the outer rows.
                    if(convertView == null){
                        convertView = new Cell().getView();
                        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    }
                    ((Cell)convertView.getTag()).setData(jsArr.optJSONObject(position));

                    return convertView;
                }
            });
        }

        class Cell{
            ViewGroup group;
            public Cell(){
                group = (ViewGroup) View.inflate(getActivity(), R.layout.item_recommend, null);
                group.setTag(this);
            }
            public View getView(){
                return group;
            }
            public void setData(JSONObject obj){
                ((TextView)group.findViewById(R.id.textView_title)).setText(obj.optString("name"));
                ((TextView)group.findViewById(R.id.textView_title)).setText(LanguageUtils.converText(obj.optString("name"), obj.optString("en_name")));
                ImageConfigs.displayImage( obj.optString("picurl"), (ImageView) group.findViewById(R.id.imageView));

                // Only a videobook of 1 shows the video marker; any other or missing value hides
                // it, which also clears the marker on recycled cells.
                if(obj.optString("videobook") != null &&obj.optInt("videobook") == 1) {
                    group.findViewById(R.id.view_video).setVisibility(View.VISIBLE);
                }else {
                    group.findViewById(R.id.view_video).setVisibility(View.GONE);
                }
            }
        }
    }
}
