/*
 * Hands the received bytes to the manager's callback onReceive on a new thread; the array
 * reference is passed as given, and nothing happens without a callback.
 */
package com.landicorp.liu.comm.api;

class ReceiveDataThread extends Thread {
	final CtrlHandler2 holder;
	private final byte[] data;

	ReceiveDataThread(CtrlHandler2 ctrlHandler, byte[] receivedData) {
		holder = ctrlHandler;
		data = receivedData;
	}

	@Override
	public void run() {
		if (holder.owner.manager.mCallback != null){
			holder.owner.manager.mCallback.onReceive(data);
		}
	}
}
