/*
 * Decodes the 3675 stream with a search margin of 12, mapping each peak width to bits.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.impl.util.DumpUtil;
import com.cylalix.audio.driver.core.impl.util.FrameInfo;

import java.util.LinkedList;

/**
 * 3675解码线程，用于3675波特率的解码
 */
public class Decoder3675 extends FindThread {

	public Decoder3675(LinkedList queue,DecodeManager dm){
		super(queue, dm);
		SEARCH_MARGIN = 12;
	}
	
	@Override
	protected int countPeekBits(FrameInfo info){
		// Widths up to 16 add one bit, 17 to 28 add two, 29 to 40 add three, and wider peaks add a
		// 0. For example, width 30 adds three bits, each +1 if the peak is high.
		int width = info.end - info.start;
		DumpUtil.dump(String.valueOf(width) + "/" + bitCount + "/" + bitReadPos);
				
		if(width <= 12 + 4){
			addBit(info.high ? 1: -1);
			info.bits=1;
			return 1;
		}else if(width >= 16){
			if(width <= 12*2 + 4){
				addBit(info.high ? 1: -1);
				addBit(info.high ? 1: -1);
				info.bits=2;
				return 2;
			}else if(width <= 12*3 + 4){
				addBit(info.high ? 1: -1);
				addBit(info.high ? 1: -1);
				addBit(info.high ? 1: -1);
				info.bits=3;
				return 3;
			}
		}
		
		addBit(0);
		info.bits=0;
		return 0;
	}
	
	
}
