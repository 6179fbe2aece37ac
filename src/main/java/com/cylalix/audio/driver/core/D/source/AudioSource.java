/*
 * Supplies 16-bit samples either from a live recorder or from a file, chosen by the static
 * sourceMode. The mode, the file path and the open stream are static and shared by every instance,
 * while each instance owns its recorder and byte buffer. openFile must run before reading in file
 * mode, and the recorder is fetched lazily from AudioUtils when it is first needed. readSamples
 * returns the number of samples written, or 0 when no data could be produced.
 */
package com.cylalix.audio.driver.core.D.source;

import com.cylalix.audio.driver.core.dovila.audio.AudioRecorder;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {

    public static final int SOURCE_RECORD = 0;
    public static final int SOURCE_FILE = 1;
    private static String TAG = "DataInput";
    /**
     * Live recording is the default until setSourceMode changes it.
     */
    private static int sourceMode = SOURCE_RECORD;
    private static String filePath;
    private static FileInputStream fileStream;
    private AudioRecorder recorder = null;
    /**
     * 4096 bytes, so a single file read yields at most 2048 samples whatever len asks for.
     */
    private byte[] buffer = new byte[2 * 2 * 1024];

    public static void setSourceMode(int sourceMode) {
        AudioSource.sourceMode = sourceMode;
    }

    public void initRecorder() {
        recorder = AudioUtils.getRecorder();
    }

    /**
     * Can be retried: a null recorder is fetched again on every call, and the result tells whether
     * one now exists.
     */
    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecorder();
        }
        return recorder != null;
    }

    /**
     * Any earlier stream is closed first; if opening fails the stream becomes null, so file-mode
     * reads log "fis is null!" and return 0.
     */
    public static void openFile(String path) {
        filePath = path;
        try {
            if (fileStream != null)
                fileStream.close();
            fileStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.info(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public static int getSourceMode() {
        return sourceMode;
    }

    private boolean prepareRecorder() {
        // ensureRecorder runs only when there is no recorder yet, and a failure makes readSamples
        // return 0.
        if (recorder == null && !ensureRecorder()) {
            Logger.warn(TAG, "audioRecord is null!");
            return false;
        }
        // Recording is started only when getRecordingState returns 1; in any other state the read
        // goes ahead without starting it.
        if (recorder.getRecordingState() == 1) {
            try {
                recorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes samples into raw starting at offset; in record mode it returns the recorder's own
     * read result, and in file mode the number of whole samples decoded.
     */
    public int readSamples(short[] raw, int offset, int len) {
        int res = 0;
        if (sourceMode == SOURCE_RECORD) {
            if (prepareRecorder())
                return recorder.read(raw, offset, len);
        } else if (sourceMode == SOURCE_FILE) {
            try {
                if (fileStream != null) {
                    // The byte count is twice the sample count, capped at raw.length and at the
                    // buffer size, so len 1000 reads up to 2000 bytes, which is 1000 samples.
                    int size = Math.min(len * 2 > raw.length ? raw.length : len * 2, buffer.length);
                    int read = fileStream.read(buffer, 0, size);
                    if (read != -1) {
                        // every two bytes read from the file form one sample
                        int j = offset;
                        // An odd byte count drops the last byte: read = 5 gives 2 samples.
                        for (int i = 0; i < read / 2; i++) {
                            raw[j++] = BufferUtil.toShort(buffer[i * 2], buffer[i * 2 + 1]);
                        }
                        // Equals read / 2; end of file (read == -1) or an IOException falls
                        // through to return 0.
                        return j - offset;
                    }
                } else Logger.info(TAG, "fis is null!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }
}
