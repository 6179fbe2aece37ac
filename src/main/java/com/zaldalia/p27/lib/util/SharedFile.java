package com.zaldalia.p27.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings: the server address ("HTTP") and a pending firmware upgrade.
 */
public class SharedFile {
    private static final String NAME = "zaldalia_p27";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringData(Context context, String key) {
        // A missing key reads as "".
        return prefs(context).getString(key, "");
    }

    public static void putStringData(Context context, String key, String value) {
        // commit, not apply: the write finishes before this returns, and the caller blocks
        // meanwhile.
        prefs(context).edit().putString(key, value).commit();
    }

    /** Forgets the pending upgrade; the app's "HTTP" setting stays. */
    public static void clear(Context context) {
        prefs(context).edit().remove("SN").remove("UPGRADE").remove("VERSION").commit();
    }
}
