/*
 * Carries the PIN block the reader returns alongside the exchange outcome.
 */
package com.mf.mpos.pub.result;

public class CalPinResult extends CommResult {
	public byte[] pinBlock;
}
