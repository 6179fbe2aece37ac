/*
 * Passes download error -100 to the manager's download callback on a new thread, if that callback
 * exists.
 */
package com.landicorp.liu.comm.api;

class CtrlDownloadErrorMinus100Thread extends Thread {
	final CtrlHandler holder;

	CtrlDownloadErrorMinus100Thread(CtrlHandler ctrlHandler) {
		holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (holder.owner.manager.dlCallback != null)
			holder.owner.manager.dlCallback.onDownloadError(-100);
	}
}
