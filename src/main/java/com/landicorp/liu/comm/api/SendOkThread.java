/*
 * Calls onSendOK on the manager's callback from a separate thread, when a callback is registered.
 */
package com.landicorp.liu.comm.api;

class SendOkThread extends Thread {
	final CtrlHandler holder;

	SendOkThread(CtrlHandler ctrlHandler) {
		holder = ctrlHandler;
	}

	@Override
	public void run() {
		if (holder.owner.manager.mCallback != null){
			holder.owner.manager.mCallback.onSendOK();
		}
	}
}
