/*
 * Reports download error -11 to the download callback of the handler's manager on a new thread, if
 * set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus11Thread2 extends Thread {
	final CtrlHandler holder;

	DownloadErrorMinus11Thread2(CtrlHandler ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (this.holder.owner.manager.dlCallback != null){
			this.holder.owner.manager.dlCallback.onDownloadError(-11);
		}
	}
}
