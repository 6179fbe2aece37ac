package com.mf.mpos.audio;

import android.media.AudioTrack;
import android.util.Log;

/**
 * MfAudioTrack sets no marker or period, so these only log when the platform reports one.
 */
class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
	@Override
	public void onMarkerReached(AudioTrack track) {
		Log.d("mf.audio.track", "onMarkerReached");
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		Log.d("mf.audio.track", "onPeriodicNotification");
	}
}
