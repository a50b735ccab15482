/*
 * Holds app-wide static values: the current language string, a screen width, request and result
 * codes for activity exchanges, a license key, and the action strings used for broadcasts.
 */
package com.lorrazo.cclebook.data;

/*
 * 全局的静态变量
 */
public class Config {
	/**
	 * NetWorkTask compares this against Language constant names, so the default "cn" matches none
	 * of them and requests then carry XPS-Language 1.
	 */
	public static String language = "cn";
	public static int screen_width = 0;
	public static final int RequestCode_Record = 1000;
	public static final int RequestCode_SysSetting = 1001;
	public static final int RequestCode_SysSetting_DownLoad = 1002;
	public static final int RequestCode_Reader_Search = 1003;
	public static final int DBCODE_REQUESTCODE = 1003;
	public static final int RequestCode_Web = 1004;
	public static final int REQUESTCODE_COMPLETE_INFO = 1007;
	
	public static final int ResultCode_Web = 1005;
	public static final int ResultCode_Reader_Search = 1006;
	public static final String SKY_License_Key = "YOUR_SKY_LICENSE_KEY";	
	public static final int RequestCode_Change_Size = 1008;
	
	
	public static final String Broadcast_Change_Style = "Broadcast_Change_Style";//改变显示样式
	public static final String Broadcast_Refresh_Bookself = "Broadcast_Refresh_Bookself";//刷新书架的动作
	public static final String Broadcast_More_10 = "Broadcast_More_10";

	public static final String Broadcast_Update_Needbuy = "Broadcast_Update_Needbuy";//需要购买
	
	public static final String Broadcast_Clean_Bookself = "Broadcast_Clean_Bookself";
	public static final String Broadcast_Close_Bookself_Editor = "Broadcast_Close_Bookself_Editor";//关闭书架上的编辑状态

}
