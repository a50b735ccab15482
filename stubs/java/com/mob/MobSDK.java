// Stand-in for Mob's SDK initializer (served only from Mob's own repository).
package com.mob;

import android.content.Context;

public class MobSDK {

    /** The stand-in platforms need no app key, so there is nothing to set up. */
    public static void init(Context context) {
    }
}
