/*
 * Picks the decoder thread from the integer ratio of sample rate to base rate: baud type 0 divides
 * by 3675, type 3 by 14700, and other types return null. E.g. 44100/3675 = 12 selects Decoder3675,
 * 22050/3675 = 6 selects Decoder22050 and 44100/14700 = 3 selects Decoder14700; any other ratio
 * returns null.
 */
package com.cylalix.audio.driver.core.II.decode;

import com.cylalix.audio.driver.core.II.util.Logger;

import java.util.LinkedList;

/**
 * 解码线程类的工厂,创建线程!
 * 
 * @ClassName DecoderFactory
 * 
 */
class DecoderFactory {
	private final static String TAG = "DecodeFactory";

	public static FrameFindThread create(int  sampleRate,int baudRateType, LinkedList queue,DecodeManager manager) {
		int sampleSpan;
		if (baudRateType != 0) {
			if (baudRateType != 3) {
				return null;
			}
			sampleSpan = sampleRate/14700;
		} else {
			sampleSpan = sampleRate/3675;
		}
		switch (sampleSpan) {
		case 12://d3675
			Logger.debug(TAG, "create D3675 thread!");
			return new Decoder3675(queue , manager);
		case 6://D22050
			Logger.debug(TAG, "create D22050 thread!");
			return new Decoder22050(queue , manager);
		case 3://d14700
			Logger.debug(TAG, "create D14700 thread!");
			return new Decoder14700(queue, manager);
		case 9://D11025不做支持!
		case 5://D14700 不做支持!
		default:
			return null;
		}
	}
}
