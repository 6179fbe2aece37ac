/*
 * Adds a success flag, bsucc, to the inherited exchange outcome in commResult.
 */
package com.mf.mpos.pub.result;

public class GetDeviceParamsResult extends CommResult {
	public boolean bsucc;
}
