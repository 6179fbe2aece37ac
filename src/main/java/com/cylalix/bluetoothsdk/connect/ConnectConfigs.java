package com.cylalix.bluetoothsdk.connect;

public class ConnectConfigs {
	/**
	 * When set, a connect tries only the configured way instead of falling back to the others.
	 */
	private static boolean FORBID_MUTI_CONNTYPES = false;

	public static boolean isFORBID_MUTI_CONNTYPES() {
		return FORBID_MUTI_CONNTYPES;
	}

	/**
	 * Static: it applies to every later connect in the process.
	 */
	public static void setFORBID_MUTI_CONNTYPES(boolean forbid) {
		FORBID_MUTI_CONNTYPES = forbid;
	}
}
