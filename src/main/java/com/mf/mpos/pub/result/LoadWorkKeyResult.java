/*
 * Adds a loadResult flag; unlike LoadMainKeyResult, no check value comes back.
 */
package com.mf.mpos.pub.result;

public class LoadWorkKeyResult extends CommResult {
	public boolean loadResult;
}
