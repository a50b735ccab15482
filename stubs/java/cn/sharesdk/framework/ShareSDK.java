// Stand-in for ShareSDK's entry point (ShareSDK is served only from Mob's own repository).
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> sPlatforms = new HashMap<String, Platform>();

    /** One instance per platform name, kept for the life of the process as the SDK does. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            sPlatforms.put(name, platform);
        }
        return platform;
    }

    /** The stand-in opens no authorization web page, so there are no cookies to clear. */
    public static void removeCookieOnAuthorize(boolean remove) {
    }

    /** The SDK's usage statistics; the stand-in sends none. */
    public static void logDemoEvent(int event, Platform platform) {
    }
}
