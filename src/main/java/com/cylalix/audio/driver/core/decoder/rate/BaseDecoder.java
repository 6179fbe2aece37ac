/*
 * Turns a buffer of audio samples into bytes. call() reduces every sample to -1, 0 or 1, then runs
 * a state machine: in the idle state searchSegment looks for a first sign change, and afterwards
 * stepDecode uses findPeak to find the next run of one polarity and measureSegment to turn its
 * width into one to three signed pulses. Every pulse goes through pushPulse into a small queue
 * that scanSyncWord reads for a sync word, bit pairs and a stop word. Bits are packed into
 * byteBuf, and a finished frame is passed to the session's deliverFrame. Subclasses change
 * groupSize and the width thresholds.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import android.util.Log;

import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.DebugLog;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.decoder.util.Profiler;
import com.cylalix.audio.driver.core.decoder.util.Segment;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class BaseDecoder implements Observer, Callable {

    public static final int RESULT_ERROR = -1;
    public static final int RESULT_ZERO = 0;
    public static final int RESULT_ONE = 1;
    /**
     * States of the call() loop: ABORT rewinds the sample positions, IDLE hunts for a first edge,
     * and FIRST follows one segment after another.
     */
    protected static final int STATE_ABORT = -1;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_FIRST = 1;
    private static final int BYTE_BUF_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;
    /**
     * Values of syncState: NONE looks for a sync word, ONE reads bit pairs, and TWO expects a sync
     * or stop word after each group of four bytes.
     */
    protected static final int MODE_NONE = 0;
    protected static final int MODE_ONE = 1;
    protected static final int MODE_TWO = 2;
    /**
     * Capacity of the pulses queue, which compactPulses shifts back to index 0 after every push.
     */
    private static final int SYNC_LEN = 6;
    private static final int SAMPLE_BUF_SIZE = 2048;

    /**
     * Values returned by call(): RUNNING keeps the loop going, MORE means deliverFrame returned a
     * positive count, and DONE means decoding stopped for this call.
     */
    public static int RESULT_MORE = 1;
    public static int RESULT_DONE = 2;
    public static int RESULT_RUNNING = 0;

    /**
     * Replaced wholesale by update(); the list from the notification is kept by reference.
     */
    public LinkedList<short[]> pendingBuffers = new LinkedList<>();
    protected DecodeSession sink;
    /**
     * Scan step and window size: searchSegment and findPeak look at (groupSize + 3) * 3 samples,
     * which is 18 for the default 3. An unsuccessful search advances decodeIndex by groupSize.
     */
    protected int groupSize = 3;

    //状态
    private int status = -1;
    private String logTag = "DecodeCallable";
    /**
     * Holds 8192 samples; call() binarizes them in place, so later stages see only -1, 0 and 1.
     */
    protected short[] samples = new short[1024 * 8];

    /**
     * Next sample position to examine; totalSamples - decodeIndex is what remains.
     */
    protected int decodeIndex = 0;
    protected int state = STATE_IDLE;

    /**
     * Grows by the whole array length on every call(); the call loop ends once decodeIndex catches
     * up with it.
     */
    protected int totalSamples = 0;

    /**
     * The segment just measured and a scratch segment that findPeak fills; stepDecode swaps them
     * so that no new objects are made.
     */
    protected Segment curSegment = new Segment();
    protected Segment nextSegment = new Segment();


    private int result = RESULT_RUNNING;
    private int flag = 0;

    /**
     * Queue of pulse symbols: +1, -1, or 0 for an unusable width. Unconsumed entries lie between
     * pulseStart and pulseCount.
     */
    private int[] pulses = new int[SYNC_LEN];

    protected int pulseCount = 0;
    protected int pulseStart = 0;

    protected int syncState = 0;
    /**
     * Sign of the last pulse of the previous symbol. A data pair that starts with this same sign
     * reads as bit 1, and the opposite sign as bit 0. Zero means no sync word has been seen.
     */
    protected int lastEtuEnd = 0;
    /**
     * Bytes of the frame being assembled; byteCount says how many are filled.
     */
    protected byte[] byteBuf = new byte[BYTE_BUF_SIZE / 2];
    protected int byteCount = 0;
    protected int bitCount = 0;

    /**
     * Bits of the byte being assembled, in arrival order; bitCount says how many.
     */
    private int[] bits = new int[BITS_PER_BYTE];

    /**
     * Resets the session's index, which the log lines add to decodeIndex to report a position.
     */
    public BaseDecoder(DecodeSession sink) {
        this.sink = sink;
        this.sink.index = 0;
    }

    /**
     * 二值化
     */
    public static void binarize(short[] buf) {
        // Works in place: magnitude above AudioConfig.minAvailableAmplitude becomes ±1 by sign, the rest 0.
        // With a threshold of 100, 250 becomes 1 and -80 becomes 0.
        for (int i = 0; i < buf.length; i++) {
            try {
                if (Math.abs(buf[i]) > AudioConfig.minAvailableAmplitude) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * 打印缓存区日志
     */
    private void dumpBuffer(short[] buffer) {
        Logger.debug(logTag, "*********buf************");
        if (buffer.length == 0){
            Logger.debug(logTag, "*********buf is empty*********");
        }
        for (int i = 0; i < buffer.length; i++) {
            System.out.print(buffer[i]);
        }
        Logger.debug(logTag, "*********end************");
        Logger.debug(logTag, "");
    }

    /**
     * Converts the width end - start of a run into pulses of the run's sign and returns how many
     * it pushed: 9 to 17 samples give one pulse, 18 to 30 give two, and 31 to 40 give three. For
     * example, a positive run of width 25 pushes 1, 1 and returns 2. Any other width pushes a
     * single 0 and returns 0, which makes stepDecode drop back to idle.
     */
    protected int measureSegment(Segment m) {
        int bitCount = 0;
        int w1 = m.end - m.start;
        if(w1 < 9){
            // For a run shorter than 9 samples, m.bitCount is left as it was.
            pushPulse(0);
            return bitCount;
        }

        if (w1 <= 17) {
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }
        if (w1 < 18) {
            pushPulse(0);
            m.bitCount = bitCount;
            return bitCount;
        }
        if (w1 <= 30) {
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 40) {
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 3;
            return 3;
        }
        pushPulse(0);
        m.bitCount = bitCount;
        return bitCount;
    }

    /**
     * 设置状态
     */
    protected synchronized void setState(int state) {
        // Both this setter and getState lock the decoder, so getState sees the value written here
        // even from another thread.
        this.state = state;
    }

    @Override
    public synchronized void update(Observable o, Object data) {
        // The cast checks only that data is a LinkedList; the element type is not checked here.
        pendingBuffers = (LinkedList<short[]>) data;
        Logger.debug(logTag, "update data:" + pendingBuffers.size());
    }

    /**
     * 翻译状态
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * 脉冲入队
     */
    protected void pushPulse(int pulse) {
        // Appends one pulse, then lets scanSyncWord consume what it can and shifts the rest to the
        // front. Bits are therefore decoded as a side effect of each push.
        pulses[pulseCount++] = pulse;
        compactPulses();
    }

    @Override
    public synchronized Object call() {
        binarize(samples);
        totalSamples += samples.length;
        Logger.debug(logTag, "DecodeCallable calling :" + result + " " + totalSamples);
        // Resetting the result makes the loop run until a step sets it to DONE or MORE; finishPush
        // and onPushError also change it.
        result = RESULT_RUNNING;

        while (result == RESULT_RUNNING) {
            // With no samples left the result becomes DONE, but the switch below still runs once
            // more before the loop condition is checked.
            if ((totalSamples - decodeIndex) <= 0) {
                Logger.debug(logTag, "DecodeCallable BUFFER EMPTY EXIT! ");
                result = RESULT_DONE;
            }
            switch (state) {
                case STATE_IDLE:
                    if (searchSegment()) {
                        setState(STATE_FIRST);
                    }
                    break;
                case STATE_ABORT:
                    // Reached on the call after finishPush delivered a frame: all positions are
                    // rewound and the hunt for an edge begins again.
                    Logger.debug(logTag, "解码开始,重置index");
                    decodeIndex = 0;
                    totalSamples = 0;
                    sink.index = 0;
                    setState(STATE_IDLE);
                    break;
                case STATE_FIRST:
                    // Each step follows one more segment; stepDecode falls back to IDLE when a
                    // segment cannot be found or measured.
                    stepDecode();
                    break;
            }
        }
        return result;
    }

    /**
     * 压缩脉冲
     */
    private void compactPulses() {
        // Scanning runs before the shift, so the compaction below keeps exactly the pulses that
        // scanSyncWord did not consume.
        scanSyncWord();
        int loop = 0;
        int limit = pulseCount;
        for (int i = pulseStart; i < limit; i++) {
            pulses[loop] = pulses[i];
            loop++;
        }
        pulseCount = pulseCount - pulseStart;
        pulseStart = 0;
    }

    /**
     * 扫描脉冲，寻找同步帧与停止帧并解出数据位
     */
    private void scanSyncWord() {
        int leftLen;
        String errorMsg;
        switch (syncState) {
            case MODE_NONE:
                // Four unconsumed pulses are needed before any pattern can be tested.
                if (pulseCount < pulseStart + 4) {
                    break;
                }
                int i = pulseStart;
                for (; i <= pulseCount - 4; i++) {
                    // A sync word is a, a, -a, a with a nonzero. The test rejects a zero, an
                    // unequal first pair, a third pulse equal to the second, or a fourth pulse not
                    // opposite the third. For example, 1, 1, -1, 1 matches and sets lastEtuEnd to
                    // 1.
                    if (pulses[i] == 0 || pulses[i] != pulses[i + 1] || pulses[i + 2] == 0 || pulses[i + 2] + pulses[i + 3] != 0 || pulses[i + 1] == pulses[i + 2]) {
                        continue;
                    }
                    pulseStart = i + 4;
                    lastEtuEnd = pulses[i + 3];
                    Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.index + decodeIndex) + " current->" + decodeIndex);
                    syncState = MODE_ONE;
                    break;
                }
                if (syncState != MODE_NONE) {
                    break;
                }
                // No sync word was found: the loop stopped at pulseCount - 3, so the last three
                // pulses stay queued for the next try, minus any leading zeros.
                pulseStart = i;
                while (pulseStart < pulseCount && pulses[pulseStart] == 0) {
                    pulseStart++;
                }
                break;
            case MODE_ONE:
                // Reading data requires a nonzero lastEtuEnd, and two pulses must be present
                // before anything is decided.
                if (lastEtuEnd == 0) {
                    onPushError("lastETUEndWith == NONE");
                } else if (pulseCount >= pulseStart + 2) {
                    // A data bit is a pair x, -x. With lastEtuEnd at 1, the pair 1, -1 gives bit 1
                    // and the pair -1, 1 gives bit 0; the second pulse of the pair becomes the new
                    // lastEtuEnd.
                    if (pulses[pulseStart] != 0 && pulses[pulseStart] + pulses[pulseStart + 1] == 0) {
                        pushBit(pulses[pulseStart] == lastEtuEnd ? 1 : 0);
                        lastEtuEnd = pulses[pulseStart + 1];
                        pulseStart += 2;
                        break;
                    }
                    // This is not a data pair. If four pulses y, y, y, -y are present, they form
                    // the stop word that ends the frame. Any other nonzero start is an error, and
                    // with fewer than four pulses the scan waits for more.
                    if (pulses[pulseStart] != 0) {
                        if (pulseCount >= pulseStart + 4) {
                            if (pulses[pulseStart + 2] != 0 && pulses[pulseStart + 2] + pulses[pulseStart + 3] == 0) {
                                if (pulses[pulseStart + 2] == pulses[pulseStart + 1]) {
                                    finishPush();
                                    Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.index + decodeIndex) + " current->" + decodeIndex);
                                    pulseStart += 4;
                                    syncState = MODE_NONE;
                                    break;
                                }
                                errorMsg = "等待停止帧出错 2和3不相等";
                            } else {
                                errorMsg = "等待停止帧出错 3和4不相反";
                            }
                        } else {
                            break;
                        }
                    } else {
                        // A zero pulse where a data pair should start is reported as an error.
                        errorMsg = "buff none";
                    }
                    onPushError(errorMsg);
                    break;
                }
                break;
            case MODE_TWO:
                // pushBit switches here after every fourth byte. The next four pulses must start
                // opposite to lastEtuEnd and repeat that sign.
                leftLen = pulseCount - pulseStart;
                if (leftLen < 4) {
                    break;
                } else if (pulses[pulseStart] != 0 && pulses[pulseStart] + lastEtuEnd == 0 && pulses[pulseStart + 1] == pulses[pulseStart] && pulses[pulseStart + 2] != 0 && pulses[pulseStart + 2] + pulses[pulseStart + 3] == 0) {
                    if (pulses[pulseStart + 1] == pulses[pulseStart + 2]) {
                        Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.index + decodeIndex) + " current->" + decodeIndex);
                        finishPush();
                    } else {
                        syncState = MODE_ONE;
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.index + decodeIndex) + " current->" + decodeIndex);
                    }
                    // This runs for both outcomes, so after a stop word lastEtuEnd holds -a even
                    // though finishPush had cleared it.
                    lastEtuEnd = pulses[pulseStart + 3];
                    pulseStart += 4;
                    break;
                }
                Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (sink.index + decodeIndex));
                errorMsg = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + String.valueOf(lastEtuEnd) + " " + String.valueOf(pulses[pulseStart]) + " " + String.valueOf(pulses[pulseStart + 1]) + " " + String.valueOf(pulses[pulseStart + 2]) + " " + String.valueOf(pulses[pulseStart + 3]);
                onPushError(errorMsg);
                break;
        }
    }

    /**
     * 结束进队
     */
    private void finishPush() {
        Log.d(logTag, "onPushDataFinish");

        // No bytes were assembled: decoding goes back to idle and the call finishes with DONE.
        if (byteCount == 0) {
            if (bitCount == 1 && bits[0] != 0) {
                int firstBit = bits[0];
            }
            setState(STATE_IDLE);
            result = RESULT_DONE;
        } else {
            Logger.debug("tag", "decodeCallable onPushDataFinish->>>buff:" + BufferUtil.toHex(byteBuf, byteCount));
            // A frame with data sets ABORT, so the next call() rewinds all positions. The result
            // becomes MORE when deliverFrame returns a positive count and DONE otherwise; either
            // way the current call loop ends.
            setState(STATE_ABORT);

            int push = sink.deliverFrame(byteBuf, byteCount);
            if(push > 0){
                result = RESULT_MORE;
            }else {
                result = RESULT_DONE;
            }
        }
        // Bit, byte and sync state are cleared for every outcome, so the next frame needs a fresh
        // sync word.
        byteCount = 0;
        bitCount = 0;
        lastEtuEnd = 0;
        syncState = MODE_NONE;
    }

    /**
     * 等待下一帧
     */
    private void waitFrame() {
        Logger.debug(logTag,"等待帧");
        AudioUtils.updateTimestamp();
    }

    /**
     * 数据位入队，满 8 位组成一个字节
     */
    private void pushBit(int bit) {
        // Stores the bit; after the eighth one the bits become a byte, with the first bit received
        // as the least significant. For example, bits 1,0,0,0,0,0,0,0 give 0x01.
        bits[bitCount++] = bit;
        if (bitCount >= 8) {
            int bb = 0;
            for (int i = 0; i < 8; i++) {
                bb = bb << 1 | bits[7 - i];
            }
            byteBuf[byteCount++] = (byte) bb;
            bitCount = 0;
        }
        // Each time a fourth, eighth and so on byte completes, the next four pulses must be a sync
        // or stop word rather than data.
        if (byteCount != 0 && byteCount % 4 == 0 && bitCount == 0) {
            syncState = MODE_TWO;
        }
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Logs the failed frame and drops it: the decoder returns to idle with all bit, byte and sync
     * state cleared.
     */
    protected void onPushError(String msg) {
        Logger.error(logTag, msg);
        Logger.error(logTag, DebugLog.dump());
        Logger.debug("tag", "onPushDataError->>>>>" + (sink.index + decodeIndex) + "--------->");
        Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
        Logger.debug("tag", "buff " + BufferUtil.toHex(byteBuf, byteCount));
        Logger.debug("tag", "CRC " + BufferUtil.checksum(byteBuf, byteBuf.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        // Only a failure after more than eight bytes ends the call with DONE. A shorter failure
        // leaves the result running, so call() keeps searching the same buffer.
        if (byteCount > 8) {
            result = RESULT_DONE;
        }
        setState(STATE_IDLE);
        byteCount = 0;
        bitCount = 0;
        lastEtuEnd = 0;
        syncState = MODE_NONE;

    }

    /**
     * Advances by one segment: findPeak locates the next run after the current one, measureSegment
     * turns its width into pulses, and any failure sends the decoder back to IDLE. Always returns
     * 0; the outcome is carried by the state.
     */
    protected int stepDecode() {
        Profiler.start();

        if (nextSegment == null) {
            setState(STATE_IDLE);
            return 0;
        }
        if (findPeak() == -1) {
            Logger.debug("DecodeCallable", "nextPeekIndex is -1!");
            setState(STATE_IDLE);
            return 0;
        }
        if (measureSegment(this.nextSegment) == 0) {
            setState(STATE_IDLE);
            return 0;
        }
        // After the swap, curSegment is the run just measured and nextSegment holds the older one
        // for reuse; decodeIndex takes the end of that older run.
        nextSegment.valid = true;
        Segment tempMatch = curSegment;
        curSegment = nextSegment;
        nextSegment = tempMatch;
        decodeIndex = nextSegment.end;

        Profiler.stop();
        return 0;
    }

    /**
     * Looks for the next run after curSegment.end within (groupSize + 3) * 3 samples, capped at
     * the buffer length. Zero samples are skipped; the run starts at the first ±1 whose sign
     * matches curSegment.positive and ends just before the first sample of the other sign. Returns
     * curSegment.end on success, and -1 when curSegment is missing or invalid or no closing sign
     * change lies inside the window.
     */
    protected int findPeak() {
        if (curSegment == null) {
            return -1;
        }
        if (!curSegment.valid) {
            return -1;
        }

        int peakIndex = curSegment.end;

        int windowEnd = peakIndex + (groupSize + 3) * 3;
        if (windowEnd > (samples.length)) {
            windowEnd = samples.length;
        }
        boolean polarity = false;
        boolean first = true;

        int stopIndex = curSegment.end;
        int startIndex = stopIndex;

        int i = stopIndex + 1;

        while ((i < windowEnd) && (i < samples.length)) {
            short s = samples[i];
            if (Math.abs(s) == 1) {
                if (first && (s > 0) == curSegment.positive) {
                    startIndex = i;
                    first = false;
                    polarity = s > 0 ? true : false;
                } else if (!first && (s > 0) != polarity) {
                    stopIndex = i - 1;
                    break;
                }
            }
            i++;
        }

        if (i >= windowEnd) {
            return -1;
        }
        nextSegment.start = startIndex;
        nextSegment.end = stopIndex;
        nextSegment.peakIndex = peakIndex;
        nextSegment.peakValue = samples[peakIndex];
        // The flag is set opposite to curSegment.positive, while the samples it covers have the
        // sign curSegment.positive; measureSegment uses this flag for the sign of its pulses.
        nextSegment.positive = !curSegment.positive;
        return peakIndex;
    }

    /**
     * 寻找峰值
     */
    protected boolean searchSegment() {
        // Hunts for a first sign change from decodeIndex over (groupSize + 3) * 3 samples, keeping
        // five samples of look-ahead inside totalSamples. A hit records the edge in curSegment,
        // pushes the matching pulse pair and moves decodeIndex five samples past the match start.
        // A miss pushes a 0 pulse and moves decodeIndex on by groupSize, so consecutive windows
        // overlap.
        boolean found = false;
        int windowEnd = decodeIndex + (groupSize + 3) * 3;
        int offset = decodeIndex;
        int p = offset;

        while ((p < windowEnd) && (p < totalSamples - 5)) {

            int p1 = p + 1;
            int p3 = p + 3;
            int p4 = p + 4;
            int p5 = p + 5;

            short s0 = samples[p];
            short s1 = samples[p1];
            short s3 = samples[p3];
            short s4 = samples[p4];
            short s5 = samples[p5];

            // 1 FOUND
            if (s0 == 1 && s1 == 1 && s5 == -1) {
                // The pattern is 1, 1 at p and p+1 with -1 at p+5; the segment covers p+3 to p+5,
                // is marked not positive, and queues pulses 1, -1.
                curSegment.peakIndex = p4;
                curSegment.peakValue = s4;
                curSegment.start = p3;
                curSegment.end = p5;
                curSegment.bitCount = 1;
                curSegment.valid = true;
                curSegment.positive = false;
                pushPulse(1);
                pushPulse(-1);
                found = true;
                break;
            }

            // -1 FOUND
            if (s0 == -1 && s1 == -1 && s5 == 1) {
                curSegment.peakIndex = p4;
                curSegment.peakValue = s4;
                curSegment.start = p3;
                curSegment.end = p5;
                curSegment.bitCount = 1;
                curSegment.valid = true;
                curSegment.positive = true;
                pushPulse(-1);
                pushPulse(1);
                found = true;
                break;
            }
            p = p1;
        }
        if (found) {
            decodeIndex = p + 5;
        } else {
            pushPulse(0);
            decodeIndex += groupSize;
        }

        return found;
    }
}
