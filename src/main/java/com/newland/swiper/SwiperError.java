package com.newland.swiper;

import java.util.HashMap;

/**
 * @Description Error Msg Class
 */
final class SwiperError {
	public static final SwiperError AUDIO_TRACK_INIT_ERROR=new SwiperError(-1, "AudioTrack初始化错误"); 
	public static final SwiperError AUDIO_TRACK_ERROR=new SwiperError(-2, "AudioTrack错误");
	public static final SwiperError AUDIO_RECORD_INIT_ERROR=new SwiperError(-3, "AudioRecord初始化错误");
	public static final SwiperError AUDIO_RECORD_ERROR=new SwiperError(-4, "AudioRecord化错误");
	public static final SwiperError QUEUE_OVERFLOW=new SwiperError(-5, "队列溢出");
	public static final SwiperError RESPONSE_TIMEOUT=new SwiperError(-6, "响应超时");
	public static final SwiperError COMM_ERROR=new SwiperError(-7, "通讯错误");
	public static final SwiperError TIMEOUT=new SwiperError(-8,"超时");
	public static final SwiperError ERROR_INTERNAL=new SwiperError(-9,"内部错误");
	int code;
	String message;
	/**
	 * Device status codes. The constants above use negative codes (-1 to -9), so they do not
	 * collide with these keys (0 to 65).
	 */
	private static final HashMap<Integer, String> MESSAGES=new HashMap<Integer, String>();
	static{
		MESSAGES.put(0, "命令执行成功");
		MESSAGES.put(2, "命令CRC校验错误");
		MESSAGES.put(3, "命令参数错误");
		MESSAGES.put(4, "命令长度错误");
		MESSAGES.put(33, "卡数据解码错误");
		MESSAGES.put(49, "KSN/密钥尚未设置");
		MESSAGES.put(50, "KSN/密钥设置已达到允许的最大次数");
		MESSAGES.put(51, "内部密钥校验错误");
		MESSAGES.put(64, "手机认证失败");
		MESSAGES.put(65, "未进行双向认证");
	}
	public SwiperError(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}
	/**
	 * Maps a device status byte to its message, or to a generic text for unknown codes. The byte
	 * is sign-extended, so 0x80 and above become negative and never match a key.
	 */
	public static SwiperError fromCode(byte errorCode){
		String msg=MESSAGES.get((int) errorCode);
		if(msg==null){
			msg="Unkown error";
		}
		return new SwiperError(errorCode, msg);
	}
	
}
