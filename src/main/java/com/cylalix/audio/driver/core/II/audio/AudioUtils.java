/*
 * Keeps process-wide audio state in statics: the current AudioParams, the playback worker and the
 * recorder wrapper. prepare rebuilds both for a new sample rate, closing the old ones first, and
 * waits up to 2 s for capture. pause and resume close and reopen the existing objects without new
 * params. createAudioRecord is the factory AudioRecordWrapper uses, and both factories return null
 * when the platform rejects a configuration. resetTime stamps lastResetTime, which the decode side
 * reads to measure idle time.
 */
package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.TransceiverConstant;

public class AudioUtils {
	private static String TAG = "AudioUtils";
	private static int minBufferSize;
	
	/**
	 * Shifting by 10 converts kilobytes to bytes, e.g. 4 KB gives 4096.
	 */
	private static int bufferSize = TransceiverConstant.RECORD_BUFFER_KB << 10;

	private static PlaybackThread decodeThread = null;
	private static AudioTrack audioTrack = null;

	private static boolean enabled = false;

	public static Object trackLock = new Object();
	public static Object recordLock = new Object();
	
	private static AudioParams params = null;
	private static AudioRecorder recorder = null;
	private static AudioRecord audioRecord = null;
	
	public static long lastResetTime = 0;
	
	/**
	 * Returns 1 on success, -5 when capture does not reach RECORDSTATE_RECORDING within 2 s, and
	 * -6 when building either side throws.
	 */
	public static synchronized int prepare(int sampleRate){
		Logger.debug(TAG, "AudioUtils prepare "+sampleRate);
		int ret = 1;
		params = new AudioParams(sampleRate);

		try {
			// The old worker and recorder are released before their replacements are built from
			// the new params.
			if (decodeThread != null) {
				decodeThread.close();
			}
			if (recorder != null) {
				recorder.stop();
			}
			decodeThread = new PlaybackWorker(params);

			recorder = new AudioRecordWrapper(params);
			recorder.startRecording();

			final long start = SystemClock.elapsedRealtime();
			// wait at most 2 s for the recording to start
			while (recorder.getState() != AudioRecord.RECORDSTATE_RECORDING) {
				if (SystemClock.elapsedRealtime() - start > 2000) {
					Logger.debug(TAG, "wait for startRecordState too long!");
					return -5;
				}
			}

			Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
			ret = -6;
		}
		return ret;
	}

	static AudioTrack createAudioTrack(AudioParams params) {

		minBufferSize = AudioTrack.getMinBufferSize(params.trackSampleRate, params.trackChannelConfig, params.trackAudioFormat);

		params.trackBufferSize = minBufferSize;
		// getMinBufferSize reports failure as ERROR or ERROR_BAD_VALUE; trackBufferSize is then
		// zeroed and no track is built.
		if (minBufferSize != AudioTrack.ERROR && minBufferSize != AudioTrack.ERROR_BAD_VALUE) {
		} else {
			params.trackBufferSize = 0;
			return null;
		}

		// Allocates TRACK_BUFFER_MULTIPLE times the minimum size; the constructor throws
		// IllegalArgumentException on bad parameters, which is turned into null.
		try {
			//播放代码
			audioTrack = new AudioTrack(params.streamType, params.trackSampleRate, params.trackChannelConfig, params.trackAudioFormat, minBufferSize * TransceiverConstant.TRACK_BUFFER_MULTIPLE, params.trackMode);
		} catch (IllegalArgumentException e) {
			audioTrack = null;
		}

		// A track that was constructed but did not initialize is released so its native resources
		// are freed before null is returned.
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
		} else {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		}
		return audioTrack;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static int getMinBufferSize() {
		return minBufferSize;
	}

	static AudioRecord createAudioRecord(AudioParams params) {
		bufferSize = TransceiverConstant.RECORD_BUFFER_KB << 10;
		params.recordBufferSize = AudioRecord.getMinBufferSize(params.recordSampleRate, params.recordChannelConfig, params.recordAudioFormat);
		// The platform minimum is raised to at least the configured size, e.g. a minimum of 1280
		// bytes with 4096 configured gives 4096.
		if (params.recordBufferSize < bufferSize) {
			params.recordBufferSize = bufferSize;
		}

		if (params.recordBufferSize != AudioTrack.ERROR && params.recordBufferSize != AudioTrack.ERROR_BAD_VALUE) {

		} else
			return null;

		try {
			//采集端的配置
			audioRecord = new AudioRecord(params.audioSource, params.recordSampleRate, params.recordChannelConfig, params.recordAudioFormat, params.recordBufferSize);

			// Only a record in STATE_INITIALIZED is returned to the caller.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			} else
				return null;
		} catch (IllegalArgumentException e) {
			audioRecord = null;
		}
		return audioRecord;

	}

	public static synchronized PlaybackThread getDecodeThread() {
		return decodeThread;
	}


	public static AudioRecorder getRecorder() {

		return recorder;
	}

	public static void resetTime() {
		lastResetTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Reopens the existing worker and wrapper with the params from the last prepare; returns false
	 * only when one of them throws.
	 */
	public static synchronized boolean resume() {
		boolean b = false;
		try {
			if (decodeThread != null) {
				decodeThread.open();
			}
			if (recorder != null) {
				recorder.start();
			}
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Closes the worker and stops the recorder but keeps both objects, so resume can reopen them.
	 */
	public static synchronized boolean pause() {
		boolean b = false;
		try {
			if (decodeThread != null) {
				decodeThread.close();
			}
			if (recorder != null) {
				recorder.stop();
			}
			Logger.debug(TAG, "mAudioTrackAccess:" + decodeThread);
			Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return b;
	}

	private static AudioRecorder recreateRecorder() {
		if (recorder != null) {
			recorder.stop();
		}
		if (params != null) {
			return new AudioRecordWrapper(params);
		}else return null;
	}
}
