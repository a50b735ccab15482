// Stand-in for ShareSDK's Twitter platform name (ShareSDK is served only from Mob's own repository).
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
