package com.mf.mpos.reader;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.util.Misc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MF reader's audio jack side (the device; not rebuilt): it decodes the PCM the
 * phone plays (MfAudioTrack's frames, STX 0xAA, 10 samples a bit), hands their data to the
 * MfStandInReader, and encodes the answer the same way with STX 0x55, at the rate the request's
 * bps index asks for, as the PCM the phone's microphone hears.
 */
public class MfStandInAudio {
	final MfStandInReader reader;
	final MfAudioRecord.FrameDecoder decoder = new MfAudioRecord.FrameDecoder(0xAA, 10, new int[] { 0, 0, 0 });
	/** What the microphone will hear; an answer goes in whole, so no silence falls inside it. */
	final ArrayDeque<Short> line = new ArrayDeque<Short>();
	final List<Short> answer = new ArrayList<Short>();
	short level = Short.MAX_VALUE;
	int played = 0;

	public MfStandInAudio(MfStandInReader reader) {
		this.reader = reader;
	}

	/** Samples the phone played so far. */
	public int played() {
		return played;
	}

	/** The phone's speaker: PCM it played. */
	public void play(short[] pcm, int off, int len) {
		played += len;
		for (int i = 0; i < len; i++) {
			byte[] data = decoder.put(pcm[off + i]);
			if (data != null) {
				byte[] answer = reader.feed(data);
				if (answer.length > 0)
					encode(answer, decoder.lastIndex());
			}
		}
	}

	/** The phone's microphone: the answer's PCM while there is some, then silence. */
	public int record(short[] buf, int off, int len) {
		if (line.isEmpty())
			Misc.Sleep(2);
		synchronized (line) {
			for (int i = 0; i < len; i++) {
				Short s = line.poll();
				buf[off + i] = s == null ? 0 : s;
			}
		}
		return len;
	}

	void encode(byte[] data, int index) {
		int n = data.length;
		byte[] f = new byte[n + 5];
		f[0] = 0x55;
		f[1] = (byte) (index * 64 + (n >> 8));
		f[2] = (byte) n;
		System.arraycopy(data, 0, f, 3, n);
		for (int i = 1; i < n + 3; i++)
			f[n + 3] ^= f[i];
		f[n + 4] = (byte) 0xFF;
		int spb = 10 << index;
		for (int i = 0; i < 300; i++)
			bit(1, spb);
		for (byte b : f) {
			int ones = 0;
			for (int i = 0; i < 8; i++) {
				int v = (b >> i) & 1;
				ones += v;
				bit(v, spb);
			}
			bit(ones & 1, spb);
		}
		for (int i = 0; i < 100; i++)
			bit(1, spb);
		synchronized (line) {
			line.addAll(answer);
		}
		answer.clear();
	}

	/** A level change at the start of every bit, and one in the middle of a 1. */
	void bit(int b, int spb) {
		level = (short) -level;
		for (int i = 0; i < spb; i++) {
			if (b == 1 && i == spb / 2)
				level = (short) -level;
			answer.add(level);
		}
	}
}
