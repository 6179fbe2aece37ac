package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The receiving half of MfAudioTrack's encoding: records the line in, finds the reader's frames
 * and queues their data bytes for CommAudio.
 *
 * <p>The reader answers with MfAudioTrack's line code and frame, mirrored: every bit begins with a
 * level change and a 1 changes again in its middle; a byte is 8 bits, LSB first, and a parity bit
 * that makes the 1s even; a frame is STX (0x55 from the reader), bps index * 64 + length high
 * bits, length low byte, the data, the XOR of the bytes from the second through the last data
 * byte, and ETX 0xFF, between idle 1 bits. The reader answers at the rate the request's bps index
 * names: 10 &lt;&lt; index samples per bit at 44100 Hz.
 */
public class MfAudioRecord {
	private static final String LOG_TAG = "mf.audio.record";
	public static final int SAMPLE_RATE = 44100;

	/** The connect settings of a saved recording, part of its file name. */
	public static String paramstr = "";
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	/** Set when a frame header arrived since the last send. */
	public static volatile boolean recvheaderdata = false;
	/**
	 * Filled by the record thread with the data bytes of frames that passed both checks.
	 */
	public static final ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();

	/** [0] 1: follow the line's offset; [1] 1: a level change needs a margin of NOISE_MARGIN. */
	static int[] decodeFlag = { 1, 0, 0 };
	static final int NOISE_MARGIN = 2000;
	static int bpsBase = 0;
	static volatile boolean recording = false;
	static Thread thread;

	/**
	 * Copied, and read only when a recording starts, so a change takes effect at the next
	 * startRecord.
	 */
	public static void setDecodeFlag(int[] flag) {
		decodeFlag = flag.clone();
	}

	/**
	 * Also read only at startRecord: 10 << base samples per bit, e.g. base 2 gives 40.
	 */
	public static void setBpsBase(int base) {
		bpsBase = base;
	}

	public static int getBpsBase() {
		return bpsBase;
	}

