package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

/**
 * One card read from a reset reader to the card data, and the online answer for an IC read.
 */
public interface ISwiper {
	SwiperInfo StartCSwiper(long lAmount, CommEnum.TRANSTYPE mTransType, int TimeOut, boolean trackencry);

	/**
	 * Unlike the first form, this one also carries getmac and the EMV tags wanted.
	 */
	SwiperInfo StartCSwiper(StartCSwiperParam param);

	boolean EmvDealOnlineRsp(boolean result, byte[] datas);
}
