/*
 * Builds the decoder thread that matches a sampling rate and a baud-rate type. Type 0 divides the
 * rate by 3675 and type 3 divides it by 14700, and the integer quotient picks the decoder. Any
 * other type or quotient returns null.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.impl.util.Log2;

import java.util.LinkedList;

/**
 * 解码线程工厂，用来产生不同波特率的解码线程
 */
class DecodeFactory {
	public static FindThread create(int samplingRate, int baudRate, LinkedList queue, DecodeManager dm) {
		FindThread thread = null;
		int multi = 0;
		switch (baudRate) {
		case 0:
			multi = samplingRate / 3675;
			break;
		case 3:
			multi = samplingRate / 14700;
			break;
		}

		// For example, 44100 with type 0 gives 12, 22050 with type 0 gives 6, and 44100 with type
		// 3 gives 3.
		switch (multi) {
		case 12:
			Log2.debug("DecodeFactory", "create D3675 thread!");
			thread = new Decoder3675(queue, dm);
			break;
		case 6:
			Log2.debug("DecodeFactory", "create D22050 thread!");
			thread = new Decoder22050(queue, dm);
			break;
		case 3:
			Log2.debug("DecodeFactory", "create D14700 thread!");
			thread = new Decoder14700(queue, dm);
			break;
		}

		return thread;
	};
}
