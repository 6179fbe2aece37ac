/*
 * Debug logging under one fixed tag, with placeholder substitution.
 */
package com.dorvovan.common;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "dorvovan";

    /**
     * Logs the message with each "{}" replaced by the next argument, in order.
     */
    public static void debug(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // Arguments beyond the last placeholder are dropped, and placeholders beyond the last
            // argument stay as literal text.
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        Log.d(TAG, sb.append(message.substring(from)).toString());
    }
}
