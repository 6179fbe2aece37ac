package com.mf.mpos.pub;

import java.io.IOException;

/**
 * The firmware image source for Controler.UpdatePos, and where its progress goes.
 */
public interface IUpdatePosProc {
	/**
	 * Reports progress as done out of total.
	 */
	void UpdateProcess(int total, int done);

	int read(byte[] buf, int pos, int size) throws IOException;

	int totalsize() throws IOException;
}
