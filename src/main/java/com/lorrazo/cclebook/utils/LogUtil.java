/*
 * Wraps android.util.Log with level methods that all check isDebug first. The String pair
 * overloads log the message as it is, the varargs overloads join their arguments with no
 * separator, and the Throwable overloads log the exception message and stack trace on separate
 * lines and ignore any extra arguments.
 */
package com.lorrazo.cclebook.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * isDebug returns false whatever this holds, so no method in this class writes to the log.
	 */
	public static boolean DE_BUG = true;
	private static final String LOG_FORMAT = "%1$s\n%2$s";

	public static void e(String TAG, String str) {
		if (isDebug()) {
			Log.e(TAG, str);
		}
	}

	public static void d(String TAG, String str) {
		if (isDebug()) {
			Log.d(TAG, str);
		}
	}

	public static void i(String TAG, String str) {
		if (isDebug()) {
			Log.i(TAG, str);
		}
	}

	public static void w(String TAG, String str) {
		if (isDebug()) {
			Log.w(TAG, str);
		}
	}

	public static void v(String TAG, String str) {
		if (isDebug()) {
			Log.v(TAG, str);
		}
	}

	public static void v(String msg) {
		if (isDebug()) {
			Log.v("", msg);
		}
	}

	/**
	 * A call with exactly two String arguments resolves to the fixed-arity d above, not to this
	 * one.
	 */
	public static void d(String tag, final Object... args) {
		log(Log.DEBUG, null, tag, args);
	}

	public static void i(String tag, final Object... args) {
		log(Log.INFO, null, tag, args);
	}

	public static void w(String tag, final Object... args) {
		log(Log.WARN, null, tag, args);
	}

	/**
	 * Passes a null tag to log.
	 */
	public static void e(Throwable ex) {
		log(Log.ERROR, ex, null);
	}

	public static void e(String tag, Object... args) {
		log(Log.ERROR, null, tag, args);
	}

	public static void e(Throwable ex, String tag, Object... args) {
		log(Log.ERROR, ex, tag, args);
	}

	/**
	 * A null or empty args array gives an empty message; when ex is set, args are not used.
	 */
	private static void log(final int priority, final Throwable ex, final String tag, final Object... args) {
		if (isDebug()) {
			String log = "";
			if (ex == null) {
				if (args != null && args.length > 0) {
					for (Object obj : args) {
						log += obj;
					}
				}
			} else {
				String logBody = ex.getMessage();
				String logMessage = Log.getStackTraceString(ex);
				log = String.format(LOG_FORMAT, logBody, logMessage);
			}
			Log.println(priority, tag, log);
		}
	}

	public static boolean isDebug() {
		return false;
	}

	public static void setDebug(boolean isDebug) {
		DE_BUG = isDebug;
	}

}
