package com.mf.mpos.pub.swiper;

/**
 * Receives the prompts of a card read on the main thread.
 */
public interface ISwiperMsg {
	/**
	 * Comes on the main thread, so it may update views directly.
	 */
	void onShowMsg(String msg);
}
