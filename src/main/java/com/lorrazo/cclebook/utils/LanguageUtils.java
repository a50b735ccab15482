/*
 * Picks between a Chinese and an English string by the configured language, treating null as empty
 * and falling back to the other string when the preferred one is empty.
 */
package com.lorrazo.cclebook.utils;

import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.Language;

public class LanguageUtils {
	public static String converText(String CNText ,String ENText) {
		if(CNText == null) {
			CNText = "";
		}
		if(ENText == null) {
			ENText = "";
		}
		String language = Config.language;
		String text;
		if(language.equals(Language.ENGLISH.name())) {
			if(!ENText.equalsIgnoreCase("")) {
				text = ENText;
			} else {
				text = CNText;
			}
		} else if(language.equals(Language.SIMPLIFIED_CHINESE.name())) {
			String converText;
			if(!CNText.equalsIgnoreCase("")) {
				converText = CNText;
			} else {
				converText = ENText;
			}
			text = JChineseConvertor.getInstance().t2s(converText);
		} else {
			if(!CNText.equalsIgnoreCase("")) {
				text = CNText;
			} else {
				text = ENText;
			}
		}
		return text;
	}
}
