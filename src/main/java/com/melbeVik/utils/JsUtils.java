/*
 * Builds a CSS rule that gives every link black text, no underline and a red bottom border, each
 * forced with !important.
 */
package com.melbeVik.utils;

public class JsUtils {
	
	public static String aStyle(){
		StringBuilder builder = new StringBuilder();
		builder.append("a{\n");
		builder.append("text-decoration: none!important;\n");
		builder.append("color: black!important;\n");
		builder.append("border-bottom: 1px solid #FF0000!important;\n");
		builder.append("}");
		return builder.toString();
	}
}
