/*
 * Holds an 8-byte MAC value and its 8-byte random value.
 */
package com.mf.mpos.pub.result;

public class CalMacResult extends CommResult {
	public byte[] macvalue = new byte[8];
	public byte[] macrandom = new byte[8];
}
