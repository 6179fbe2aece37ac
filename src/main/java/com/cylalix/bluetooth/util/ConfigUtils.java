package com.cylalix.bluetooth.util;

import android.content.Context;

/**
 * The Bluetooth configs, kept in the audio SDK's config store under names of their own, so that
 * the two lists never take each other's place.
 */
public class ConfigUtils {
	/**
	 * Every name gets this prefix, so "mobileConfigs" is kept as "bluetooth_mobileConfigs".
	 * Caching and reading must both go through here to meet.
	 */
	private static final String PREFIX = "bluetooth_";

	/**
	 * Not prefixed: the directory is the audio store's own.
	 */
	public static boolean isCheckedDir(Context context) {
		return com.cylalix.audio.manage.util.ConfigUtils.isCheckedDir(context);
	}

	public static boolean cacheConfig(Context context, Object config, String name) {
		return com.cylalix.audio.manage.util.ConfigUtils.cacheConfig(context, config, PREFIX + name);
	}

	public static Object readConfig(Context context, String name) {
		return com.cylalix.audio.manage.util.ConfigUtils.readConfig(context, PREFIX + name);
	}
}
