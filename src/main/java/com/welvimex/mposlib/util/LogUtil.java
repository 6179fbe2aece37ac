/*
 * Logs through android.util.Log with a tag built from the calling code's short class name, method
 * and line.
 */
package com.welvimex.mposlib.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具类，以调用者的类名、方法名和行号作为日志标签.
 */
public class LogUtil {

    /**
     * Index 4 steps past the stack-trace frames, this helper and the public log method, so it
     * names the right caller only when reached through debug, info, warn or error.
     */
    private static StackTraceElement getCallerStackTrace() {
        return Thread.currentThread().getStackTrace()[4];
    }

    @SuppressWarnings("ConstantConditions")
    private static String formatLocation(StackTraceElement element) {
        String className = element.getClassName();

        String msg = String.format("%s.%s(L:%d)", className.substring(className.lastIndexOf(".") + 1), element.getMethodName(),
                element.getLineNumber());

        if (TextUtils.isEmpty("")) return msg;
        else return ":" + msg;
    }

    public static void debug(String msg) {
        Log.d(formatLocation(getCallerStackTrace()), msg);
    }

    public static void info(String msg) {
        Log.i(formatLocation(getCallerStackTrace()), msg);
    }

    public static void warn(String msg) {
        Log.w(formatLocation(getCallerStackTrace()), msg);
    }

    public static void error(String msg) {
        Log.e(formatLocation(getCallerStackTrace()), msg);
    }
}
