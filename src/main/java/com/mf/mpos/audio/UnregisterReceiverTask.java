package com.mf.mpos.audio;

/**
 * Unregisters the headset plug receiver on the Activity's UI thread.
 */
class UnregisterReceiverTask implements Runnable {
	@Override
	public void run() {
		MfAudioTrack.unregisterReceiver();
	}
}
