/*
 * Carries the reader's verdict on the online answer, as an EMVDEALONLINERSP value.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvDealOnlineRspResult extends CommResult {
	public CommEnum.EMVDEALONLINERSP authResult;
}
