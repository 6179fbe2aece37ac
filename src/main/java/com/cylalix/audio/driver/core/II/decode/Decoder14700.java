package com.cylalix.audio.driver.core.II.decode;

import com.cylalix.audio.driver.core.II.util.DebugLog;
import com.cylalix.audio.driver.core.II.util.Frame;
import com.cylalix.audio.driver.core.II.util.TimeTrace;

import java.util.LinkedList;

/**
 * 14700Hz decode thread!
 * 
 * @ClassName Decoder14700
 * 
 */
public class Decoder14700 extends FrameFindThread {
	public Decoder14700(final LinkedList dataBuffer, final DecodeManager manager) {
		super(dataBuffer, manager);
		// Three samples per bit, matching the factory: 44100 / 14700 = 3.
		searchSpan = 3;
	}

	@Override
	protected int advanceSegment() {
		TimeTrace.begin();

		if (findNextSegment() == -1) {
			setState(DecodeManager.STATE_IDLE);
			return 0;
		}

		if (decodeSegment(nextSegment) == 0) {
			setState(DecodeManager.STATE_IDLE);
			return 0;
		}
		nextSegment.decoded = true;
		// The two Frame objects are swapped and reused instead of allocating new ones.
		Frame temp = currentSegment;
		currentSegment = nextSegment;
		nextSegment = temp;
		// After the swap nextSegment holds the earlier segment. The refill keeps samples from its
		// end, so the current segment survives a shift; the next search starts at the current end.
		sampleIndex = nextSegment.end;

		TimeTrace.end();

		return 0;
	}

	@Override
	protected int decodeSegment(Frame open) {
		// Width counts both ends. Widths 1–4 give one bit, 5–7 two, 8–11 three, and wider pushes a
		// 0 marker and returns 0.
		int width = open.end - open.start + 1;
		DebugLog.log(width + "/" + bitCount + "/" + readPos);
		if (width <= 4) { // 1
			pushBit(open.high ? 1 : -1);
			open.bits = 1;
			return 1;
		} else if (width <= 7) { // 2
			pushBit(open.high ? 1 : -1);
			pushBit(open.high ? 1 : -1);
			open.bits = 2;
			return 2;
		} else if (width <= 11) { // 3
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
