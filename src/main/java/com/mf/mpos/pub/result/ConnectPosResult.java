/*
 * Reports whether the reader connection succeeded, besides the exchange outcome.
 */
package com.mf.mpos.pub.result;

public class ConnectPosResult extends CommResult {
	public boolean bConnected;
}
