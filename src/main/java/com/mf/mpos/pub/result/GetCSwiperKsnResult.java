package com.mf.mpos.pub.result;

/**
 * Adds only the PSAM number to commResult.
 */
public class GetCSwiperKsnResult extends CommResult {
	/** The PSAM number, the last 16 characters of the KSN. */
	public String padid;
}
