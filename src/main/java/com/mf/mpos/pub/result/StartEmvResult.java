/*
 * Adds the reader's execResult, a STARTEMVRESULT value, to the inherited commResult.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class StartEmvResult extends CommResult {
	public CommEnum.STARTEMVRESULT execResult;
}
