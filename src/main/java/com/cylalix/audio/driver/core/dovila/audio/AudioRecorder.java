package com.cylalix.audio.driver.core.dovila.audio;

/**
 * The recording side of driver D.
 */
public interface AudioRecorder {
    /**
     * Reads up to length samples into buffer, starting at offset.
     */
    int read(short[] buffer, int offset, int length);

    boolean initRecorder();

    boolean releaseRecorder();

    int getRecordingState();

    void startRecording() throws Exception;
}
