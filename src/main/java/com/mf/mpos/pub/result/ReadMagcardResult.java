package com.mf.mpos.pub.result;

public class ReadMagcardResult extends CommResult {
	public String sPan;
	public String sExpData;
	/**
	 * Raw bytes here, whereas SwiperInfo holds the service code as text.
	 */
	public byte[] serviceCode;
	/** Hex text of the track; ciphertext when the tracks were read encrypted. */
	public String sTrack2;
	public String sTrack3;
	/** Length of the plain track in digits. */
	public int track2Len;
	public int track3Len;
	public String randomdata;
}
