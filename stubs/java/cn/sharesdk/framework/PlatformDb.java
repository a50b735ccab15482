// Stand-in for ShareSDK's stored account of a platform (ShareSDK is served only from Mob's own repository).
package cn.sharesdk.framework;

public class PlatformDb {
    private final String mUserId;
    private final String mUserName;

    PlatformDb(String userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
