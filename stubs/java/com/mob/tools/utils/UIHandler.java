// Stand-in for Mob's UI-thread message helper (served only from Mob's own repository).
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;

public class UIHandler {

    /** Delivers message "what" to callback on the main thread. */
    public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }
}
