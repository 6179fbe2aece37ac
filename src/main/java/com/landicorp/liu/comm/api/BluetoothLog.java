package com.landicorp.liu.comm.api;

import android.util.Log;

/** The classic links' log: debug, warning and error lines under the manager's tag. */
final class BluetoothLog {
    /**
     * Holds static helpers only; the private constructor keeps it from being made.
     */
    private BluetoothLog() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
