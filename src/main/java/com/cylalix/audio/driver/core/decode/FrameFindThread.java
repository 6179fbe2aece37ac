/*
 * Decodes framed bytes from a stream of PCM chunks. run pulls chunks from the shared queue under
 * its lock, filters them and quantizes each sample to -1, 0 or 1, then either scans for a preamble
 * or follows the next same-polarity run of samples. emitBits turns each run's width into zero to
 * three polarity symbols, and each symbol passes through addSymbol into a six-slot window where
 * processSyncState matches sync, data-bit and stop patterns. Data bits are packed least
 * significant first into frameBuffer, and a completed frame goes to the DecodeManager, after which
 * all sample indexes are reset. Two state fields work together: state picks the sample-level step
 * in run and syncState picks the symbol-level step, and an error in either drops back to preamble
 * search.
 */
package com.cylalix.audio.driver.core.decode;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.internal.util.AudioLogger;
import com.cylalix.audio.driver.core.internal.util.ByteUtils;
import com.cylalix.audio.driver.core.internal.util.Config;
import com.cylalix.audio.driver.core.internal.util.DebugLog;
import com.cylalix.audio.driver.core.internal.util.DecodeTimer;
import com.cylalix.audio.driver.core.internal.util.FrameBuffer;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;

/**
 * 帧查找线程。
 * 整体由 3 个核心区域组成：
 * 1. 原始采样缓冲区：samples/sampleIndex/sampleCount 管理从队列取出并量化后的累计音频数据。
 * 2. 峰值检测区域：currentPeek/nextPeek 记录相邻极性峰，按峰间距生成符号流。
 * 3. 符号流/字节区域：symbolStart/symbolCount 管理有效符号；byteCount/bitCount 管理当前正在组装的帧数据。
 */


public class FrameFindThread extends Thread {

    private static final int SYMBOL_WINDOW_SIZE = 6;
    private static final int FRAME_BUFFER_SIZE = 2048;
    private static final int LARGE_BUFFER_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;

    /**
     * Preamble search and peak search both scan (SEARCH_SPAN + 3) * 3 = 45 samples ahead, and a
     * preamble scan that finds nothing skips SEARCH_SPAN samples.
     */
    protected static int SEARCH_SPAN = 12;

    public static final int RESULT_FAILED = -1;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_PENDING = 0;

    /**
     * These values serve two fields: for state, -1 makes run reset all sample indexes, 0 means
     * preamble search and 1 means peak tracking; for syncState, 0 means looking for a sync pattern
     * and 1 means decoding data bits.
     */
    protected static final int SYNC_IDLE = 0;
    protected static final int SYNC_FOUND = 1;
    protected static final int SYNC_WAIT = -1;

    /**
     * STEP_BODY (2) only ever appears in syncState, set after every fourth whole byte to require a
     * sync or stop marker; STEP_SYNC equals SYNC_FOUND and goes back to data bits.
     */
    protected static final int STEP_IDLE = 0;
    protected static final int STEP_SYNC = 1;
    protected static final int STEP_BODY = 2;


    /**
     * Queue of short[] chunks from the producer; run also uses it as its lock and wait object.
     */
    public LinkedList dataQueue = null;
    protected DecodeManager sink;
    private int lastResult = -1;
    /**
     * Quantized samples; only [sampleIndex, sampleCount) is unprocessed, and run shifts that range
     * to the front before each refill so indexes stay small.
     */
    protected short[] samples = new short[LARGE_BUFFER_SIZE << 1];
    protected int sampleIndex = 0;
    protected int sampleCount = 0;
    protected int state = STEP_IDLE;
    /**
     * Two reused records: currentPeek is the last accepted run and nextPeek is filled by
     * findNextPeak, then advanceDecode swaps them.
     */
    protected FrameBuffer currentPeek = new FrameBuffer();
    protected FrameBuffer nextPeek = new FrameBuffer();
    private String LOG_TAG = "FindThread";
    /**
     * Pending symbols (-1, 0 or 1) sit in [symbolStart, symbolCount), and compactSymbols moves
     * them to index 0 after every addition.
     */
    private int[] symbolWindow = new int[SYMBOL_WINDOW_SIZE];
    protected int symbolCount = 0;
    protected int symbolStart = 0;
    protected int syncState = SYNC_IDLE;
    /**
     * Polarity of the last consumed symbol, which decides the next data bit; 0 means none and is
     * treated as an error while bits are being decoded.
     */
    protected int lastEtuEnd = 0;
    /**
     * Bytes of the frame being assembled: byteCount is its length, and bitCount with bitBuffer
     * hold the partial byte.
     */
    protected byte[] frameBuffer = new byte[FRAME_BUFFER_SIZE];
    protected int byteCount = 0;
    protected int bitCount = 0;
    private int[] bitBuffer = new int[BITS_PER_BYTE];
    private int frameCount = 0;


