/*
 * Finishes a device connection by handling the device info reply. On success the info is kept on
 * the reader and connectSuccess is posted to the main thread; on error connectFailed is posted
 * instead.
 */
package com.landicorp.android.mpos.newReader;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class DeviceInfoCallback implements BasicReaderListeners.GetDeviceInfoListener {

	private final PublicInterface.ConnectDeviceListener listener;
	final OpenDeviceCallback wrapper;

	DeviceInfoCallback(OpenDeviceCallback wrapper, PublicInterface.ConnectDeviceListener listener) {
		this.wrapper = wrapper;
		this.listener = listener;
	}

	@Override
	public void onError(int errCode, String message) {
		// A Handler on the main looper runs the listener on the UI thread, whatever thread
		// delivers this reply.
		new Handler(Looper.getMainLooper()).post(new ConnectFailedTask(this, this.listener));
	}

	@Override
	public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
		// Stored before posting, so the reader's device info is already set when connectSuccess
		// runs.
		this.wrapper.reader.glbDevInfo = deviceInfo;
		new Handler(Looper.getMainLooper()).post(new ConnectSuccessTask(this, this.listener));
	}

}
