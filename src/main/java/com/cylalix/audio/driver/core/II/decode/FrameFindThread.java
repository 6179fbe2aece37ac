/*
 * Decodes binarized audio samples into data frames on its own thread. run() takes sample chunks
 * from the queue, maps them to -1, 0 or 1 and keeps them packed at the front of sampleBuffer. The
 * state value then picks one step: a reset, a search for a first edge pair (searchSegment), or a
 * walk from segment to segment (advanceSegment, findNextSegment, decodeSegment). Each segment
 * becomes one to three level symbols by its length. pushBit feeds these symbols into a small
 * window where analyzeWindow runs a phase machine: a sync pattern, then symbol pairs that each
 * give one bit, with a stop-or-sync check after every four bytes. Finished frames go to the
 * owner's onData, and errors drop the partial frame and return to searching.
 */
package com.cylalix.audio.driver.core.II.decode;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.utils.AudioConstants;
import com.cylalix.audio.driver.core.II.utils.ByteUtils;
import com.cylalix.audio.driver.core.II.utils.DebugLog;
import com.cylalix.audio.driver.core.II.utils.Frame;
import com.cylalix.audio.driver.core.II.utils.Logger;
import com.cylalix.audio.driver.core.II.utils.TimeStats;

/**
 * 帧查找线程
 * 
 */
public class FrameFindThread extends Thread {
	/**
	 * Capacity of the symbol window that pushBit fills at the end and compactWindow empties from
	 * the front.
	 */
	private static final int BITE_WINDOWS_SIZE = 6;

	private static final int BYTE_BUFFER_SIZE = 2048;

	private static final int BUFFER_SIZE = 4096;

	private static final int BIT_IN_BYTE = 8;

	/**
	 * Samples skipped when searchSegment finds no edge pair; the searches reach 3 * (12 + 3) = 45
	 * samples ahead.
	 */
	protected static int searchSpan = 12;

	public static final int STATE_NONE = -1;

	public static final int STATE_ACTIVE = 1;

	public static final int STATE_INACTIVE = 0;

	/**
	 * Values of state read by run(): 0 searches, 1 follows segments, and -1 (the same value as
	 * STATE_NONE) resets the indices. STATE_SEARCH shares 0 with STATE_INACTIVE and PHASE_IDLE,
	 * which is why the constructor's phase = STATE_SEARCH starts in the idle phase.
	 */
	protected static final int STATE_SEARCH = 0;

	protected static final int STATE_ANALYZE = 1;

	protected static final int STATE_RESET = -1;

	/**
	 * Phases of analyzeWindow: idle looks for a sync pattern, synced turns symbol pairs into bits,
	 * and aligned expects a stop or sync pattern after each four whole bytes.
	 */
	protected static final int PHASE_IDLE = 0;

	protected static final int PHASE_SYNCED = 1;

	protected static final int PHASE_ALIGNED = 2;

	public LinkedList dataQueue = null;

	private int status = STATE_NONE;

	/**
	 * Binarized samples. The valid data is [0, sampleCount), and run() drops everything before
	 * mCurrentIndex when it refills.
	 */
	protected short[] sampleBuffer;

	protected int mCurrentIndex;

	protected int sampleCount;

	protected int state;

	// 当前帧
	protected Frame mCurrentSegment;

	// 下一帧
	protected Frame mNextSegment;

	private String tag = "FindThread";

	/**
	 * Level symbols (-1, 0, 1) waiting for analysis; [mRegisterPointer, mBitPointer) is the part
	 * not yet consumed.
	 */
	private int[] mBitWindow;

	protected int mBitPointer;

	protected int mRegisterPointer;

	protected int phase;

	/**
	 * Last symbol of the most recently consumed pair or pattern. The next pair's first symbol is
	 * compared with it to choose bit 1 or bit 0.
	 */
	protected int lastBit;

	// 帧数据缓冲区
	protected byte[] mByteBuffer;

	protected int mBytePointer;

	/**
	 * Bits collected in mBitBuffer toward the next byte, 0 to 7 between calls.
	 */
	protected int mBitFilled;

