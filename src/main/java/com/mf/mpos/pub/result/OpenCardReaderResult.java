/*
 * Carries the SWIPECARDTYPE found; Error.SWIPECARDTYPE turns non-card types into failure codes.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class OpenCardReaderResult extends CommResult {
	public CommEnum.SWIPECARDTYPE cardType;
}
