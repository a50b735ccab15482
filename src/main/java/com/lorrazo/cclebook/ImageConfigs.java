/*
 * Sets up the shared image loader once, with a disc cache in the app's image folder, and wraps its
 * display calls so most views use the same default options: a placeholder picture while loading,
 * for an empty address and on failure, plus memory and disc caching. initImageLoader has to run
 * before any display or path lookup, because those calls go through the singleton loader. The
 * default options are held in a static field that every caller shares, and they are built on first
 * need. getFormatUrl derives size variants of an image address by inserting a suffix before its
 * extension.
 */
package com.lorrazo.cclebook;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.lorrazo.cclebook.data.CacheHandler;
import com.bravedor.cclebook.R;

public class ImageConfigs {
	/**
	 * Built by initDisplayImageOptions, either inside initImageLoader or on first use by the two
	 * displayImage overloads that take no options.
	 */
	public static DisplayImageOptions displayImageOptions;
	/**
	 * Type codes for getFormatUrl: Type_1 inserts "_1", Type_2 inserts nothing and Type_3 inserts
	 * "_2" before the extension.
	 */
	public static final int Type_1=1000;
	public static final int Type_2=1001;
	public static final int Type_3=1002;
	public static void initImageLoader(Context context) {
			
			// Requests are handled last-in first-out, so the image asked for most recently loads
			// first, and only one decoded size per image is kept in memory.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.threadPriority(Thread.NORM_PRIORITY)
					.denyCacheImageMultipleSizesInMemory()
					.discCache(new UnlimitedDiscCache(CacheHandler.getInstance().getSpecifyDir(context,"image")))
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.writeDebugLogs()
					.build();
			// Initialize ImageLoader with configuration.
			initDisplayImageOptions();
			ImageLoader.getInstance().init(config);
		}
		/**
		 * 获取图片在本地的路径
		 * 
		 * @param url
		 * @return 图片在本地的路径
		 */
		public static String getImgLocPath(String url) {
			// Maps the address to its file in the disc cache, named by the MD5 generator
			// configured in initImageLoader.
			return ImageLoader.getInstance().getDiscCache().get(url).getPath();
		}

		public static void displayImage(final String url,final ImageView image) {
			if(displayImageOptions==null){
				initDisplayImageOptions();
			}
			ImageLoader.getInstance().displayImage(url, image,
					displayImageOptions);
		}
		public static void displayImage(final String url,final ImageView image,ImageLoadingListener listener) {
			if(displayImageOptions==null){
				initDisplayImageOptions();
			}
			ImageLoader.getInstance().displayImage(url, image,
					displayImageOptions,listener);
		}
		public static void displayImage(final String url,final ImageView image,DisplayImageOptions options,ImageLoadingListener listener) {
			// With no options given, this falls back to plain memory and disc caching without
			// placeholders, unlike the shared defaults.
			if(options==null){
				ImageLoader.getInstance().displayImage(url, image,
						new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.build(),listener);
			}else{
				
				ImageLoader.getInstance().displayImage(url, image,
						options,listener);
			}
			
		}
		public static void displayImage(final String url,final ImageView image,DisplayImageOptions options) {
			
			// Here a null options falls back to the loader's own defaults from its configuration,
			// not to the shared displayImageOptions.
			if(options==null){
				ImageLoader.getInstance().displayImage(url, image);
			}else{
				ImageLoader.getInstance().displayImage(url, image,
						options);
			}
			
		}
		private static void initDisplayImageOptions() {
			displayImageOptions=new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_pic)
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.cacheInMemory(true).cacheOnDisc(true)
			.build();
		}
		public static String getFormatUrl(String url, int type) {
			String str=url.substring(url.lastIndexOf("."));
			String res=null;
			url=url.substring(0, url.lastIndexOf("."));
			switch(type){
			case Type_1:
				res="_1";
				break;
			case Type_2:
				res="";
				break;
			case Type_3:
				res="_2";
				break;
			}
			return url+res+str;
		}
		
}
