package com.mf.mpos.pub.swiper;

/**
 * The card data of one read; result is an Error code, Error.SUCC when the read went through.
 */
public class SwiperInfo {
	/**
	 * Defaults to 0, which is Error.SUCC, so an untouched SwiperInfo reads as a success.
	 */
	public int result;
	public boolean isIcCard;
	public boolean isMag;
	public boolean isRfid;
	public boolean isFallBack;
	public boolean isForceic;
	public String sPan;
	public String sExpData;
	public String serviceCode;
	public String sTrack2;
	public String sTrack3;
	public int track2Len;
	public int track3Len;
	public String randomdata;
	public String pansn;
	public byte[] tlvData;
	public int nDatalen;
}
