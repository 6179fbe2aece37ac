/*
 * Wraps android.util.Log with a tag fixed to the given class's simple name.
 */
package com.elvotro.android.lib;

import android.util.Log;

public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class clz) {
		return new Logger(clz.getSimpleName());
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
