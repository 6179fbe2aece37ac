package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

/**
 * Result codes of a BaseSwiper read: SUCC, FAIL, 0x10 plus the COMMRET ordinal for a failed
 * exchange, 0x20 plus the SWIPECARDTYPE ordinal for a card wait that found no card.
 */
public class Error {
	public static final int SUCC = 0;
	public static final int FAIL = 1;

	public static int COMMRET(CommEnum.COMMRET ret) {
		// NOERROR maps to SUCC, so 0x10 plus ordinal marks only failures; ordinal 3 gives 0x13.
		return ret == CommEnum.COMMRET.NOERROR ? SUCC : 0x10 + ret.ordinal();
	}

	/** A code already failed stays; a card found gives SUCC. */
	public static int SWIPECARDTYPE(int result, CommEnum.SWIPECARDTYPE type) {
		// An earlier failure wins over the card type.
		if (result != SUCC)
			return result;
		switch (type) {
		case MAGCARD:
		case ICCARD:
		case RFID:
		case FORCEIC:
			return SUCC;
		default:
			// Any other type is a failure; ordinal 5 gives 0x25.
			return 0x20 + type.ordinal();
		}
	}
}
