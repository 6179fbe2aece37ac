/*
 * Posted to the main looper by DeviceInfoCallback after device info arrives. It tells the connect
 * listener the connection succeeded on the UI thread.
 */
package com.landicorp.android.mpos.newReader;

class ConnectSuccessTask implements Runnable {

	private final PublicInterface.ConnectDeviceListener listener;
	final DeviceInfoCallback owner;

	ConnectSuccessTask(DeviceInfoCallback owner, PublicInterface.ConnectDeviceListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		this.listener.connectSuccess();
	}

}
