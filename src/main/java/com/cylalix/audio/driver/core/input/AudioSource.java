/*
 * Supplies 16-bit samples either from a live AudioRecorder or from a raw file, chosen by a static
 * mode that all instances share. openFile and setMode set that shared state before read is called.
 * read then either starts the recorder when needed and reads from it, or fills the array from byte
 * pairs read from the file.
 */
package com.cylalix.audio.driver.core.input;

import com.cylalix.audio.driver.core.III.audio.AudioRecorder;
import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.util.ByteUtil;
import com.cylalix.audio.driver.core.III.util.Log2;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {
    private static String TAG = "DataInput";
    private static FileInputStream fileInput;
    private static String filePath;
    /**
     * Holds MODE_RECORD (0) or MODE_FILE (1); read returns 0 for any other value. Because it is
     * static, setting it affects every instance.
     */
    private static int mode;
    private AudioRecorder audioRecord = null;
    /**
     * Scratch space for file reads; it caps one read at 4096 bytes, which is 2048 samples.
     */
    private byte[] buffer = new byte[4096];
    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;

    public static void setMode(int i) {
        mode = i;
    }

    public static void openFile(String path) {
        filePath = path;
        try {
            // Any previous stream is closed first. If closing or opening throws, fileInput is left
            // null and file-mode reads return 0.
            if (fileInput != null) {
                fileInput.close();
            }
            fileInput = new FileInputStream(filePath);
        } catch (Exception e) {
            Log2.info(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileInput = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    private boolean ensureRecording() {
        // A null recorder is fetched from AudioUtils on demand; false is returned only if none is
        // available.
        if (this.audioRecord == null && !hasAudioRecord()) {
            Log2.error(TAG, "audioRecord is null!");
            return false;
        }
        // startRecording is called only when getState returns 1. If starting throws, false is
        // returned and read returns 0.
        if (this.audioRecord.getState() == 1) {
            try {
                this.audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public int read(short[] inputData, int offsetInBytes, int sizeInShort) {
        int length;
        int i = 0;
        if (mode == 0) {
            if (!ensureRecording()) {
                return 0;
            }
            return this.audioRecord.read(inputData, offsetInBytes, sizeInShort);
        }
        if (mode == 1) {
            try {
                if (fileInput != null) {
                    // Two bytes are asked for per sample, capped at the destination length and
                    // the buffer size; sizeInShort 1024 asks for 2048 bytes.
                    int bytesasked = sizeInShort * 2;
                    if (bytesasked > inputData.length) {
                        bytesasked = inputData.length;
                    }
                    if (bytesasked > this.buffer.length) {
                        bytesasked = this.buffer.length;
                    }
                    int bytetoread = fileInput.read(this.buffer, 0, bytesasked);
                    // offsetInBytes is used as an index into the short array, not as a byte
                    // offset. The return value is the number of samples written, or 0 at end of
                    // file.
                    if (bytetoread != -1) {
                        // Combine each pair of bytes into one 16-bit sample
                        int shortpos = offsetInBytes;
                        // bytetoread / 2 drops an odd final byte, so 7 bytes read yield 3 samples.
                        while (i < bytetoread / 2) {
                            inputData[shortpos] = ByteUtil.bytesToShort(this.buffer[i * 2], this.buffer[(i * 2) + 1]);
                            i++;
                            shortpos++;
                        }
                        length = shortpos - offsetInBytes;
                    } else {
                        length = 0;
                    }
                    return length;
                }
                Log2.info(TAG, "fis is null!");
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    public AudioRecorder getAudioRecord() {
        return this.audioRecord;
    }

    /**
     * Replaces any held recorder with whatever AudioUtils.getRecorder returns, without a null
     * check.
     */
    public void initAudioRecord() {
        this.audioRecord = AudioUtils.getRecorder();
    }

    /**
     * Fetches a recorder only when none is held, so repeated calls keep the first one obtained.
     */
    public boolean hasAudioRecord() {
        if (this.audioRecord == null) {
            this.audioRecord = AudioUtils.getRecorder();
        }
        return this.audioRecord != null;
    }
}
