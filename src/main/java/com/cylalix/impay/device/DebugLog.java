/*
 * Wraps Android Log behind one static flag, true by default, so that log() writes only while it is
 * set.
 */
package com.cylalix.impay.device;

import android.util.Log;

public class DebugLog {
	private static boolean enabled = true;
	
	
	
	public static void log(String method,String tag,String msg){
		
		if (isEnabled()) {
			// "d" and "e" pick debug and error level, ignoring case; anything else logs at info,
			// and a null method throws.
			if(method.equalsIgnoreCase("d"))
			    Log.d("" + tag, "" + msg);
		    else if(method.equalsIgnoreCase("e"))
			    Log.e("" + tag, "" + msg);
		    else
			    Log.i("" + tag, "" + msg);
		}
	}
	
	
	
	
	/**
     * Enable or disable debug log
     */
    public static void setEnabled(boolean enabled) {
	DebugLog.enabled = enabled;
    }
    
    /**
     * Get the status of debug log functionality
     */
    public static boolean isEnabled() {
		return enabled;
    }
}
