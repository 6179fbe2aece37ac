/*
 * Carries the reader's clock as fourteen digits, year first, down to seconds.
 */
package com.mf.mpos.pub.result;

public class GetDateTimeResult extends CommResult {
	/** yyyyMMddHHmmss */
	public String datetime;
}
