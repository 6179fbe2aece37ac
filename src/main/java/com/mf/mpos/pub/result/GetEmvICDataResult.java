/*
 * Holds raw EMV IC values; each field suffix is the EMV tag number.
 */
package com.mf.mpos.pub.result;

public class GetEmvICDataResult extends CommResult {
	public byte[] TRACK2EQUDATA_57;
	public byte[] PAN_5A;
	public byte[] PANSN_5F34;
	public byte[] APPEXPIREDATE_5F24;
}
