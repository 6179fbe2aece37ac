/*
 * Reports error 20 with a channel-disconnected message to the manager's callback on its own
 * thread, and does nothing when no callback is registered.
 */
package com.landicorp.liu.comm.api;

class ChannelDisconnectedErrorThread extends Thread {
	final CtrlHandler holder;

	ChannelDisconnectedErrorThread(CtrlHandler ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (this.holder.owner.manager.mCallback != null){
			this.holder.owner.manager.mCallback.onError(20, "Bluetooth channel disconnected");
		}
	}
}
