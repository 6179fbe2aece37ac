/*
 * Turns each level run's length (end minus start) into bits carrying the run's polarity: up to 16
 * samples gives one, 17 to 28 two and 29 to 40 three. Longer runs push 0 and set bits to 0.
 * searchSpan 12 matches DecoderFactory's ratio, e.g. 44100 / 3675 = 12.
 */
package com.cylalix.audio.driver.core.II.decode;

import com.cylalix.audio.driver.core.II.util.DebugLog;
import com.cylalix.audio.driver.core.II.util.Frame;

import java.util.LinkedList;

/**
 * 3675Hz decode thread!
 * 
 * @ClassName Decoder3675
 * 
 */
public class Decoder3675 extends FrameFindThread {
	public Decoder3675(final LinkedList dataBuffer, final DecodeManager manager) {
		super(dataBuffer, manager);
		searchSpan = 12;
	}
	
	@Override
	protected int decodeSegment(Frame open) {
		int length = open.end - open.start;
		DebugLog.log(length+"/"+ bitCount +"/"+readPos);
		if (length <= 16) { // 1
			pushBit(open.high ? 1 : -1); 
			open.bits = 1;
			return 1;
		} else if (length <= 28) { // 2
			pushBit(open.high ? 1 : -1); 
			pushBit(open.high ? 1 : -1); 
			open.bits = 2;
			return 2;
		} else if (length <= 40) { // 3
			pushBit(open.high ? 1 : -1); 
			pushBit(open.high ? 1 : -1); 
			pushBit(open.high ? 1 : -1); 
			open.bits = 3;
			return 3;
		} else {
			pushBit(0);
			open.bits = 0;
			return 0;
		}
	}
}
