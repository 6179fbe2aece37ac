package com.newland.mtype.log;

import android.util.Log;

/**
 * Writes to the Android log under the name of the class it was made for.
 */
public class DeviceLogger {
    private final String tag;

    /**
     * Package-private: loggers come from DeviceLoggerFactory, tagged with the class's simple name.
     */
    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
