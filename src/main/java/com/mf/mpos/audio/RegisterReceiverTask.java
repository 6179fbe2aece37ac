package com.mf.mpos.audio;

/**
 * Registers the headset plug receiver on the Activity's UI thread.
 */
class RegisterReceiverTask implements Runnable {
	@Override
	public void run() {
		MfAudioTrack.registerReceiver();
	}
}
