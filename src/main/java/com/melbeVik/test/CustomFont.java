/*
 * Pairs a font face name with an optional font file name and builds the combined name string from
 * them.
 */
package com.melbeVik.test;

class CustomFont {
	public String fontFaceName;
	public String fontFileName;

	CustomFont(String faceName, String fileName) {
		fontFaceName = faceName;
		fontFileName = fileName;
	}

	public String getFullName() {
		String value = "";

		// A null or empty file name gives just the face name. Otherwise "Serif" and "a.ttf" give
		// "Serif!!!/fonts/a.ttf".
		if (fontFileName == null || fontFileName.isEmpty()) {
			value = fontFaceName;
		} else {
			value = fontFaceName + "!!!/fonts/" + fontFileName;
		}

		return value;
	}
}
