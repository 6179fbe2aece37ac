package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Outcome of one exchange with the reader; the subclasses add what its reply carries.
 */
public class CommResult {
	/**
	 * Null until an exchange sets it; every result class inherits it.
	 */
	public CommEnum.COMMRET commResult;
}
