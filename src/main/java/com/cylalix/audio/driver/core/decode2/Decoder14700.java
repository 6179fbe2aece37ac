/*
 * Decodes the 14700 stream with a search margin of 3, turning each peak's width into one to three
 * bits signed by its level.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.impl.util.DecodeTiming;
import com.cylalix.audio.driver.core.impl.util.DumpUtil;
import com.cylalix.audio.driver.core.impl.util.FrameInfo;

import java.util.LinkedList;

/**
 * 14700解码线程，用于14700波特率的解码
 */
public class Decoder14700 extends FindThread{
	
	public Decoder14700(LinkedList queue, DecodeManager dm){
		super(queue, dm);
		SEARCH_MARGIN = 3;
	}

	@Override
	protected int swapPeekBuffers(){
		DecodeTiming.markStart();
		if(findPeekIndex() == -1){
			setState(0);
			return 0;
		}
		// A peak that yields no bits ends the step before the swap, so curPeek keeps the last
		// counted peak and markEnd is skipped.
		if(countPeekBits(nextPeek) == 0){
			setState(0);
			return 0;
		}
			
		nextPeek.counted = true;
		FrameInfo temp = curPeek;
		curPeek = nextPeek;
		nextPeek = temp;
		// After the swap, nextPeek holds the previous current peak, so the next search starts at
		// that peak's end.
		sampleStart = nextPeek.end;
		DecodeTiming.markEnd();

		return 0;
	}
	
	@Override
	protected int countPeekBits(FrameInfo info){
		// The width includes both ends, so start 10 and end 15 give 6. Widths up to 4 add one bit,
		// 5 to 7 add two (so 6 adds two), and 8 to 11 add three, each +1 for a high peak and -1
		// for a low one. Above 11 a single 0 is added.
		int width = info.end - info.start + 1;
		
		DumpUtil.dump(String.valueOf(width) + "/" + bitCount + "/" + bitReadPos);
						
		if(width <= 3 + 1){			
			addBit(info.high ? 1 : -1);
			info.bits =1;			
			return 1;
		}else if(width <= 3*2 + 1){
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			info.bits=2;
			return 2;
		}else if(width <= 3*3 + 2){
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			info.bits=3;
			return 3;
		}else{
			addBit(0);
			info.bits=0;
		}
				
		return 0;
	}
	
}
