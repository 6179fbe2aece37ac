/*
 * Delivers error 13, "Cancel failed.", to the manager's callback on a separate thread, if one is
 * registered.
 */
package com.landicorp.liu.comm.api;

class CancelFailedThread extends Thread {
	final CtrlHandler2 holder;

	CancelFailedThread(CtrlHandler2 ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (holder.owner.manager.mCallback != null)
			holder.owner.manager.mCallback.onError(13,"Cancel failed.");
	}
}
