package com.lorrazo.cclebook.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Shared helpers: units, files and JSON, network state, device and app info, language.
 */
public class Utils {

	/** Characters urlEncode keeps as they are in a whole address: letters, digits and everything a URL uses as syntax. */
	private static final String URL_SAFE = "-_.!~*'();/?:@&=+$,#%[]";
	/** Characters urlEncode keeps as they are in a single value, where "&+#%" would change what the server reads. */
	private static final String VALUE_SAFE = "-_.!~*'();/?:@=$,[]";

	public static int dipToPixels(Context context, float dp) {
		return Math.round(dipToPixelsF(context, dp));
	}

	public static float dipToPixelsF(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int dimensDipToPixels(Context context, int dimenRes) {
		return context.getResources().getDimensionPixelSize(dimenRes);
	}

	/** The whole stream as UTF-8 text; the stream is closed. */
	public static String stringParser(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		try {
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/** Parses the stream as a JSON object; null when it cannot be read or parsed. */
	public static JSONObject jsonParser(InputStream inputStream) {
		try {
			return new JSONObject(stringParser(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Parses the stream as a JSON array; null when it cannot be read or parsed. */
	public static JSONArray jsonArrayParser(InputStream inputStream) {
		try {
			return new JSONArray(stringParser(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The items of a followed by those of b; a null array counts as empty. */
	public static JSONArray joinJSONArray(JSONArray a, JSONArray b) {
		JSONArray arr = new JSONArray();
		JSONArray[] parts = {a, b};
		for (JSONArray part : parts) {
			for (int i = 0; part != null && i < part.length(); i++) {
				arr.put(part.opt(i));
			}
		}
		return arr;
	}

	/** null for a missing value ("", "null" or null), else the value itself. */
	public static String getJsonString(String value) {
		if (value == null || value.length() == 0 || value.equals("null")) {
			return null;
		}
		return value;
	}

	public static FileInputStream readFile(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/** The text of a file, or "" when it is missing or unreadable. */
	public static String readTextFile(String path) {
		try {
			return stringParser(new FileInputStream(path));
		} catch (Exception e) {
			return "";
		}
	}

	/** The text of dir/fileName, or "" when it is missing. */
	public static String readJsonFile(String dir, String fileName) {
		return readTextFile(new File(dir, fileName).getPath());
	}

	public static void saveInputStreamToFile(InputStream inStream, File dir, String fileName) throws IOException {
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = inStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} finally {
			fos.close();
			inStream.close();
		}
	}

	public static void saveStringToFile(String string, File dir, String fileName) throws IOException {
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
		try {
			fos.write(string.getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}

	/** A text file from assets, or "" when it cannot be read. */
	public static String getFromAssets(Context context, String fileName) {
		try {
			return stringParser(context.getAssets().open(fileName));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Percent-encodes, in the given charset, every character that may not stand in a URL as it is
	 * (non-ASCII text, spaces, quotes...). In a whole address ("://") URL syntax such as ":/?&=#"
	 * and existing "%xx" escapes are kept, so it stays loadable; a single value (a search term)
	 * gets "&+#%" encoded too, so "Wind & Waves" or "C++" reaches the server whole.
	 */
	public static String urlEncode(String s, String charset) {
		if (s == null) {
			return null;
		}
		String safe = s.contains("://") ? URL_SAFE : VALUE_SAFE;
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || safe.indexOf(c) >= 0) {
					sb.append(c);
				} else {
					int end = i + 1;
					if (Character.isHighSurrogate(c) && end < s.length()) {
						end++;
					}
					for (byte b : s.substring(i, end).getBytes(charset)) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
					i = end - 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return s;
		}
		return sb.toString();
	}

	public static boolean isInternetAvaiable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether the active network is connected and of the given ConnectivityManager type (1 = Wi-Fi). */
	public static boolean isNetworkConnect(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == type;
	}

	/**
	 * A stable id of this device: ANDROID_ID, or else a random id made once and kept in the
	 * preferences.
	 */
	public static String getHardwareID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("id", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("id", id).commit();
			}
		}
		return id;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getAndroidSDKVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** Applies the locale to the resources of the context and of the whole application. */
	@SuppressWarnings("deprecation")
	public static void switchLanguage(Context context, Locale locale) {
		Context[] contexts = {context, context.getApplicationContext()};
		for (Context c : contexts) {
			if (c == null) {
				continue;
			}
			Resources res = c.getResources();
			Configuration config = res.getConfiguration();
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static void removeSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void removeParent(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** True for the characters of Latin-script words and numbers, which are not broken across lines. */
	public static boolean isLetter(char c) {
		return c < 0x0250 && Character.isLetterOrDigit(c);
	}

	public static void textCopy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static int getMax(int... values) {
		int max = values[0];
		for (int v : values) {
			max = Math.max(max, v);
		}
		return max;
	}

	/**
	 * A note colour as backed up: the web hex value 0xRRGGBB as a number, so it reads back with
	 * optInt. Alpha is dropped (note colours are opaque).
	 */
	public static int androidToHexEncoding(int color) {
		return color & 0xFFFFFF;
	}

	/** The opaque Android colour of a backed-up 0xRRGGBB value. */
	public static int toAndroidColor(int hex) {
		return 0xFF000000 | hex;
	}
}