    /**
     * Zeroing the sink's errorCount makes the logged positions (errorCount + sampleIndex) count
     * from the first sample.
     */
    public FrameFindThread(LinkedList queue, DecodeManager manager) {
        this.dataQueue = queue;
        this.sink = manager;
        this.sink.errorCount = 0;
    }

    /**
     * Maps each sample in place to 1 or -1 when its magnitude exceeds Config.quantizeThreshold and
     * to 0 otherwise, so later steps only compare signs; with a threshold of 1000, 1500 becomes 1,
     * -1200 becomes -1 and 300 becomes 0.
     */
    public static void quantize(short[] buf) {
        for (int i = 0; i < buf.length; ++i) {
            try {
                if (Math.abs(buf[i]) > Config.quantizeThreshold) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = '\000';
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    private void dumpBuffer(short[] buf) {
        AudioLogger.debug(LOG_TAG, "*********buf************");
        int i = 0;
        while (true) {
            if (i >= buf.length) {
                AudioLogger.debug(LOG_TAG, "*********end************");
                AudioLogger.debug(LOG_TAG, "");
                return;
            }
            System.out.print(buf[i]);
            ++i;
        }
    }

    /**
     * Bits arrive least significant first: the loop reads bitBuffer from slot 7 down to slot 0, so
     * the bits 1,0,0,0,0,0,0,0 give 0x01. bitCount is zero only right after a byte completes, so
     * the check below switches syncState to STEP_BODY once per four bytes, after bytes 4, 8, 12
     * and so on.
     */
    private void pushBit(int bit) {
        this.bitBuffer[this.bitCount++] = bit;
        if (this.bitCount >= BITS_PER_BYTE) {
            int b = 0;
            for (int i = 0; i < BITS_PER_BYTE; ++i) {
                b = ((b << 1) | this.bitBuffer[(BITS_PER_BYTE - 1 - i)]);
            }
            this.frameBuffer[this.byteCount++] = (byte) b;
            this.bitCount = 0;
        }
        if (this.byteCount != 0 && this.byteCount % 4 == 0 && this.bitCount == 0) {
            this.syncState = STEP_BODY;
        }
    }

    /**
     * Runs one sync step first, so the new symbol is seen at once, then moves the unconsumed
     * symbols to the front; with start 4 and count 6, the last two symbols land at 0 and 1 and
     * count becomes 2.
     */
    private void compactSymbols() {
        processSyncState();
        int index = 0;
        int i = this.symbolStart;
        while (true) {
            if (i >= this.symbolCount) {
                this.symbolCount -= this.symbolStart;
                this.symbolStart = 0;
                return;
            }
            this.symbolWindow[index] = this.symbolWindow[i];
            ++index;
            ++i;
        }
    }

    /**
     * Consumes symbols from symbolStart according to syncState, and returns early, leaving them in
     * place, whenever too few are pending.
     */
    private void processSyncState() {
        switch (this.syncState) {
            case SYNC_IDLE:
                // A sync marker is four symbols a a b -b with a and b nonzero and a different from
                // b, for instance 1 1 -1 1; after it the marker's last symbol becomes lastEtuEnd
                // and data-bit decoding starts.
                if (this.symbolCount >= this.symbolStart + 4) {
                    int i;
                    for (i = this.symbolStart; i <= this.symbolCount - 4; ++i) {
                        if (this.symbolWindow[i] != 0 && this.symbolWindow[i] == this.symbolWindow[(i + 1)] && this.symbolWindow[(i + 2)] != 0 && this.symbolWindow[(i + 2)] + this.symbolWindow[(i + 3)] == 0 && !(this.symbolWindow[(i + 1)] == this.symbolWindow[(i + 2)])) {
                            this.symbolStart = (i + 4);
                            this.lastEtuEnd = this.symbolWindow[(i + 3)];
                            AudioLogger.debug("tag", "发现同步帧 dm.decodeIndex:" + (this.sink.errorCount + this.sampleIndex) + " current->" + this.sampleIndex);
                            this.syncState = SYNC_FOUND;
                            break;
                        }
                    }
                    // With no match, i ends at symbolCount - 3, so the last three symbols wait for
                    // more to arrive, though leading zeros among them are dropped.
                    if (this.syncState == 0) {
                        for (this.symbolStart = i; this.symbolStart < this.symbolCount;) {
                            if (this.symbolWindow[this.symbolStart] != 0) {
                                break;
                            }
                            ++this.symbolStart;
                        }
                    }
                }
                break;
            case SYNC_FOUND:
                // Bit decoding compares against lastEtuEnd, so a zero reference discards the
                // frame.
                if (this.lastEtuEnd == 0) {
                    logFrameError("lastETUEndWith == NONE");
                    break;
                }
                if (this.symbolCount - this.symbolStart < 2) {
                    return;
                }
                // A pair x -x is one data bit: 1 when x repeats the polarity the previous pair
                // ended with, and 0 otherwise. With lastEtuEnd 1, the pair 1 -1 gives bit 1 and
                // sets lastEtuEnd to -1, and a following 1 -1 then gives bit 0.
                if (this.symbolWindow[this.symbolStart] != 0 && this.symbolWindow[this.symbolStart] + this.symbolWindow[(this.symbolStart + 1)] == 0) {
                    if (this.symbolWindow[this.symbolStart] == this.lastEtuEnd) {
                        pushBit(1);
                    } else {
                        pushBit(0);
                    }
                    this.lastEtuEnd = this.symbolWindow[(this.symbolStart + 1)];
                    this.symbolStart += 2;
                } else if (this.symbolWindow[this.symbolStart] != 0) {
                    if (this.symbolCount < this.symbolStart + 4) {
                        return;
                    }
                    if (this.symbolWindow[(this.symbolStart + 2)] != 0 && this.symbolWindow[(this.symbolStart + 2)] + this.symbolWindow[(this.symbolStart + 3)] == 0) {
                        if (this.symbolWindow[(this.symbolStart + 2)] == this.symbolWindow[(this.symbolStart + 1)]) {
                            completeFrame();
                            AudioLogger.debug("tag", "发现停止帧 dm.decodeIndex:" + (this.sink.errorCount + this.sampleIndex) + " current->" + this.sampleIndex);
                            this.symbolStart += 4;
                            this.syncState = SYNC_IDLE;
                        } else {
                            logFrameError("等待停止帧出错 2和3不相等");
                        }
                    } else {
                        logFrameError("等待停止帧出错 3和4不相反");
                    }
                } else {
                    logFrameError("buff none");
                }
                break;
            // After every four bytes, the next four symbols must be a a b -b with a opposite to
            // lastEtuEnd: b equal to a is a stop marker that ends the frame, b opposite to a is a
            // sync marker that resumes bit decoding, and anything else discards the frame.
            case STEP_BODY:
                if (this.symbolCount - this.symbolStart < 4) {
                    return;
                }
                if (this.symbolWindow[this.symbolStart] != 0 && this.symbolWindow[this.symbolStart] + this.lastEtuEnd == 0
                        && this.symbolWindow[(this.symbolStart + 1)] == this.symbolWindow[this.symbolStart]
                        && this.symbolWindow[(this.symbolStart + 2)] != 0
                        && this.symbolWindow[(this.symbolStart + 2)] + this.symbolWindow[(this.symbolStart + 3)] == 0) {
                    if (this.symbolWindow[(this.symbolStart + 1)] == this.symbolWindow[(this.symbolStart + 2)]) {
                        AudioLogger.debug("tag", "发现停止帧 dm.decodeIndex:" + (this.sink.errorCount + this.sampleIndex) + " current->" + this.sampleIndex);
                        completeFrame();
                    } else {
                        this.syncState = STEP_SYNC;
                        AudioLogger.debug("tag", "发现同步帧 dm.decodeIndex:" + (this.sink.errorCount + this.sampleIndex) + " current->" + this.sampleIndex);
                    }
                    // This runs after completeFrame too, so the stop case also leaves the marker's
                    // last polarity here.
                    this.lastEtuEnd = this.symbolWindow[(this.symbolStart + 3)];
                    this.symbolStart += 4;
                    return;
                }
                AudioLogger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (this.sink.errorCount + this.sampleIndex));
                logFrameError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastEtuEnd + " " 
                        + symbolWindow[symbolStart] + " " 
                        + symbolWindow[symbolStart + 1]
                        + " " + symbolWindow[symbolStart + 2]
                        + " " + symbolWindow[symbolStart + 3]);
                break;
            default:
        }
    }

    /**
     * Only reached through addSymbol, so it runs on this thread inside run's lock on dataQueue. An
     * empty frame returns to preamble search, and a lone 0 bit also calls handleWaitFrame. A
     * non-empty frame goes to the sink as frameBuffer plus byteCount, the queued audio is dropped,
     * and state -1 makes run clear all sample indexes before searching again.
     */
    private void completeFrame() {
        if (this.byteCount == 0) {
            if (this.bitCount == 1) {
                if (this.bitBuffer[0] == 0) {
                    handleWaitFrame();
                }
            }
            setState(STEP_IDLE);
        } else {
            AudioLogger.debug("tag", "onPushDataFinish->>>buff:" + ByteUtils.toHexString(this.frameBuffer, this.byteCount));
            this.sink.onDataReceived(this.frameBuffer, this.byteCount);
            AudioLogger.warn(getName(), DebugLog.trace());
            ++this.frameCount;
            this.dataQueue.clear();
            setState(SYNC_WAIT);
        }
        this.byteCount = 0;
        this.bitCount = 0;
        this.lastEtuEnd = 0;
        this.syncState = SYNC_IDLE;
    }

    private void handleWaitFrame() {
        AudioLogger.debug(getName(), "等待帧");
        AudioUtils.resetTime();
    }

    /**
     * Called from run while state is 1: it finds the next run, turns its width into symbols and
     * accepts it as the new currentPeek. A missing run, or a width that emitBits rejects, sends
     * run back to preamble search. The return value is 0 on every path.
     */
    protected int advanceDecode() {
        DecodeTimer.markAdvanceStart();

        if (null == nextPeek) {
            setState(SYNC_IDLE);
            return 0;
        }

        int i = findNextPeak();
        if (-1 == i) {
            AudioLogger.debug("FindThread" , "nextPeekIndex is -1!");
            setState(SYNC_IDLE);
            return 0;
        }

        int j = emitBits(nextPeek);
        if (0 == j) {
            setState(SYNC_IDLE);
            return 0;
        }

        nextPeek.valid = true;

        // Swapping reuses both records; afterwards nextPeek holds the previous run, so sampleIndex
        // moves to that run's end and the newly accepted run stays inside the samples kept when
        // run shifts the buffer.
        FrameBuffer previousPeek = currentPeek;
        currentPeek = nextPeek;
        nextPeek = previousPeek;

        sampleIndex = nextPeek.end;
        DecodeTimer.markAdvanceEnd();
        return 0;
    }


    /**
     * Turns a run's width (end - start) into symbols of its polarity and returns how many it
     * added: under 9 or over 40 samples adds a single 0 symbol and returns 0, 9 to 17 gives one,
     * 18 to 30 two and 31 to 40 three. A run from 105 to 125 has width 20 and adds two symbols.
     */
    protected int emitBits(FrameBuffer peekRecord) {
        int i = peekRecord.end - peekRecord.start;

        if (i < 9) {
            addSymbol(0);
            return 0;
        } else {
            if (i <= 17) {
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                peekRecord.etuCount = 1;
                return 1;
            } else if (i >= 18 && i <= 30) {
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                peekRecord.etuCount = 2;
                return 2;
            } else if (i <= 40) {
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                if (peekRecord.positive) {
                    addSymbol(1);
                } else {
                    addSymbol(-1);
                }
                peekRecord.etuCount = 3;
                return 3;
            } else {
                addSymbol(0);
                peekRecord.etuCount = 0;
                return 0;
            }
        }
    }

    /**
     * Other threads read state through getDecodeState, so both sides synchronize on this thread
     * object.
     */
    protected synchronized void setState(int newState) {
        this.state = newState;
    }

    /**
     * Logs the partial frame, then drops it and sends both run and the sync step back to their
     * search states; the CRC line covers all 2048 bytes of frameBuffer.
     */
    protected void logFrameError(String message) {
        AudioLogger.warn(getName(), message);
        AudioLogger.warn(getName(), DebugLog.trace());
        AudioLogger.debug("tag", "onPushDataError->>>>>" + (this.sink.errorCount + this.sampleIndex) + "--------->");
        AudioLogger.debug("tag", "has receive " + this.byteCount + " byte, " + this.bitCount + " bit");
        AudioLogger.debug("tag", "buff " + ByteUtils.toHexString(this.frameBuffer, this.byteCount));
        AudioLogger.debug("tag", "CRC " + ByteUtils.crc(this.frameBuffer, this.frameBuffer.length));
        AudioLogger.debug("tag", "------------------------------------------------------------->");
        setState(SYNC_IDLE);
        this.byteCount = 0;
        this.bitCount = 0;
        this.lastEtuEnd = 0;
        this.syncState = SYNC_IDLE;
    }

    public int getLastResult() {
        return this.lastResult;
    }

    protected void addSymbol(int symbol) {
        this.symbolWindow[this.symbolCount++] = symbol;
        compactSymbols();
    }

    public synchronized int getDecodeState() {
        return this.state;
    }

    /**
     * Scans at most 45 samples after currentPeek.end, skipping zeros, for the first nonzero sample
     * whose polarity matches currentPeek.positive; that run lasts until a sample of the other
     * polarity appears, and the index before it is the run's end. It returns currentPeek.end on
     * success and -1 if the window runs out or currentPeek is missing or not valid. With
     * currentPeek.end 100 and positive false, samples 0,0,-1,-1,0,-1,1 from index 101 give start
     * 103 and end 106.
     */
    protected int findNextPeak() {
        int j = SEARCH_SPAN;
        if (null == currentPeek) {
            return -1;
        }

        if (true != currentPeek.valid) {
            return -1;
        }

        byte k = 0;
        int i = currentPeek.end;
        int m = i + (j + 3) * 3;

        int peekIndex = i + 1;
        int re = i;
        int peakEnd = i;
        byte sign = 1;

        for (; peekIndex < m; peekIndex++) {
            int n = samples[peekIndex];
            if (java.lang.Math.abs(n) != 1) {
                continue;
            }
            if ((sign != 0) && (currentPeek.positive == (n > 0))) {
                re = peekIndex;
                k = (byte) ((n > 0) ? 1 : 0);
                sign = 0;
            } else if (!(sign != 0 || ((n > 0) ? 1 : 0) == k)) {
                peakEnd = peekIndex - 1;
                break;
            }
        }
        if (peekIndex >= m) {
            return -1;
        }

        nextPeek.start = re;
        nextPeek.end = peakEnd;
        nextPeek.peakIndex = i;
        nextPeek.peakValue = samples[i];
        // nextPeek always gets the opposite positive flag of currentPeek, so the polarity looked
        // for alternates from run to run.
        nextPeek.positive = (currentPeek.positive == false);

        return i;
    }

    /**
     * Looks in the next 45 samples, stopping 5 short of sampleCount, for two equal nonzero samples
     * followed at offset 3, 4 or 5 by the opposite sign, such as 1 1 0 -1. A match becomes
     * currentPeek, spanning offsets 3 to 5 with etuCount 1, adds the two matching symbols and
     * moves sampleIndex to offset 5. Without a match it adds a 0 symbol and skips SEARCH_SPAN
     * samples.
     */
    protected boolean searchPreamble() {
        DecodeTimer.markSearchStart();

        int amplitude = sampleIndex;
        int searchEnd = amplitude + (SEARCH_SPAN + 3) * 3;
        boolean found = false;

        // 遍历扫描一个窗口, 查找前导峰值组合
        for (int index = amplitude; index < searchEnd && index < sampleCount - 5; ++index) {

            // 1 1 之后出现 -1
            if (samples[index] == 1 && samples[(index + 1)] == 1 && (samples[(index + 3)] == -1 || samples[(index + 4)] == -1 || samples[(index + 5)] == -1)) {
                currentPeek.start = (index + 3);
                currentPeek.end = (index + 5);
                currentPeek.peakIndex = (index + 4);
                currentPeek.peakValue = samples[(index + 4)];
                currentPeek.valid = true;
                currentPeek.positive = false;
                currentPeek.etuCount = 1;

                addSymbol(1);
                addSymbol(-1);

                this.sampleIndex = index + 5;
                found = true;
                break;
            }

            // -1 -1 之后出现 1
            if (samples[index] == -1 && samples[(index + 1)] == -1 && (samples[(index + 3)] == 1 || samples[(index + 4)] == 1 || samples[(index + 5)] == 1)) {
                currentPeek.start = (index + 3);
                currentPeek.end = (index + 5);
                currentPeek.peakIndex = (index + 4);
                currentPeek.peakValue = samples[(index + 4)];
                currentPeek.valid = true;
                currentPeek.positive = true;
                currentPeek.etuCount = 1;
                addSymbol(-1);
                addSymbol(1);

                this.sampleIndex = index + 5;
                found = true;
                break;
            }
        }

        if (!found) {
            addSymbol(0);
            this.sampleIndex += SEARCH_SPAN;
        }

        DecodeTimer.markSearchEnd();
        return found;
    }


    /**
     * Loops while sink.ready and does one step per pass under the dataQueue lock, which also
     * covers the dataQueue.clear() in completeFrame.
     */
    public void run() {

        while (sink.ready == true) {

            synchronized (dataQueue) {

                try {
                    // Waits only when nothing is queued, so a producer must notify on dataQueue to
                    // wake it.
                    if (dataQueue.isEmpty()) {
						dataQueue.wait();
					}
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // 如果数据不够，取出数据堆在后面
                if (sampleCount - sampleIndex < 100) {
                    // When fewer than 100 samples are unprocessed, the processed prefix is
                    // discarded. Its length is added to sink.errorCount so that errorCount +
                    // sampleIndex stays an absolute position, the currentPeek indexes shift with
                    // it, and one queued chunk is filtered, quantized and appended. With
                    // sampleIndex 300 and sampleCount 350, 50 samples move to 0-49 and errorCount
                    // grows by 300.
                    DecodeTimer.markRefillStart();
                    sink.errorCount += sampleIndex;
                    int j = 0;

                    int i = sampleIndex;
                    while (i < sampleCount) {
                        samples[j] = samples[i];
                        i++;
                        j++;
                    }

                    currentPeek.peakIndex -= sampleIndex;
                    currentPeek.start -= sampleIndex;
                    currentPeek.end -= sampleIndex;
                    sampleCount -= sampleIndex;
                    sampleIndex = 0;

                    try {
						if (!dataQueue.isEmpty()) {
							short[] samples = (short[]) dataQueue.poll();
							ByteUtils.filterSamples(samples, 0, samples.length);
							quantize(samples);
							System.arraycopy(samples, 0, this.samples,
									sampleCount, samples.length);
							sampleCount += samples.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A chunk that throws skips this pass's decode step.
						continue;
					}

                    DecodeTimer.markRefillEnd();
                }

                // One step per pass: -1 clears the sample indexes after a delivered frame, 0
                // searches for a preamble and 1 follows runs.
                switch (state) {
                    case SYNC_WAIT:
                        AudioLogger.debug(getName(), "解码开始,重置index");
                        sampleIndex = 0;
                        sampleCount = 0;
                        sink.errorCount = 0;
                        setState(SYNC_IDLE);
                        break;
                    case SYNC_IDLE:
                    	// 找到前导后切换到 SYNC_FOUND
                        if (searchPreamble()) {
                            this.setState(SYNC_FOUND);
                        }
                        break;
                    case SYNC_FOUND:
                        advanceDecode();
                        break;
                }
            }
        }

        AudioLogger.warn("findThread" , "findThread exit!");
    }

}
