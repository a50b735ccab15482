/*
 * Routes text through JChineseConvertor according to static flags. getString converts by
 * mSimplified unless isChange is set, in which case it defers to getStringForce, which converts by
 * type; the two-argument getStringForce takes the direction explicitly.
 */
package com.lorrazo.cclebook.utils;

public class StringUtil {
	public final static int StringType_Complex = -1;
	public final static int StringType_Simplified = 1;
	public static int type = StringType_Complex;
	public static boolean isChange = false;
	public static int mSimplified = 0;
	public static String getString(String text) {
		String txt = text;
		if (!isChange) {
			// 1 selects s2t, 2 selects t2s, and any other value returns the text unchanged; null
			// text is passed on to the convertor.
			if (mSimplified == 1) {
				txt = JChineseConvertor.getInstance().s2t(text);
			} else if (mSimplified == 2) {
				txt = JChineseConvertor.getInstance().t2s(text);
			}
		} else {
			txt = getStringForce(text);
		}
		return txt;
	}
	public static String getStringForce(String text) {
		if(text == null) {
			return null;
		}
		String txt = text;
		JChineseConvertor j = JChineseConvertor.getInstance();
		// StringType_Complex selects s2t and StringType_Simplified selects t2s; any other value
		// leaves the text as it is.
		switch (type) {
		case StringType_Complex:
			txt = j.s2t(text);
			break;
		case StringType_Simplified:
			txt = j.t2s(text);
			break;
		}
		return txt;
	}
	public static String getStringForce(int t,String text) {
		if(text == null) {
			return null;
		}
		String txt = text;
		JChineseConvertor j = JChineseConvertor.getInstance();
		switch (t) {
		case StringType_Complex:
			txt = j.s2t(text);
			break;
		case StringType_Simplified:
			txt = j.t2s(text);
			break;
		}
		return txt;
	}
}
