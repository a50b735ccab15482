/*
 * Holds saved login state: token, user name, screen size strings and a completed-info flag.
 */
package com.lorrazo.cclebook.data;

/**
 * 同步登录信息
 */
public class SaveInfo {
	public String token;
	public String uername;
	public String screenW;
	public String screenH;
	public boolean iscompleteinfo;


}
