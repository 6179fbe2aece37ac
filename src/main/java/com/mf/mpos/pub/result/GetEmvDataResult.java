package com.mf.mpos.pub.result;

public class GetEmvDataResult extends CommResult {
	/**
	 * Empty rather than null before any data is set.
	 */
	public byte[] tlvData = new byte[0];
	public int nDatalen;
	public String randomdata;
	/** Filled from tags 5A, 57, 5F24 and 5F34 only when the card fields were asked for. */
	public String pan;
	public String track2;
	public String expiredate;
	public String pansn;
}
