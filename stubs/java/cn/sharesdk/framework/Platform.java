// Stand-in for a ShareSDK platform (sign-in/share service, not reachable here): every action succeeds for a fixed user of the platform.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;

/**
 * showUser and share answer onComplete on the main thread, as the SDK answers after its network
 * round trip; the listener in place at that moment receives it. The signed-in user is the same for
 * each platform: id "<name>_user", e.g. "twitter_user".
 */
public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String mName;
    private final PlatformDb mDb;
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
        mDb = new PlatformDb(name.toLowerCase(Locale.US) + "_user", name + " User");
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

    /** The stand-in keeps no authorization between actions, so there is nothing to remove. */
    public void removeAccount(boolean removeCookie) {
    }

    /** account null asks for the signed-in user; the result map carries the fields the callers read. */
    public void showUser(String account) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", mDb.getUserId());
        res.put("openid", mDb.getUserId());
        res.put("nickname", mDb.getUserName());
        complete(ACTION_USER_INFOR, res);
    }

    public void share(ShareParams params) {
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, action, res);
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
