package com.lorrazo.cclebook.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.os.Build;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.SaveInfo;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking cloud backup upload and restore download (run from a background task). Same requests as
 * the asynchronous ones of ShelfSyncHandler and melbeVik AutoSyncHandler.
 */
public class FileTransfers {

	private static final String SYNC_URL = "http://reader-books.example/mobile/sync/";

	/**
	 * Uploads the file to sync/backup.do for id. Returns the server's XPS-Datetime header (a
	 * String) on success, else an Error.
	 */
	public static Object uploadBackup(Context context, File file, String id) {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		if (file != null && file.exists()) {
			body.addFormDataPart("id", id, RequestBody.create(MediaType.parse("zip/*"), file));
		}
		body.addFormDataPart("id", id);
		body.addFormDataPart("version", "n3");
		Request request = request(context, SYNC_URL + "backup.do?id=" + id).post(body.build()).build();
		try {
			Response response = client().newCall(request).execute();
			String date = response.header("XPS-Datetime");
			response.close();
			if (response.isSuccessful() && date != null) {
				return date;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Error(context.getString(R.string.message_sync_fail));
	}

	/**
	 * Downloads the backup of id from sync/restore.do into target. Returns Boolean.TRUE on success,
	 * else an Error.
	 */
	public static Object downloadRestore(Context context, File target, String id) {
		FormBody form = new FormBody.Builder().add("id", id).add("version", "n3").build();
		Request request = request(context, SYNC_URL + "restore.do").post(form).build();
		try {
			Response response = client().newCall(request).execute();
			try {
				if (response.isSuccessful()) {
					target.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(target);
					try {
						fos.write(response.body().bytes());
					} finally {
						fos.close();
					}
					return Boolean.TRUE;
				}
			} finally {
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Error(context.getString(R.string.message_sync_fail));
	}

	private static OkHttpClient client() {
		return new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
	}

	private static Request.Builder request(Context context, String url) {
		SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(context);
		String userAgent = String.format("%s/%s (Android; %s; %sx%s)", Build.MODEL, Utils.getVersionName(context),
				Utils.getAndroidSDKVersionName(), saveInfo.screenW, saveInfo.screenH);
		Request.Builder builder = new Request.Builder().url(url)
				.header("XPS-ID", Utils.getHardwareID(context))
				.header("user-agent", userAgent)
				.header("XPS-Version", "v2");
		String token = DataLoader.getInstance(context).getToken();
		if (token != null) {
			builder.header("XPS-UserToken", token);
		}
		return builder;
	}
}
