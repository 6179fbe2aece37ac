/*
 * Reports download error -11 through the manager's temporary download callback, dlCallback_temp,
 * on a new thread when that callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorTempMinus11Thread extends Thread {
	final CtrlHandler2 holder;

	DownloadErrorTempMinus11Thread(CtrlHandler2 ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (this.holder.owner.manager.dlCallback_temp != null)
			this.holder.owner.manager.dlCallback_temp.onDownloadError(-11);
	}
}
