package com.cylalix.audio.driver.core.decoder.util;

import android.util.Log;

/**
 * Log of driver D; debug lines are written only in debug mode.
 */
public class Logger {
    /**
     * Only debug lines are gated. info, warn and error always reach the log.
     */
    public static void debug(String tag, String msg) {
        if (AudioConfig.debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
