/*
 * Wraps one AudioRecord obtained from AudioUtils.createRecord behind AudioRecorder and starts it
 * as soon as it is built. After releaseRecorder, initRecorder builds a fresh device, and the
 * synchronized methods keep reads from overlapping that rebuild.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecorder2 implements AudioRecorder {
    private AudioParams params = null;
    private AudioRecord recorder = null;

    public AudioRecorder2(AudioParams audioParams) {
        params = audioParams;
        initRecorder();
    }

    /**
     * Returns -2 once released.
     */
    @Override
    public synchronized int read(short[] buffer, int offset, int length) {
        if (recorder != null) {
            return recorder.read(buffer, offset, length);
        }

        return -2;
    }

    /**
     * Does nothing while a recorder exists, even one that never reached state 3. If createRecord
     * returns null, startRecording throws and false is returned with the field still null, so the
     * next call retries; on a timeout the started recorder is kept.
     */
    @Override
    public synchronized boolean initRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.createRecord(params);
            try {
                startRecording();
                long startTime = SystemClock.elapsedRealtime();
                // Waits up to 2 s for the recorder to report the recording state.
                do {
                    if (recorder.getRecordingState() == 3) {
                        System.out.println("录音资源准备完成");
                        return true;
                    }
                } while (SystemClock.elapsedRealtime() - startTime <= 2000);
                System.out.println("recording resource is occupied.");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean releaseRecorder() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    /**
     * Not synchronized, and returns -3 once released.
     */
    @Override
    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        }

        return -3;
    }

    @Override
    public synchronized void startRecording() throws Exception {
        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new Exception("startRecording failed!");
        }
        recorder.startRecording();
    }
}
