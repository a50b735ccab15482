// Stand-in for a ShareSDK platform (sign-in/share service, not reachable here): every action succeeds for the platform user that a setting names.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;

/**
 * showUser and share answer onComplete on the main thread, as the SDK answers after its network
 * round trip; the listener in place at that moment receives it. The signed-in user is read from the
 * system property "sharesdk.user.<name>" (e.g. sharesdk.user.Twitter) at each showUser, default
 * "<name>_user", e.g. "twitter_user"; its nickname is "<name> User".
 */
public class Platform {
    private final String mName;
    private PlatformDb mDb;
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
        mDb = new PlatformDb(null, null);
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Forgets the signed-in user; showUser signs in again. */
    public void removeAccount(boolean removeCookie) {
        mDb = new PlatformDb(null, null);
    }

    /** account null asks for the signed-in user; the result map carries the fields the callers read. */
    public void showUser(String account) {
        mDb = new PlatformDb(System.getProperty("sharesdk.user." + mName, mName.toLowerCase(Locale.US) + "_user"), mName + " User");
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", mDb.getUserId());
        res.put("openid", mDb.getUserId());
        res.put("nickname", mDb.getUserName());
        complete(res);
    }

    public void share(ShareParams params) {
        complete(new HashMap<String, Object>());
    }

    private void complete(final HashMap<String, Object> res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, 0, res);
                }
            }
        });
    }

    public static class ShareParams {
        private String mText;

        public void setText(String text) {
            mText = text;
        }
    }
}
