/*
 * Supplies 16-bit samples from either the device recorder or a file, chosen by a static mode
 * shared by all instances. In device mode read gets a recorder from AudioUtils on demand and
 * starts it if it is stopped. In file mode it reads the stream opened by setFileName, two bytes
 * per sample. Mode and stream are static, while each instance owns its recorder and 4096-byte
 * buffer.
 */
package com.cylalix.audio.driver.core.dovila.file;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.I.util.AudioLogger;
import com.cylalix.audio.driver.core.I.util.ByteUtils;
import com.cylalix.audio.driver.core.I.device.AudioRecorder;
import com.cylalix.audio.driver.core.I.device.AudioUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioInputSource {

    private static int mode;

    public static final int MODE_DEVICE = 0;
    public static final int MODE_FILE = 1;
    private static String fileName;
    private static FileInputStream fileStream;
    private static String TAG = "DataInput";

    private AudioRecorder recorder = null;

    private byte[] buffer = new byte[4096];

    public static void setMode(int mode) {
        AudioInputSource.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Closes any previous stream before opening the new one; if opening fails the stream is null
     * and file-mode reads return 0.
     */
    public static void setFileName(String name) {
        fileName = name;
        try {
            if (fileStream != null)
                fileStream.close();
            fileStream = new FileInputStream(fileName);
        } catch (Exception e) {
            AudioLogger.debug(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    /**
     * When no recorder is held, isRecorderReady tries to fetch one. Returns false if none is
     * available or startRecording throws.
     */
    private boolean prepareRecorder() {

        if (recorder == null && !isRecorderReady()) {
            AudioLogger.error(TAG, "audioRecord is null!");
            return false;
        }
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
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
     * Returns the number of samples written from listener[offset] on. The result is 0 on failure,
     * at end of file or for an unknown mode, and in device mode it is whatever the recorder read
     * returns.
     */
    public int read(short[] listener, int offset, int length) {
        int result = 0;
        if (mode == MODE_DEVICE) {
            if (prepareRecorder()) {
                result = recorder.read(listener, offset, length);
            }
        } else if (mode == MODE_FILE) {
            try {
                if (fileStream != null) {
                    // Two bytes per sample: a length of 100 asks for 200 bytes, unless listener
                    // has fewer entries after offset or the buffer holds fewer bytes than that.
                    int byteToRead = Math.max(0, Math.min(length, listener.length - offset)) * 2;
                    // The 4096-byte buffer caps one call at 2048 samples.
                    if (byteToRead > buffer.length) {
                        byteToRead = buffer.length;
                    }
                    int len = fileStream.read(buffer, 0, byteToRead);
                    if (len != -1) {
                        int count = 0;
                        // An odd trailing byte is dropped because len / 2 truncates.
                        for (int i = 0; i < (len / 2); count++, offset++, i++) {
                            listener[offset] = ByteUtils.toShort(buffer[i * 2],
                                    buffer[i * 2 + 1]);
                        }
                        result = count;
                    }
                } else {
                    AudioLogger.debug(TAG, "fis is null!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }


    public void initRecorder() {
        recorder = AudioUtils.getRecordAccess();
    }

    /**
     * Fetches a recorder only if none is held, and reports whether one is now available.
     */
    public boolean isRecorderReady() {
        if (recorder == null) {
            recorder = AudioUtils.getRecordAccess();
        }
        return recorder != null;
    }
}
