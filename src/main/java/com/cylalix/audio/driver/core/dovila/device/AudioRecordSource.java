/*
 * Owns one AudioRecord built by AudioUtils.createRecord and starts it as soon as it is
 * constructed. read, start, stop and startRecording lock this object. stop releases the recorder
 * and clears the field so a later start builds a new one, while getState reads the field without
 * the lock.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 音频录制
 */
class AudioRecordSource implements AudioRecorder {
    private AudioRecord recorder = null;

    public AudioRecordSource(AudioConfig config) {
        this.config = config;
        // start passes config to createRecord, so it must run after the assignment above.
        start();
    }

    private AudioConfig config;

    @Override
    public synchronized int read(short[] vbuf, int off, int datasize) {

        if (recorder != null) {
            return recorder.read(vbuf, off, datasize);
        } else {
            // Reading while stopped reports AudioRecord.ERROR_BAD_VALUE instead of a sample count.
            return AudioRecord.ERROR_BAD_VALUE;
        }

    }

    @Override
    public synchronized boolean start() {
        if (recorder == null) {
            recorder = AudioUtils.createRecord(config);
            try {
                startRecording();
                long startTime = SystemClock.elapsedRealtime();
                // Spins without sleeping for up to 2000 ms. On timeout the recorder stays
                // assigned, so a later start returns true without building a new one.
                do {

                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");
                        break;
                    }

                    if (SystemClock.elapsedRealtime() - startTime > 2000) {
                        System.out.println("recording resource is occupied.");
                        return false;
                    }

                } while (true);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    @Override
    public int getState() {
        // Reads the field once, so a stop on another thread cannot null it between the check and
        // the call.
        AudioRecord recorder = this.recorder;
        return recorder != null ?   recorder.getRecordingState() : AudioRecord.ERROR_INVALID_OPERATION;
    }

    @Override
    public synchronized void startRecording() throws Exception {

        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new Exception("startRecording failed!");
        }
        recorder.startRecording();
    }


}
