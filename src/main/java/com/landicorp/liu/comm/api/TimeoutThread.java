package com.landicorp.liu.comm.api;

/**
 * Delivers onTimeout on its own thread; silent when no callback is registered.
 */
class TimeoutThread extends Thread {
	final CtrlHandler holder;

	TimeoutThread(CtrlHandler ctrlHandler) {
		this.holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (this.holder.owner.manager.mCallback != null)
			this.holder.owner.manager.mCallback.onTimeout();
	}
}
