/*
 * Carries one read's settings in package-private fields, defaulting to zero, false and a FUNC_SALE
 * transaction. The second ISwiper.StartCSwiper overload takes it; it holds the four values the
 * other overload takes as arguments, plus getmac and tags.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

import java.util.List;

/**
 * The settings of one BaseSwiper read; tags null or empty means all EMV data.
 */
public class StartCSwiperParam {
	long amount;
	CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
	int timeout;
	boolean trackencry;
	boolean getmac;
	/**
	 * Stored as given, so the caller's list is shared with the read, not copied.
	 */
	List<byte[]> tags;

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public CommEnum.TRANSTYPE getTransType() {
		return transType;
	}

	public void setTransType(CommEnum.TRANSTYPE transType) {
		this.transType = transType;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isTrackencry() {
		return trackencry;
	}

	public void setTrackencry(boolean trackencry) {
		this.trackencry = trackencry;
	}

	public void setGetmac(boolean getmac) {
		this.getmac = getmac;
	}

	public List<byte[]> getTags() {
		return tags;
	}

	public void setTags(List<byte[]> tags) {
		this.tags = tags;
	}
}
