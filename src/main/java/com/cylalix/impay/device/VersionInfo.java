/*
 * Holds a version string as one compile-time constant, which Java inlines into code that reads it.
 */
package com.cylalix.impay.device;

public class VersionInfo {
	 
	public static final String VERSION="V1.00.00.R6438";
	
}
