/*
 * Wraps one AudioRecord behind the AudioRecorder interface. The constructor starts capture at
 * once. start builds the record through AudioUtils.createAudioRecord when none exists and waits up
 * to 2 s for RECORDSTATE_RECORDING. stop releases the record and clears the field, so a later
 * start builds a fresh one. read, start, stop and startRecording synchronize on the wrapper, so a
 * read cannot overlap a release.
 */
package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecordWrapper implements AudioRecorder {
	private AudioRecord audioRecord = null;
	private AudioParams params;
	
	public AudioRecordWrapper(AudioParams para) {
		this.params = para;
		start();
	}
	
	@Override
	public synchronized int read(short[] buf, int offset, int length) {
		if (audioRecord != null) {
			return audioRecord.read(buf, offset, length);
		} else {
			// -2 means no record exists, either because stop ran or because creation failed.
			return -2;
		}
	}

	
	@Override
	public synchronized boolean start() {
		if (audioRecord == null) {
			// createAudioRecord may return null; startRecording then throws, the catch returns
			// false and the field stays null, so the next start tries again.
			audioRecord = AudioUtils.createAudioRecord(params);
			try {
				startRecording();
				final long start = SystemClock.elapsedRealtime();
				// wait at most 2 s for the recording to start
				while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					if (SystemClock.elapsedRealtime() - start > 2000) {
						System.out.println("recording resource is occupied.");
						return false;
					}
				}
				System.out.println("录音资源准备完成");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Reached when a record already exists.
		return true;
	}

	@Override
	public synchronized boolean stop() {
		if(audioRecord != null){
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		return true;
	}

	@Override
	public int getState() {
		if (audioRecord != null) {
			return audioRecord.getRecordingState();
		} else {
			return -3;
		}
	}

	@Override
	public synchronized void startRecording() throws Exception{
		// A record whose native setup failed reports STATE_UNINITIALIZED and is rejected here
		// before the platform start call.
		if(this.audioRecord == null || this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
			throw new Exception("startRecording failed!");
		}
		this.audioRecord.startRecording();
	}
}
