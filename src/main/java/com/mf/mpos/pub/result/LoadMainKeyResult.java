package com.mf.mpos.pub.result;

public class LoadMainKeyResult extends CommResult {
	/**
	 * False by default; checkvalue stays null until set.
	 */
	public boolean loadResult;
	/** The check value the reader computed for the loaded key. */
	public byte[] checkvalue;
}
