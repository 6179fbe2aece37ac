/*
 * Posted to the main looper by DeviceInfoCallback when the device info request fails. It tells the
 * connect listener the connection failed, passing null as the argument.
 */
package com.landicorp.android.mpos.newReader;

class ConnectFailedTask implements Runnable {

	private final PublicInterface.ConnectDeviceListener listener;
	final DeviceInfoCallback owner;

	ConnectFailedTask(DeviceInfoCallback owner, PublicInterface.ConnectDeviceListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		this.listener.connectFailed(null);
	}

}
