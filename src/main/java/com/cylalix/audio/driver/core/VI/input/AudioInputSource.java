/*
 * Supplies 16-bit audio samples either from a recorder or from a file, chosen by a mode that is
 * static and therefore shared by every instance. readSamples branches on that mode: in record mode
 * it obtains the recorder from AudioUtils on first use and starts it if it is stopped, then reads
 * straight into the caller's array. In file mode it reads raw bytes from a static stream through a
 * 4096-byte buffer and packs each byte pair into a short. setFilePath must run before file-mode
 * reads, since it is what opens that stream.
 */
package com.cylalix.audio.driver.core.VI.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.VI.record.AudioRecorder;
import com.cylalix.audio.driver.core.VI.record.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.BufferUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioInputSource {
    public static final int SOURCE_RECORD = 0;
    public static final int SOURCE_FILE = 1;
    private static String TAG = "DataInput";
    /**
     * Defaults to 0, which is SOURCE_RECORD; any value other than the two constants makes
     * readSamples return 0.
     */
    private static int sourceMode;
    private static String filePath;
    private static FileInputStream fileInput;
    private AudioRecorder recorder = null;
    private byte[] buffer = new byte[4096];
    public static void setSourceMode(int sourceMode) {
        AudioInputSource.sourceMode = sourceMode;
    }
    /**
     * Any previous stream is closed before the new path is opened; if opening fails the stream
     * becomes null, so later file reads only log and return 0.
     */
    public static void setFilePath(String filePath){
        AudioInputSource.filePath = filePath;
        try {
            if(fileInput != null) fileInput.close();
            fileInput = new FileInputStream(AudioInputSource.filePath);
        } catch (Exception e) {
            Logger.debug(TAG,"创建fileinput失败");
            e.printStackTrace();
            fileInput = null;
        }
    }
    public static int getSourceMode() {
        return sourceMode;
    }

    /**
     * The recorder is started only when its state is STOPPED, so calling this before every read
     * does not restart an active recording; an exception from start yields false.
     */
    private boolean startRecording() {
        if (recorder == null && !ensureRecorder()) {
            Logger.error(TAG, "audioRecord is null!");
            return false;
        }
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            try {
                recorder.startRecording();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }
    /**
     * Returns how many shorts were written from samples[start]; returns 0 when recording cannot
     * start, when no stream is open, at end of file, or on IOException.
     */
    public int readSamples(short[] samples,int start,int sampleNum){
        int res = 0;
        if(sourceMode == SOURCE_RECORD) {
            if(startRecording()) {
                res = recorder.read(samples, start, sampleNum);
            }
        }else if(sourceMode == SOURCE_FILE) {
            try {
                if(fileInput != null) {
                    // The byte count is capped by the request, the space left in the array and the
                    // buffer size: for example, 3000 samples into an empty 5000-slot array gives
                    // 6000 bytes, capped to 4096, so 2048 samples.
                    int size = sampleNum * 2;
                    if(size>(samples.length - start) * 2) size=(samples.length - start) * 2;
                    if(size>buffer.length) size=buffer.length;
                    int read = fileInput.read(buffer, 0, size);
                    if(read != -1) {
                        int index = start;
                        int j;
                        // two bytes per 16-bit sample
                        for (int i = 0; i < read / 2; i++) {
                            j = i * 2;
                            samples[index++] = BufferUtils.bytesToShort(buffer[j], buffer[j + 1]);
                        }
                        // If an odd number of bytes was read, the last byte is not converted.
                        return index - start;
                    }
                }else{
                    Logger.debug(TAG,"fis is null!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    /**
     * Always replaces the recorder, whereas ensureRecorder fetches one only when none is held.
     */
    public void initRecorder() {
        recorder = AudioUtils.getRecordAccess();
    }

    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecordAccess();
        }
        return recorder != null;
    }
}
