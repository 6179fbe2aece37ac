/*
 * Adapts one AudioRecord to the AudioRecorder interface. Construction calls prepare, which gets
 * the record from AudioUtils.createAudioRecord and starts it. release stops and frees it and
 * clears the field, after which prepare builds a fresh one. read, prepare, release and
 * startRecording share the instance lock, so a read cannot run while the record is being released.
 */
package com.cylalix.audio.driver.core.V.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class RecordAccess implements AudioRecorder {
    private AudioParams params;
    private AudioRecord recorder;

    public RecordAccess(AudioParams ap) {
        this.recorder = null;
        this.params = ap;
        prepare();
    }

    @Override
    public synchronized int read(short[] buffer, int offsetInShorts, int sizeInShorts) {
        // -2 signals that no record is currently held.
        return this.recorder != null ? this.recorder.read(buffer, offsetInShorts, sizeInShorts) : -2;
    }

    /**
     * Does nothing and returns true while a record exists. A null record from the factory makes
     * startRecording throw, which lands in the catch. A record that does not reach state 3
     * (RECORDSTATE_RECORDING) within 2000 ms returns false but stays held.
     */
    @Override
    public synchronized boolean prepare() {
        if (this.recorder == null) {
            this.recorder = AudioUtils.createAudioRecord(this.params);
            try {
                startRecording();
                long time = SystemClock.elapsedRealtime();
                while (true) {
                    if (this.recorder.getRecordingState() == 3) {
                        System.out.println("录音资源准备完成");
                        break;
                    } else if (SystemClock.elapsedRealtime() - time > 2000) {
                        System.out.println("recording resource is occupied.");
                        return false;
                    }
                }
            } catch (Exception e) {
                // A failed start is printed, the recorder is released and prepare returns false.
                e.printStackTrace();
                if (this.recorder != null) {
                    this.recorder.release();
                    this.recorder = null;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean release() {
        if (this.recorder != null) {
            try {
                // stop throws IllegalStateException on a record that cannot be stopped; catching
                // it lets release still free the record.
                this.recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.recorder.release();
            this.recorder = null;
        }
        return true;
    }

    @Override
    public int getRecordingState() {
        // The method is unsynchronized, so the field is copied once and the null check and the
        // call use the same object; -3 means no record.
        AudioRecord recorder = this.recorder;
        if (recorder != null) {
            return recorder.getRecordingState();
        }
        return -3;
    }

    @Override
    public synchronized void startRecording() throws Exception {
        // State 0 is AudioRecord.STATE_UNINITIALIZED.
        if (this.recorder == null || this.recorder.getState() == 0) {
            throw new Exception("startRecording failed!");
        }
        this.recorder.startRecording();
    }
}
