/*
 * Error values, each a negative code with a Chinese message. Tasks store one in the owner's
 * lastError before posting the error runnable. The six constants use codes -1 through -6.
 */
package com.newland.cswiper;

final class SwiperError {
    public static final SwiperError DEVICE_CONNECT_FAILED = new SwiperError(-1, "设备连接失败!");
    public static final SwiperError GET_KSN_FAILED = new SwiperError(-2, "获取ksn失败!");
    public static final SwiperError OPEN_SWIPER_FAILED = new SwiperError(-3, "打开刷卡器失败!");
    public static final SwiperError SWIPE_FAILED = new SwiperError(-4, "刷卡失败!");
    public static final SwiperError EMV_FAILED = new SwiperError(-5, "EMV交易失败!");
    public static final SwiperError NOT_INITIALIZED = new SwiperError(-6,"刷卡器未初始化!");
    int code;
	String message;
	/**
	 * The constructor is public, so values besides the six constants can also be created.
	 */
	public SwiperError(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}	
}// END CLASS