	private int[] mBitBuffer;

	private int nCountPack = 0;

	protected DecodeManager owner = null;

	public FrameFindThread(LinkedList dataQueue, DecodeManager dm) {
		sampleBuffer = new short[BUFFER_SIZE * 2];

		mCurrentIndex = 0;
		sampleCount = 0;

		state = 0;
		// 当前帧
		mCurrentSegment = new Frame();
		// 下一帧
		mNextSegment = new Frame();
		mBitWindow = new int[BITE_WINDOWS_SIZE];
		mBitPointer = 0;
		mRegisterPointer = 0;
		phase = STATE_SEARCH;
		// 帧数据缓冲区
		mByteBuffer = new byte[BYTE_BUFFER_SIZE];
		mBytePointer = 0;
		mBitFilled = 0;
		lastBit = 0;

		mBitBuffer = new int[BIT_IN_BYTE];
		this.dataQueue = dataQueue;
		this.owner = dm;
		// pendingCount adds up the samples discarded from the front of sampleBuffer, so
		// pendingCount + mCurrentIndex in the logs is a position counted from the start of
		// decoding.
		owner.pendingCount = 0;
	}

	/**
	 * Works in place on each sample. A sample whose magnitude exceeds
	 * AudioConstants.noiseThreshold becomes its sign and any other sample becomes 0, so later
	 * stages compare only -1, 0 and 1.
	 */
	static public void binarize(short[] buffer) {
		int pos = 0;
		for (int i = pos; i < buffer.length; i++) {
			try {
				if (Math.abs(buffer[i]) > AudioConstants.noiseThreshold) {
					buffer[i] = (short) (buffer[i] > 0 ? 1 : -1);
				} else {
					buffer[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	private void dumpBuffer(short[] datas) {
		Logger.debug(tag, "*********buf************");
		for (int i = 0; i < datas.length; i++) {
			System.out.print(datas[i]);
		}
		Logger.debug(tag, "*********end************");
		Logger.debug(tag, "");
	}

	/**
	 * The first bit received ends up least significant, because mBitBuffer[7] is shifted in first.
	 * For example, receiving 1,0,0,0,0,0,0,0 stores 0x01.
	 */
	private void appendBit(int bit) {
		mBitBuffer[mBitFilled++] = bit;
		if (mBitFilled >= 8) {
			int val = 0;
			// MSB
			for (int i = 0; i < 8; i++) {
				val = val << 1;
				val = val | mBitBuffer[7 - i];
			}
			mByteBuffer[mBytePointer++] = (byte) val;
			mBitFilled = 0;
		}
		// 每满4字节进入等待同步帧/停止帧状态
		if (mBytePointer != 0 && mBytePointer % 4 == 0 && mBitFilled == 0) {
			phase = PHASE_ALIGNED;
		}
	}

	/**
	 * Runs one analysis step, then moves the unconsumed symbols down to index 0. For example,
	 * register 1 and pointer 4 leave three symbols at 0..2, with mBitPointer at 3 and
	 * mRegisterPointer at 0.
	 */
	private void compactWindow() {
		analyzeWindow();

		// Shift the window
		int bitRegister = mRegisterPointer;
		for (int k = 0; bitRegister < mBitPointer; bitRegister++) {
			mBitWindow[k] = mBitWindow[bitRegister];
			k++;
		}
		mBitPointer = mBitPointer - mRegisterPointer;
		mRegisterPointer = 0;
	}

	/**
	 * Consumes at most one pattern per call by advancing mRegisterPointer. Returning without
	 * advancing means it waits for more symbols.
	 */
	private void analyzeWindow() {
		switch (phase) {
		// 空闲状态，查找同步头
		case PHASE_IDLE:
			if (mBitPointer < mRegisterPointer + 4) {
				return;
			}
			int idx;
			for (idx = mRegisterPointer; idx <= mBitPointer - 4; idx++) {
				// The sync pattern is a,a,-a,a with a nonzero, such as 1,1,-1,1; its last symbol
				// seeds lastBit.
				if (mBitWindow[idx] != 0 && mBitWindow[idx] == mBitWindow[idx + 1]
						&& mBitWindow[idx + 2] != 0 && mBitWindow[idx + 2] + mBitWindow[idx + 3] == 0
						&& mBitWindow[idx] != mBitWindow[idx + 2]) {

					mRegisterPointer = idx + 4;
					lastBit = mBitWindow[idx + 3];
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
							+ (owner.pendingCount + mCurrentIndex) + " current->" + mCurrentIndex);
					phase = PHASE_SYNCED;
					return;
				}
			}
			// No sync found: only the last three symbols, which may begin a pattern, are kept, and
			// leading zeros are skipped.
			mRegisterPointer = idx;
			while (mRegisterPointer < mBitPointer) {
				if (mBitWindow[mRegisterPointer] != 0) {
					return;
				}
				mRegisterPointer++;
			}
			return;
		case PHASE_SYNCED:
			if (lastBit == 0) {
				reportError("lastETUEndWith == NONE");
				return;
			}
			if (mBitPointer < mRegisterPointer + 2) {
				return;
			}
			// A pair x,-x is one data bit: 1 when x repeats lastBit and 0 when it flips. With
			// lastBit 1, the pair 1,-1 gives bit 1 and leaves lastBit at -1.
			if (mBitWindow[mRegisterPointer] != 0
					&& mBitWindow[mRegisterPointer + 1] + mBitWindow[mRegisterPointer] == 0) {
				if (mBitWindow[mRegisterPointer] == lastBit) {
					appendBit(1);
				} else {
					appendBit(0);
				}

				lastBit = mBitWindow[mRegisterPointer + 1];
				mRegisterPointer += 2;
				return;
			}
			// A nonzero symbol not followed by its opposite can only open the stop pattern
			// x,y,y,-y; anything else is an error.
			if (mBitWindow[mRegisterPointer] != 0) {
				if (mBitPointer < mRegisterPointer + 4) {
					return;
				}
				if (mBitWindow[mRegisterPointer + 2] != 0
						&& mBitWindow[mRegisterPointer + 2] + mBitWindow[mRegisterPointer + 3] == 0) {
					if (mBitWindow[mRegisterPointer + 2] == mBitWindow[mRegisterPointer + 1]) {
						finishFrame();
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
								+ (owner.pendingCount + mCurrentIndex) + " current->" + mCurrentIndex);
						mRegisterPointer += 4;
						phase = PHASE_IDLE;
						return;
					} else {
						reportError("等待停止帧出错 2和3不相等");
					}
				} else {
					reportError("等待停止帧出错 3和4不相反");
				}
			} else {
				reportError("buff none");
			}
			return;
		case PHASE_ALIGNED:
			if (mBitPointer < mRegisterPointer + 4) {
				return;
			}
			// The pattern must begin with the opposite of lastBit and have the form a,a,b,-b. The
			// form a,a,a,-a ends the frame, while a,a,-a,a is a sync that returns to bit decoding.
			if (mBitWindow[mRegisterPointer] != 0
					&& mBitWindow[mRegisterPointer] + lastBit == 0
					&& mBitWindow[mRegisterPointer] == mBitWindow[mRegisterPointer + 1]
					&& mBitWindow[mRegisterPointer + 2] != 0
					&& mBitWindow[mRegisterPointer + 2] + mBitWindow[mRegisterPointer + 3] == 0) {
				if (mBitWindow[mRegisterPointer + 1] == mBitWindow[mRegisterPointer + 2]) {
					Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.pendingCount + mCurrentIndex)
							+ " current->" + mCurrentIndex);
					finishFrame();
				} else {
					phase = PHASE_SYNCED;
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.pendingCount + mCurrentIndex)
							+ " current->" + mCurrentIndex);
				}

				mRegisterPointer += 4;
				// finishFrame cleared lastBit; this line overwrites it with the pattern's final
				// symbol.
				lastBit = mBitWindow[mRegisterPointer - 1];
				return;
			}
			Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:"
					+ (owner.pendingCount + mCurrentIndex));
			reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastBit + " "
					+ mBitWindow[mRegisterPointer] + " " + mBitWindow[(mRegisterPointer + 1)] + " "
					+ mBitWindow[(mRegisterPointer + 2)] + " " + mBitWindow[(mRegisterPointer + 3)]);
		}
	}

	/**
	 * A stop with no whole bytes sets state 0 (search). Otherwise the bytes go to owner.onData,
	 * queued audio chunks are dropped, and state -1 makes run() reset its indices. In both cases
	 * byte assembly and the phase start over.
	 */
	private void finishFrame() {
		// buffer empty
		if (mBytePointer == 0) {
			if (mBitFilled == 1) {
				if (mBitBuffer[0] == 0) {
					waitForFrame();
				} else {
					// 最后一位有能量
				}
			}
			setState(STATE_INACTIVE);
		} else {// 收到一帧数据
			Logger.debug("tag", "onPushDataFinish->>>buff:"
					+ ByteUtils.toHex(mByteBuffer, mBytePointer));
			owner.onData(mByteBuffer, mBytePointer);
			Logger.info(getName(), DebugLog.getTrace());
			nCountPack++;
			dataQueue.clear();
			setState(STATE_NONE);// 等待接收
		}
		mBytePointer = 0;
		mBitFilled = 0;
		lastBit = 0;
		phase = PHASE_IDLE;
	}

	private void waitForFrame() {
		Logger.debug(getName(), "等待帧");
		AudioUtils.resetTime();
	}

	/**
	 * Finds the segment after the current one, decodes it into symbols and swaps the two Frame
	 * objects; any failure switches to search. The return value is always 0.
	 */
	protected int advanceSegment() {
		TimeStats.advanceStart();
		// * 如果下一帧为null,则进入同步状态
		if (mNextSegment == null) {
			setState(STATE_SEARCH);
			return 0;
		}
		// *查找下一帧的起始位置，如果返回值为-1,则进入同步状态
		int nextPeekIndex = findNextSegment();
		if (nextPeekIndex == -1) {
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setState(STATE_SEARCH);
			return 0;
		}
		// *对下一帧进行解码,如果解码结果为0,则进入同步状态
		int NextResult = decodeSegment(mNextSegment);
		if (NextResult == 0) {
			setState(STATE_SEARCH);
			return 0;
		}
		// *对current帧和next帧进行交换
		Frame temp = mNextSegment;
		mNextSegment.valid = true;
		// After the swap, mNextSegment holds the previous current segment, so mCurrentIndex
		// becomes that segment's stop point and the next refill keeps samples from there on.
		mNextSegment = mCurrentSegment;
		mCurrentSegment = temp;

		mCurrentIndex = mNextSegment.decodeStopPoint;
		TimeStats.advanceEnd();
		return 0;
	}

	/**
	 * The length in samples sets the symbol count: under 9 or over 40 pushes one 0; 9–17 pushes
	 * one symbol of the segment's level, 18–30 pushes two and 31–40 pushes three. For example,
	 * start 100 and stop 122 give length 22, which pushes two symbols and returns 2.
	 */
	protected int decodeSegment(Frame segment) {
		int length = segment.decodeStopPoint - segment.decodeStartPoint;

		// Noise/drop segments
		if (length < 9) {
			pushBit(0);
			return 0;
		}

		// Single-bit segments
		if (length <= 17) {
			pushBit(segment.isHigh ? 1 : -1);
			segment.word = 1;
			return 1;
		}

		// Double-bit segments
		if (length >= 18 && length <= 30) {
			pushBit(segment.isHigh ? 1 : -1);
			pushBit(segment.isHigh ? 1 : -1);
			segment.word = 2;
			return 2;
		}

		// Triple-bit segments
		if (length <= 40) {
			pushBit(segment.isHigh ? 1 : -1);
			pushBit(segment.isHigh ? 1 : -1);
			pushBit(segment.isHigh ? 1 : -1);
			segment.word = 3;
			return 3;
		}

		pushBit(0);
		segment.word = 0;
		return 0;
	}

	protected synchronized void setState(int x) {
		state = x;
	}

	/**
	 * Logs the partial frame and a CRC over the whole 2048-byte buffer, then discards the frame
	 * and returns to search. mRegisterPointer is left where it is, so the pending symbols are
	 * scanned again in the idle phase.
	 */
	protected void reportError(String message) {
		Logger.info(getName(), message);
		Logger.info(getName(), DebugLog.getTrace());
		Logger.debug("tag", "onPushDataError->>>>>" + (owner.pendingCount + mCurrentIndex)
				+ "--------->");
		Logger.debug("tag", "has receive " + mBytePointer + " byte, " + mBitFilled + " bit");
		Logger.debug("tag",
				"buff " + ByteUtils.toHex(mByteBuffer, mBytePointer));
		Logger.debug(
				"tag",
				"CRC "
						+ ByteUtils.crc(mByteBuffer,
								mByteBuffer.length));
		Logger.debug("tag", "------------------------------------------------------------->");
		setState(STATE_SEARCH);
		mBytePointer = 0;
		mBitFilled = 0;
		lastBit = 0;
		phase = PHASE_IDLE;

	}

	public int getStatus() {
		return status;
	}

	/**
	 * Each symbol triggers one analysis step right away, so bit decoding keeps pace with segment
	 * decoding.
	 */
	protected void pushBit(int bit) {
		mBitWindow[mBitPointer++] = bit;
		compactWindow();
	}

	public synchronized int getDecodeState() {

		return state;
	}

	/**
	 * Scans up to 45 samples past the current stop point, skipping zeros. The first nonzero sample
	 * whose sign matches the current isHigh starts the next segment, which ends just before the
	 * first nonzero sample of the other sign. Returns -1 if that end is not inside the span;
	 * otherwise it returns the current stop point.
	 */
	protected int findNextSegment() {
		if (mCurrentSegment == null) {
			return -1;
		}
		if (!mCurrentSegment.valid) {
			return -1;
		}

		int searchIndex = mCurrentSegment.decodeStopPoint;
		int searchEnd = searchIndex + 3 * (searchSpan + 3);
		int nextSegmentBitLength = searchIndex;
		int segmentEnd = searchIndex;
		boolean seekingEdge = true;
		int segmentPhase = 0;

		int i;
		for (i = searchIndex + 1; i < searchEnd; i++) {
			int sample = sampleBuffer[i];
			if (Math.abs(sample) == 1) {
				if (seekingEdge && sample > 0 == mCurrentSegment.isHigh) {
					nextSegmentBitLength = i;

					segmentPhase = sample > 0 ? 1 : 0;
					seekingEdge = false;
				} else if (!seekingEdge && (sample > 0 ? 1 : 0) != segmentPhase) {
					segmentEnd = i - 1;

					break;
				}
			}
		}
		if (i >= searchEnd) {
			return -1;
		}

		mNextSegment.decodeStartPoint = nextSegmentBitLength;
		mNextSegment.decodeStopPoint = segmentEnd;
		mNextSegment.find_point = searchIndex;
		mNextSegment.pointSample = sampleBuffer[searchIndex];
		mNextSegment.isHigh = (!mCurrentSegment.isHigh);
		return searchIndex;
	}

	/**
	 * Looks for two equal nonzero samples followed three to five samples later by the opposite
	 * sign, such as 1,1,0,-1. A match is pushed as the two edge symbols and moves mCurrentIndex to
	 * i+5. The sampleCount - 5 bound keeps i+5 among the filled samples. With no match, it pushes
	 * a 0 and skips searchSpan samples.
	 */
	protected boolean searchSegment() {
		TimeStats.searchStart();
		boolean ret = false;
		for (int i = mCurrentIndex; i < mCurrentIndex + 3 * (searchSpan + 3); i++) {
			if (i >= sampleCount - 5) {
				break;
			}
			if (sampleBuffer[i] == 1 && sampleBuffer[i + 1] == 1) {
				if (sampleBuffer[i + 3] == -1 || sampleBuffer[i + 3 + 1] == -1
						|| sampleBuffer[i + 3 + 2] == -1) {
					mCurrentSegment.find_point = (i + 3 + 1);
					mCurrentSegment.pointSample = sampleBuffer[(i + 3 + 1)];
					mCurrentSegment.decodeStartPoint = (i + 3);
					mCurrentSegment.decodeStopPoint = (i + 3 + 1 + 1);
					mCurrentSegment.word = 1;
					mCurrentSegment.valid = true;
					mCurrentSegment.isHigh = false;
					pushBit(1);
					pushBit(-1);
					mCurrentIndex = mCurrentSegment.decodeStopPoint;
					ret = true;
					break;
				}
			}
			if (sampleBuffer[i] == -1 && sampleBuffer[i + 1] == -1) {
				if (sampleBuffer[i + 3] == 1 || sampleBuffer[i + 3 + 1] == 1
						|| sampleBuffer[i + 3 + 2] == 1) {

					mCurrentSegment.find_point = (i + 3 + 1);
					mCurrentSegment.pointSample = sampleBuffer[(i + 3 + 1)];
					mCurrentSegment.decodeStartPoint = (i + 3);
					mCurrentSegment.decodeStopPoint = (i + 3 + 1 + 1);
					mCurrentSegment.word = 1;
					mCurrentSegment.valid = true;
					mCurrentSegment.isHigh = true;
					pushBit(-1);
					pushBit(1);
					mCurrentIndex = mCurrentSegment.decodeStopPoint;
					ret = true;
					break;
				}
			}
		}
		if (!ret) {
			pushBit(0);
			mCurrentIndex += searchSpan;
		}

		TimeStats.searchEnd();
		return ret;
	}

	/**
	 * Each pass holds the dataQueue lock and waits only while the queue is empty and fewer than
	 * 100 unread samples remain. It then refills and runs one state step.
	 */
	public void run() {
		while (owner.baudrateReady) {
			synchronized (dataQueue) {
				try {
					if (dataQueue.isEmpty() && sampleCount - mCurrentIndex < 100) {
						dataQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The unread samples move to index 0, and the current segment is rebased by the
				// same amount; then at most one chunk is binarized and appended. For example,
				// mCurrentIndex 8000 and sampleCount 8050 move 50 samples to 0..49 and add 8000 to
				// pendingCount.
				if (sampleCount - mCurrentIndex < 100) {// 丢弃已解码参数
					TimeStats.refillStart();
					int i = 0;
					int k = 0;
					owner.pendingCount += mCurrentIndex;
					for (i = mCurrentIndex; i < sampleCount; i++) {
						sampleBuffer[k] = sampleBuffer[i];
						k++;
					}
					mCurrentSegment.find_point -= mCurrentIndex;
					mCurrentSegment.decodeStartPoint -= mCurrentIndex;
					mCurrentSegment.decodeStopPoint -= mCurrentIndex;
					sampleCount -= mCurrentIndex;
					mCurrentIndex = 0;
					try {
						if (!dataQueue.isEmpty()) {
							short[] buff = (short[]) dataQueue.poll();
							ByteUtils.formatShorts(buff, 0, buff.length);
							binarize(buff);
							System.arraycopy(buff, 0, sampleBuffer, sampleCount, buff.length);
							sampleCount += buff.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					TimeStats.refillEnd();
				}
				switch (state) {
				case STATE_NONE:
					Logger.debug(getName(), "解码开始,重置index");
					// A reset discards every buffered sample.
					mCurrentIndex = 0;
					sampleCount = 0;
					owner.pendingCount = 0;
					setState(STATE_SEARCH);
					break;
				case STATE_SEARCH:
					if (searchSegment()) {
						setState(STATE_ANALYZE);
					}
					break;
				case STATE_ANALYZE:
					advanceSegment();
					break;
				}
			}
		}
		Logger.info("findThread", "findThread exit!");
	}
}
