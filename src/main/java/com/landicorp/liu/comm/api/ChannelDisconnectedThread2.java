/*
 * Runs the manager's onError(20) disconnect notice off the caller's thread, and does nothing if no
 * callback is registered.
 */
package com.landicorp.liu.comm.api;

class ChannelDisconnectedThread2 extends Thread {
	final CtrlHandler holder;

	ChannelDisconnectedThread2(CtrlHandler ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (holder.owner.manager.mCallback != null)
			holder.owner.manager.mCallback.onError(20,"Bluetooth channel disconnected");
	}
}
