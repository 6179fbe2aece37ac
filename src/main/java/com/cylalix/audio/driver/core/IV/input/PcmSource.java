/*
 * Supplies 16-bit samples to callers either from an audio recorder or from a raw file, chosen by a
 * mode shared by every instance. On each call, readSamples checks that static mode. In device mode
 * it obtains a recorder from AudioUtils on first use, starts it when needed and reads straight
 * into the caller's array. In file mode it reads bytes from the stream that openFile opened into a
 * staging buffer and joins each pair with ByteUtils.toShort. Reading in file mode before openFile
 * succeeds returns 0.
 */
package com.cylalix.audio.driver.core.IV.input;

import com.cylalix.audio.driver.core.IV.audio.AudioRecorder;
import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class PcmSource {
	public static final int MODE_DEVICE = 0;
	public static final int MODE_FILE = 1;

	private static String logTag = "DataInput";

	/**
	 * Static, so switching mode affects every PcmSource at once; defaults to MODE_DEVICE.
	 */
	private static int mode = 0;
	private static String filePath;
	private static FileInputStream fileStream;

	private AudioRecorder recorder = null;
	/**
	 * Caps one file read at 4096 bytes, which is at most 2048 samples per call.
	 */
	private byte[] buffer = new byte[4096];// 模式1则从这个buffer里面取出数据

	public static void setMode(int argMode) {
		mode = argMode;
	}

	public static void openFile(String file) {
		filePath = file;
		try {
			// Any earlier stream is closed before it is replaced; if opening fails, fileStream is
			// left null and file-mode reads return 0.
			if (fileStream != null) {
				fileStream.close();
			}
			fileStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Logger.debug(logTag, "创建fileinput失败");
			e.printStackTrace();
			fileStream = null;
		}
	}

	public static int getMode() {
		return mode;
	}

	private boolean prepareRecorder() {
		if (recorder == null) {
			if (!acquireRecorder()) {
				Logger.error(logTag, "audioRecord is null!");
				return false;
			}
		}
		// start() is only attempted when getState() returns 1; an exception from it makes
		// prepareRecorder return false, so readSamples returns 0.
		if (recorder.getState() == 1) {
			try {
				recorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public int readSamples(short[] samples, int start, int size) {
		int result = 0;
		if (mode == MODE_DEVICE) {
			if (prepareRecorder()) {
				result = recorder.read(samples, start, size);
			}
		} else if (mode == MODE_FILE) {
			try {
				if (fileStream != null) {
					int read;
					// Two bytes per sample, limited by the space left after start; e.g. size 3000,
					// start 0 and a large array give 6000 bytes, capped to 4096, so at most 2048
					// samples.
					int byteCount = Math.min(size, samples.length - start) * 2;
					if (byteCount > this.buffer.length) {
						byteCount = this.buffer.length;
					}
					read = fileStream.read(this.buffer, 0, byteCount);
					if (read != -1) {
						int index = start;
						// two little bytes per 16-bit sample
						for (int i = 0; i < read / 2; i++) {
							samples[index++] = ByteUtils.toShort(this.buffer[i * 2],
									this.buffer[2 * i + 1]);
						}
						// Number of samples written; end of stream or an IOException yields 0
						// instead.
						result = index - start;
					} else {
						return result;
					}
				} else {
					Logger.debug(logTag, "fis is null!");
					return 0;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				return result;
			}
		}
		return result;
	}

	public AudioRecorder getRecorder() {
		return recorder;
	}

	public void initRecorder() {
		recorder = AudioUtils.getRecorder();
	}

	/**
	 * Unlike initRecorder, which always replaces the field, this keeps an existing recorder and
	 * reports false only when AudioUtils supplies null.
	 */
	public boolean acquireRecorder() {
		if (recorder == null) {
			recorder = AudioUtils.getRecorder();
		}
		return recorder != null ? true : false;
	}
}
