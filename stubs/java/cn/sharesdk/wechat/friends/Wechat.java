// Stand-in for ShareSDK's WeChat platform name (ShareSDK is served only from Mob's own repository).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
