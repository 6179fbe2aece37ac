/*
 * Wraps one platform AudioRecord, built by AudioUtils.createAudioRecord from the shared
 * AudioParams, and opens it as soon as it is constructed. start builds the record, begins
 * recording, then busy-polls until the recording state is reached or 2000 ms pass. stop stops,
 * releases and clears the record, so a later start builds a fresh one. read, start, stop and
 * startRecording synchronize on the instance, so a read cannot overlap a release.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 控制声音录制
 */
class AudioRecorder2 implements AudioRecorder {

    private AudioRecord recorder = null;
    private AudioParams owner;

    public AudioRecorder2(AudioParams params) {
        owner = params;
        // The result of start is ignored here; if no record could be built, the field stays null
        // and read reports -2.
        start();
    }

    @Override
    public synchronized int read(short[] data, int bufferSizeInShorts, int numChannels) {
        if (recorder != null) {
            return recorder.read(data, bufferSizeInShorts, numChannels);
        } else {
            // -2 means no open record, which keeps it apart from the -3 that getRecordingState
            // uses for the same case.
            return -2;
        }
    }

    @Override
    public synchronized boolean start() {
        boolean resFlag = false;
        if (recorder == null) {
            recorder = AudioUtils.createAudioRecord(owner);
            try {
                startRecording();
                //break方式退出循环
                int i =0;
                long startTime = SystemClock.elapsedRealtime();
                // i never changes, so the loop ends only through one of its breaks and polls
                // without sleeping.
                while (i<1) {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
                        System.out.println("录音资源准备完成");
                        resFlag = true;
                        break;
                    }
                    // After the 2000 ms wait the method returns false, but recorder stays
                    // assigned, so the next start takes the already-open branch and returns true.
                    if( (SystemClock.elapsedRealtime() - startTime) > 2000){
                        resFlag = false;
                        System.out.println("recording resource is occupied.");
                        break;
                    }
                }
            }catch(Exception e){
                resFlag = false;
                e.printStackTrace();
            }
        }else{
            // An existing record is reported as started without checking its state.
            resFlag = true;
        }

        return resFlag ;

    }

    @Override
    public synchronized boolean stop() {
        if (recorder != null) {
            // The field is cleared after release so that read returns -2 and the next start
            // rebuilds the record.
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    @Override
    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        } else {
            return -3;
        }
    }

    @Override
    public synchronized void startRecording() throws Exception {
        // Throws when createAudioRecord returned null, which start catches and turns into a false
        // result.
        if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            recorder.startRecording();
        } else {
            throw new Exception("startRecording failed!");
        }
    }

}
