/*
 * Decodes each level run by its length (end minus start): under 4 samples or over 20 pushes 0 and
 * fails, 4 to 8 gives one bit, 9 to 15 two and 16 to 20 three. Every bit repeats the run's
 * polarity, +1 for high and -1 for low; searchSpan is 6.
 */
package com.cylalix.audio.driver.core.II.decode;

import com.cylalix.audio.driver.core.II.util.Frame;

import java.util.LinkedList;

/**
 * 22050Hz decode thread!
 * 
 * @ClassName Decoder22050
 * 
 */
public class Decoder22050 extends FrameFindThread {
	public Decoder22050(final LinkedList dataBuffer, final DecodeManager manager) {
		super(dataBuffer , manager);
		searchSpan = 6;
	}

	@Override
	protected int decodeSegment(Frame open) {
		int length = open.end - open.start;
		if (length < 4) {
			pushBit(0);
			return 0; // failure
		} else if (length <= 8) {
			pushBit(open.high ? 1 : -1);
			open.bits = 1;
			return 1;
		} else if (length <= 15) {
			pushBit(open.high ? 1 : -1);
			pushBit(open.high ? 1 : -1);
			open.bits = 2;
			return 2;
		} else if (length <= 20) {
			pushBit(open.high ? 1 : -1);
			pushBit(open.high ? 1 : -1);
			pushBit(open.high ? 1 : -1);
			open.bits = 3;
			return 3;
		} else {
			pushBit(0);
			open.bits =0;
			return 0;
		}
	}
}
