/*
 * Holds a font face name and an optional font file name, and joins them into one name string.
 */
package com.lorrazo.cclebook.utils;

class CustomFont {
	public String fontFaceName;
	public String fontFileName;
	CustomFont(String faceName , String fileName) {
		this.fontFaceName = faceName;
		this.fontFileName = fileName;
	}
	public String getFullName() {
		String fullName;
		// With a null or empty file name, the face name alone is returned; otherwise the face is
		// followed by "!!!/fonts/" and the file name.
		if(this.fontFileName == null || this.fontFileName.isEmpty()) {
			fullName = this.fontFaceName;
		} else {
			fullName = this.fontFaceName + "!!!/fonts/" + this.fontFileName;
		}
		return fullName;
	}
}
