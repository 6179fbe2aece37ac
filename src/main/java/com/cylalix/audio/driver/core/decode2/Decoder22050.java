/*
 * Decodes the 22050 stream with a search margin of 6, mapping each peak width to bits.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.impl.util.FrameInfo;

import java.util.LinkedList;

/**
 * 22050解码线程，用于22050波特率的解码
 */
public class Decoder22050 extends FindThread{	
    public Decoder22050(LinkedList queue, DecodeManager dm){
		super(queue, dm);
		SEARCH_MARGIN = 6;
	}

	@Override
	protected int countPeekBits(FrameInfo info){
		// Widths under 4 or over 20 add a 0, 4 to 8 add one bit, 9 to 15 add two, and 16 to 20 add
		// three; for example, 12 adds two. The under-4 case leaves info.bits unchanged.
		int width = info.end - info.start;
		if(width < 4) {
			addBit(0);
			return 0;
		}else if(width <= 6+2){			
			addBit(info.high ? 1: -1);
			info.bits=1;
			return 1;
		}else if(width <= 6*2 + 3){
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			info.bits=2;
			return 2;
		}else if(width <= 6*3 + 2){
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			addBit(info.high ? 1: -1);
			info.bits =3;
			return 3;
		}else{
			addBit(0);
			info.bits=0;
			return 0;
		}
	}
		
}