	/**
	 * With isSave the line is also written, 16-bit little-endian, to mfaudio_&lt;paramstr&gt;.pcm in
	 * the files folder. A recording already running is begun anew only when restart is set.
	 */
	public static synchronized void startRecord(boolean isSave, boolean restart) {
		if (recording) {
			if (!restart)
				return;
			// Allowed under the lock, since synchronized is reentrant.
			stopRecord();
		}
		int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord rec = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192));
		final FrameDecoder decoder = new FrameDecoder(MfAudioTrack.STX_VAL, 10 << bpsBase, decodeFlag);
		OutputStream file = null;
		if (isSave && MfAudioTrack.mActivity != null) {
			try {
				file = new FileOutputStream(new File(MfAudioTrack.mActivity.getFilesDir(), "mfaudio_" + paramstr + ".pcm"));
			} catch (IOException e) {
				Log.w(LOG_TAG, "save " + e);
			}
		}
		final OutputStream save = file;
		rec.startRecording();
		// Set before the thread starts, or recordLoop would exit at once.
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				recordLoop(rec, decoder, save);
			}
		}, LOG_TAG);
		thread.start();
	}

	public static synchronized void stopRecord() {
		recording = false;
		if (thread != null) {
			try {
				// Waits at most a second; the loop checks recording once per read of up to 1024
				// samples, about 23 ms.
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	static void recordLoop(AudioRecord rec, FrameDecoder decoder, OutputStream save) {
		short[] buf = new short[1024];
		byte[] pcm = new byte[buf.length * 2];
		while (recording) {
			int n = rec.read(buf, 0, buf.length);
			// A failed or empty read waits 5 ms rather than spinning.
			if (n <= 0) {
				Misc.Sleep(5);
				continue;
			}
			for (int i = 0; i < n; i++) {
				byte[] data = decoder.put(buf[i]);
				// Set on each sample while a frame is being read, so a frame that later fails its
				// check still sets it.
				if (decoder.inFrame)
					recvheaderdata = true;
				if (data != null) {
					for (byte b : data)
						queueData.add(b);
				}
			}
			if (save != null) {
				for (int i = 0; i < n; i++) {
					// Little-endian: low byte first.
					pcm[2 * i] = (byte) buf[i];
					pcm[2 * i + 1] = (byte) (buf[i] >> 8);
				}
				try {
					save.write(pcm, 0, 2 * n);
				} catch (IOException e) {
					Log.w(LOG_TAG, "save " + e);
				}
			}
		}
		// The loop thread owns the recorder and the file; both are closed here, not in stopRecord.
		rec.stop();
		rec.release();
		if (save != null) {
			try {
				save.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "save " + e);
			}
		}
	}

	/**
	 * Turns samples of the line code into the data of whole frames that begin with stx. A run
	 * between level changes of about half a bit is half of a 1, of about a bit a 0; a longer run
	 * (silence) drops the frame being read.
	 */
	public static class FrameDecoder {
		final int stx;
		final int stxPattern;
		final int spb;
		final boolean followOffset;
		final int margin;
		double offset = 0;
		boolean level = false;
		int run = 0;
		boolean halfPending = false;
		int window = 0;
		boolean inFrame = false;
		int bits, value, ones;
		byte[] frame = new byte[16];
		int flen, need;
		int lastIndex = -1;

		public FrameDecoder(int stx, int samplesPerBit, int[] flag) {
			this.stx = stx;
			this.spb = samplesPerBit;
			followOffset = flag[0] == 1;
			margin = flag[1] == 1 ? NOISE_MARGIN : 0;
			int p = 0;
			// The 9 bits stx arrives as, oldest highest: bit 8 is stx's LSB, bit 1 its MSB, bit 0
			// the parity. 0x55 gives 0x154.
			for (int i = 0; i < 8; i++)
				p |= ((stx >> i) & 1) << (8 - i);
			stxPattern = p | (Integer.bitCount(stx & 0xFF) & 1);
		}

		/** The bps index of the last frame found, -1 before one. */
		public int lastIndex() {
			return lastIndex;
		}

		/** The data of a frame that this sample completed, else null. */
		public byte[] put(short sample) {
			double v = sample;
			if (followOffset) {
				// Follows the line's DC level, moving 1/512 of the gap each sample, about 12 ms at
				// 44100 Hz.
				offset += (v - offset) / 512;
				v -= offset;
			}
			boolean l = level;
			// Between -margin and margin the level is kept, so noise near zero makes no level
			// change.
			if (v > margin)
				l = true;
			else if (v < -margin)
				l = false;
			// Saturates, so a long silence cannot wrap negative.
			if (run < Integer.MAX_VALUE)
				run++;
			if (l == level)
				return null;
			level = l;
			int r = run;
			run = 0;
			// Runs over 1.5 bits: with spb 10, a run of 16 or more resets.
			if (r * 2 > spb * 3) {
				halfPending = false;
				inFrame = false;
				window = 0;
				return null;
			}
			// Runs under 0.75 bit are halves: with spb 10, 7 or less; 8 to 15 is a whole bit.
			if (r * 4 < spb * 3) {
				// Two halves make one 1, given out on the second.
				halfPending = !halfPending;
				return halfPending ? null : bit(1);
			}
			// a whole bit always begins at a bit boundary, which fixes the pairing of the halves
			halfPending = false;
			return bit(0);
		}

		byte[] bit(int b) {
			if (!inFrame) {
				// The last 9 bits, newest in bit 0; idle 1s before a frame just shift through.
				window = ((window << 1) | b) & 0x1FF;
				if (window == stxPattern) {
					inFrame = true;
					frame[0] = (byte) stx;
					flen = 1;
					need = 3;
					// frame[0] holds stx; need stays 3 until both length bytes are in.
					bits = value = ones = 0;
				}
				return null;
			}
			// Bits 0 to 7 are data, LSB first; the 9th, parity, is only counted in ones.
			if (bits < 8)
				value |= b << bits;
			ones += b;
			if (++bits < 9)
				return null;
			boolean parity = (ones & 1) == 0;
			int v = value;
			bits = value = ones = 0;
			// A parity error drops the whole frame and the search for stx starts again.
			if (!parity) {
				inFrame = false;
				window = 0;
				return null;
			}
			frame[flen++] = (byte) v;
			if (flen == 3) {
				// Length is 14 bits, the low 6 of byte 1 and byte 2, plus 5 for stx, two header
				// bytes, check and ETX: bytes 0x40 0x02 give 2 data bytes, need 7, index 1.
				need = (((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF)) + 5;
				if (frame.length < need)
					frame = Misc.getByteArray(frame, 0, need);
			}
			if (flen < need)
				return null;
			inFrame = false;
			window = 0;
			byte check = 0;
			// XOR of bytes 1 through the last data byte, stx left out.
			for (int i = 1; i < need - 2; i++)
				check ^= frame[i];
			if (check != frame[need - 2] || frame[need - 1] != (byte) MfAudioTrack.ETX_VAL)
				return null;
			// Only a frame that passed both checks sets lastIndex; & 3 drops the sign extension of
			// >> 6.
			lastIndex = (frame[1] >> 6) & 3;
			// Only the data, starting at byte 3, need - 5 bytes long.
			return Misc.getByteArray(frame, 3, need - 5);
		}
	}
}
