// Stand-in for ShareSDK's Facebook platform name and share parameters (ShareSDK is served only from Mob's own repository).
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook {
    public static final String NAME = "Facebook";

    public static class ShareParams extends Platform.ShareParams {
    }
}
