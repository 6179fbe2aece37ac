/*
 * Turns queued audio buffers into decoded frames on its own thread. run() refills a sliding sample
 * array from the shared queue and quantizes each buffer to -1, 0 or 1, then takes one step for the
 * current stage. In the search stage searchSync looks for a pair of opposite-polarity runs. In the
 * decode stage advancePeek measures the next run, and classifyPeek turns its length into one to
 * three pulse values. Each pulse value goes through appendValue into a six-slot window, where
 * scanWindow matches sync heads, data bit pairs and stop patterns, packs bits into bytes and hands
 * a finished frame to the controller.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.DebugLog;
import com.cylalix.audio.driver.core.IV.common.FrameBuffer;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.SyncLock;

import java.util.LinkedList;

public class FrameFindThread extends Thread {

    /**
     * Shared with the producing thread and holding short[] buffers; run() waits on it, holds its
     * lock for every decoding step, and finishFrame clears it after a frame is delivered.
     */
    public LinkedList queue = null;
    protected static final int VALUE_ZERO = 0;
    protected static final int VALUE_ONE = 1;
    protected static final int VALUE_NONE = -1;
    public static final int STATE_SEARCH = 0;
    public static final int STATE_DECODE = 1;
    public static final int STATE_RESET = -1;
    /**
     * Search and peek scans look (12 + 3) * 3 = 45 samples ahead, and searchSync skips 12 samples
     * when it finds nothing.
     */
    protected static int SCAN_MARGIN = 12;
    private int status = STATE_RESET;
    /**
     * 队列中声音
     */
    protected short[] samples = new short[4096 << 1];
    /**
     * 当前游标
     */
    protected int currentIndex = 0;
    /**
     * samples中的有效数据长度
     */
    protected int sampleCount = 0;
    /**
     * 线程阶段状态
     */
    protected int stage = 0;

    /**
     * Swapped with mNextPeek by advancePeek, so no new object is made per peek; its indices point
     * into samples and are rebased on every refill.
     */
    protected FrameBuffer mCurrentPeek = new FrameBuffer();

    protected FrameBuffer mNextPeek = new FrameBuffer();

    /**
     * In this class pending holds the absolute position of samples[0], and is added to
     * currentIndex in log lines.
     */
    protected DecodeManager controller;

    private String tag = "FindThread";

    protected static final int SYNC_IDLE = 0;

    protected static final int SYNC_FOUND = 1;

    protected static final int SYNC_STOP = 2;

    /**
     * IDLE looks for a head, FOUND reads bit pairs, and STOP expects a sync or stop pattern after
     * every four bytes.
     */
    protected int mSyncState = SYNC_IDLE;

    /**
     * Second value of the last consumed pair or pattern; the next data bit is judged against it,
     * and 0 means none.
     */
    protected int mLastETUEndValue = 0;

    /**
     * Bytes of the frame being read, mByteCount of them valid, while mBitBuffer holds up to 8 bits
     * not yet packed.
     */
    protected byte[] mByteBuffer = new byte[2048];

    protected int mByteCount = 0;

    protected int mBitCount = 0;

    private int[] mBitBuffer = new int[8];

    private final static int PULSE_WINDOW = 6;
    /**
     * Pulse values run from mWindowStart (the next unconsumed entry) to mWindowLength (the next
     * free slot).
     */
    private int[] mPulseWindow = new int[PULSE_WINDOW];
    protected int mWindowLength = 0;
    protected int mWindowStart = 0;
    private int count = 0;

    public FrameFindThread(LinkedList queue, DecodeManager controller) {
        super();
        this.queue = queue;
        this.controller = controller;
        // Positions in log lines count from zero for this thread.
        this.controller.pending = 0;
    }


    /**
     * 量化处理,音频返回的原始数据(最大为+32767,最小为-32768)量化成0,1或-1
     *
     * @param samples
     */
    public static void quantize(short[] samples) {
        for (int i = 0; i < samples.length; i++) {
            try {
                // Works in place: if the threshold were 1000, 2500 becomes 1, -1500 becomes -1,
                // and 400 or exactly 1000 becomes 0.
                if (Math.abs(samples[i]) > Config.threshold) {
                    samples[i] = (short) (samples[i] > 0 ? 1 : -1);
                } else {
                    samples[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * 打印量化后的数据
     *
     * @param buf
     */
    private void dumpBuffer(short[] buf) {
        Logger.debug(tag, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.debug(tag, "*********end************");
        Logger.debug(tag, "");
    }

    /**
     * Bits are kept in arrival order and packed so the first bit received is the least
     * significant: bits 1,0,0,0,0,0,0,0 give 0x01.
     */
    private void pushBit(int bit) {
        mBitBuffer[mBitCount++] = bit;
        if (mBitCount >= 8) {
            // write a byte to buff
            int data = 0;
            for (int i = 0; i < 8; i++) {
                data <<= 1;
                data |= mBitBuffer[7 - i];
            }
            mByteBuffer[mByteCount++] = (byte) data;
            mBitCount = 0;
        }
        // 每接收完4个字节,等待同步帧/停止帧
        if (mByteCount != 0 && mByteCount % 4 == 0 && mBitCount == 0) {
            mSyncState = SYNC_STOP;
        }
    }

    /**
     * Runs exactly one scan per appended value, then shifts what is left to index 0 so the six
     * slots never wrap; e.g. start 4 and length 5 leave one entry at index 0.
     */
    private void compactWindow() {

        scanWindow();

        for (int start = mWindowStart, end = mWindowLength, i = 0; start < end; start++, i++) {
            mPulseWindow[i] = mPulseWindow[start];
        }
        mWindowLength = mWindowLength - mWindowStart;
        mWindowStart = 0;
    }

    private void scanWindow() {

        switch (mSyncState) {

            case SYNC_IDLE:
                // search for sync head
                if (mWindowLength >= mWindowStart + 4) {
                    // A head is four values a, a, -a, a with a nonzero, such as 1, 1, -1, 1; the
                    // checks below reject every other combination, and the last value becomes the
                    // reference for the first bit.
                    int i = mWindowStart;
                    for (; i <= mWindowLength - 4; i++) {
                        if (mPulseWindow[i] == 0)
                            continue;
                        if (mPulseWindow[i] != mPulseWindow[i + 1])
                            continue;
                        if (mPulseWindow[i + 2] == 0)
                            continue;
                        if (mPulseWindow[i + 2] + mPulseWindow[i + 3] != 0)
                            continue;
                        if (mPulseWindow[i + 1] == mPulseWindow[i + 2])
                            continue;
                        mWindowStart = i + 4;
                        mLastETUEndValue = mPulseWindow[i + 3];
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (controller.pending + currentIndex) + " current->" + currentIndex);
                        mSyncState = SYNC_FOUND;
                        break;
                    }
                    // With no head, start moves to the first index not tested (length - 3) and
                    // then past zeros, so up to three values stay for a head split across appends.
                    if (mSyncState == SYNC_IDLE) {
                        for (mWindowStart = i;
                             mWindowStart < mWindowLength && mPulseWindow[mWindowStart] == 0; mWindowStart++) {
                        }
                    }
                }
                break;

            case SYNC_FOUND:

                // A zero reference can't be compared with a pair, so the partial frame is dropped.
                if (mLastETUEndValue == 0) {
                    reportError("lastETUEndWith == NONE");
                    break;
                }
                if (mWindowLength < mWindowStart + 2) {
                    break;
                }
                // A nonzero opposite pair such as 1, -1 is one data bit. Any other start is either
                // a stop pattern a, a, a, -a, which needs four values, or an error.
                if (mPulseWindow[mWindowStart] == 0
                        || mPulseWindow[mWindowStart] + mPulseWindow[mWindowStart + 1] != 0) {
                    if (mPulseWindow[mWindowStart] != 0) {
                        if (mWindowLength < mWindowStart + 4) {
                            break;
                        }
                        if (mPulseWindow[mWindowStart + 2] == 0 || mPulseWindow[mWindowStart + 2]
                                + mPulseWindow[mWindowStart + 3] != 0) {
                            reportError("等待停止帧出错 3和4不相反");
                            break;
                        }
                        if (mPulseWindow[mWindowStart + 2] == mPulseWindow[mWindowStart + 1]) {
                            finishFrame();
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (controller.pending + currentIndex) + " current->" + currentIndex);
                            mWindowStart += 4;
                            mSyncState = SYNC_IDLE;

                        } else {
                            reportError("等待停止帧出错 2和3不相等");
                        }
                    } else {
                        reportError("buff none");
                    }
                    break;
                }

                // The bit is 1 when the pair starts with the value the previous one ended with.
                // With reference 1, the pair 1, -1 gives 1 and leaves -1; the next pair 1, -1 then
                // gives 0.
                if (mPulseWindow[mWindowStart] == mLastETUEndValue) {
                    pushBit(1);
                } else {
                    pushBit(0);
                }
                mLastETUEndValue = mPulseWindow[mWindowStart + 1];
                mWindowStart += 2;

                break;

            case SYNC_STOP:
                // search for stop sync
                if (mWindowLength < mWindowStart + 4) {
                    return;
                }
                // Accepts a, a, b, -b with a opposite to the reference: b equal to a ends the
                // frame, while b = -a is another sync that returns to FOUND for four more bytes.
                if (mPulseWindow[mWindowStart] != 0
                        && mPulseWindow[mWindowStart] + mLastETUEndValue == 0
                        && mPulseWindow[mWindowStart + 1] == mPulseWindow[mWindowStart]
                        && mPulseWindow[mWindowStart + 2] != 0
                        && mPulseWindow[mWindowStart + 2] + mPulseWindow[mWindowStart + 3] == 0) {
                    if (mPulseWindow[mWindowStart + 1] == mPulseWindow[mWindowStart + 2]) {
                        Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (controller.pending + currentIndex) + " current->" + currentIndex);
                        finishFrame();
                    } else {
                        mSyncState = SYNC_FOUND;
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (controller.pending + currentIndex) + " current->" + currentIndex);
                    }
                    mLastETUEndValue = mPulseWindow[mWindowStart + 3];
                    mWindowStart += 4;
                    break;
                }
                Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (controller.pending + currentIndex));
                reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + mLastETUEndValue + " " + mPulseWindow[mWindowStart] + " " + mPulseWindow[mWindowStart + 1] + " " + mPulseWindow[mWindowStart + 2] + " " + mPulseWindow[mWindowStart + 3]);
                break;
        }
    }


    /**
     * With no full byte the stop counts as an empty frame and the stage goes back to SEARCH.
     * Otherwise the bytes go to controller.receive, queued audio is discarded, and RESET makes
     * run() clear its indices. Counters and the reference are cleared in both cases.
     */
    private void finishFrame() {

        if (mByteCount == 0) {
            // Exactly one bit, valued 0, before the stop calls AudioUtils.onWaitFrame.
            if (mBitCount == 1) {
                if (mBitBuffer[0] == 0) {
                    waitForFrame();
                }
            }
            setStage(STATE_SEARCH);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>buff:" + ByteUtils.toHex(mByteBuffer, mByteCount));
            controller.receive(mByteBuffer, mByteCount);
            Logger.error(getName(), DebugLog.trace());
            count++;
            queue.clear();
            setStage(STATE_RESET);
        }
        mByteCount = 0;
        mBitCount = 0;
        mLastETUEndValue = 0;
        mSyncState = SYNC_IDLE;
    }

    /**
     * 等待帧
     */
    private void waitForFrame() {
        Logger.debug(getName(), "等待帧");
        AudioUtils.onWaitFrame();
    }

    /**
     * 推进到下一个峰值
     *
     * @return 0
     */
    protected int advancePeek() {
        // Each failure falls back to SEARCH, so searchSync must find a new sync before peeks are
        // measured again. On success the buffers swap: the measured peek becomes current, and
        // currentIndex moves to the old peek's end so a refill keeps the new peek's samples.
        SyncLock.beginPeek();

        if (mNextPeek == null) {
            setStage(STATE_SEARCH);
            return 0;
        } else {
            if (findNextPeek() == -1) {
                Logger.debug("FindThread", "nextPeekIndex is -1!");
                setStage(STATE_SEARCH);
                return 0;
            }
            if (classifyPeek(mNextPeek) == 0) {
                setStage(STATE_SEARCH);
                return 0;
            }
            mNextPeek.valid = true;
            FrameBuffer temp = mCurrentPeek;
            mCurrentPeek = mNextPeek;
            mNextPeek = temp;
            currentIndex = mNextPeek.endIndex;
        }

        SyncLock.endPeek();

        return 0;
    }

    /**
     * 分类
     *
     * @param peek
     * @return 实际peek.e
     */
    protected int classifyPeek(FrameBuffer peek) {
        // Run length in samples sets how many pulse values it stands for: under 9 none, 9 to 17
        // one, 18 to 30 two, 31 to 40 three, over 40 none. E.g. start 100 and end 122 give 22, so
        // two values of the peek's polarity. A 0 result appends a 0, which no head, bit or stop
        // pattern accepts.
        int length = peek.endIndex - peek.startIndex;
        if (length < 9) {
            appendValue(VALUE_ZERO);
            return 0;
        }
        if (length <= 17) {
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            peek.units = 1;
            return 1;
        }
        if (length >= 18 && length <= 30) {
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            peek.units = 2;
            return 2;
        }
        if (length <= 40) {
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            appendValue(peek.positive ? VALUE_ONE : VALUE_NONE);
            peek.units = 3;
            return 3;
        }
        appendValue(VALUE_ZERO);
        peek.units = 0;
        return 0;
    }

    protected synchronized void setStage(int state) {
        this.stage = state;
    }

    /**
     * Drops the partial frame and returns to IDLE and SEARCH, but leaves the pulse window alone,
     * so the values that failed are scanned again as a possible head.
     */
    protected void reportError(String message) {
        Logger.error(getName(), message);
        Logger.error(getName(), DebugLog.trace());
        Logger.debug("tag", "onPushDataError->>>>>" + (controller.pending + currentIndex) + "--------->");
        Logger.debug("tag", "has receive " + mByteCount + " byte, " + mBitCount + " bit");
        Logger.debug("tag", "buff " + ByteUtils.toHex(mByteBuffer, mByteCount));
        Logger.debug("tag", "CRC " + ByteUtils.crc(mByteBuffer, mByteBuffer.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        setStage(STATE_SEARCH);
        mByteCount = 0;
        mBitCount = 0;
        mLastETUEndValue = 0;
        mSyncState = SYNC_IDLE;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Each pulse value is scanned as soon as it enters; the six slots hold only what the scans
     * leave unconsumed.
     */
    protected void appendValue(int value) {
        mPulseWindow[mWindowLength++] = value;
        compactWindow();
    }

    public synchronized int getStage() {
        return stage;
    }

    /**
     * 获取下一个峰值
     */
    protected int findNextPeek() {

        // Needs a valid current peek, set by searchSync or by the last successful advance.
        if (null == mCurrentPeek) {
            return -1;
        }
        // 如果上一次扫秒没有扫描到一个peek,本次扫描也不在执行
        if (!mCurrentPeek.valid) {
            return -1;
        }
        // The scan covers 45 samples after the current end. The new run starts at the first
        // nonzero sample whose sign matches mCurrentPeek.positive, and ends one sample before the
        // first nonzero sample of the other sign, zeros inside included.
        int firstNonZeroIndex = mCurrentPeek.endIndex;
        int scanEnd = firstNonZeroIndex + (SCAN_MARGIN + 3) * 3;
        //与上一个峰值极性相同的第一个非零位置
        int startIndex = firstNonZeroIndex;
        //是否仍在寻找起始位置
        boolean searching = true;
        //起始位置的极性,1为正
        int startPositive = 0;
        int endIndex = firstNonZeroIndex;
        int i = firstNonZeroIndex + 1;
        for (; i < scanEnd; i++) {
            short current = samples[i];
            if (Math.abs(current) == 1) {
                if (searching && (current > 0) == mCurrentPeek.positive) {
                    startIndex = i;
                    startPositive = current > 0 ? 1 : 0;
                    searching = false;
                } else if (!searching && (current > 0 ? 1 : 0) != startPositive) {
                    endIndex = i - 1;
                    break;
                }
            }
        }
        // Reaching the scan end means there was no start or no end within 45 samples, and the
        // caller goes back to searching.
        if (i >= scanEnd) {
            return -1;
        }
        mNextPeek.startIndex = startIndex;
        mNextPeek.endIndex = endIndex;
        // peakIndex and peakValue come from the previous end, and polarity is recorded as the
        // opposite of the current peek's flag.
        mNextPeek.peakIndex = firstNonZeroIndex;
        mNextPeek.peakValue = samples[firstNonZeroIndex];
        mNextPeek.positive = !mCurrentPeek.positive;
        return firstNonZeroIndex;
    }

    protected boolean searchSync() {
        SyncLock.beginSearch();
        boolean isSearched = false;
        // Looks at most 45 samples ahead and stops 5 before sampleCount, so samples[i + 5] is in
        // range. A sync is two equal nonzero samples with the opposite value at offset 3, 4 or 5,
        // e.g. 1, 1, 0, -1. The opposite part, i + 3 to i + 5, becomes the current peek and two
        // pulse values are appended.
        int index = currentIndex + (SCAN_MARGIN + 3) * 3;
        for (int i = currentIndex; i < index && i < sampleCount - 5; i++) {
            if (samples[i] == 1 && samples[i + 1] == 1) {
                if (samples[i + 3] == -1 || samples[i + 4] == -1
                        || samples[i + 5] == -1) {
                    isSearched = true;
                    mCurrentPeek.peakIndex = i + 4;
                    mCurrentPeek.peakValue = samples[mCurrentPeek.peakIndex];
                    mCurrentPeek.startIndex = i + 3;
                    mCurrentPeek.endIndex = i + 5;
                    mCurrentPeek.units = 1;
                    mCurrentPeek.valid = true;
                    mCurrentPeek.positive = false;
                    appendValue(VALUE_ONE);
                    appendValue(VALUE_NONE);
                    currentIndex = i + 5;
                    break;
                }
            }
            if (samples[i] == -1 && samples[i + 1] == -1) {
                if (samples[i + 3] == 1 || samples[i + 4] == 1
                        || samples[i + 5] == 1) {
                    isSearched = true;
                    mCurrentPeek.peakIndex = i + 4;
                    mCurrentPeek.peakValue = samples[mCurrentPeek.peakIndex];
                    mCurrentPeek.startIndex = i + 3;
                    mCurrentPeek.endIndex = i + 5;
                    mCurrentPeek.units = 1;
                    mCurrentPeek.valid = true;
                    mCurrentPeek.positive = true;
                    appendValue(VALUE_NONE);
                    appendValue(VALUE_ONE);
                    currentIndex = i + 5;
                    break;
                }
            }
        }
        // No sync puts a 0 in the window and moves the cursor 12 samples, so silence is passed
        // over one step per loop.
        if (!isSearched) {
            appendValue(0);
            currentIndex += SCAN_MARGIN;
        }
        SyncLock.endSearch();
        return isSearched;
    }

    /**
     * controller.ready 为真时循环读取队列并解码
     */
    public void run() {
        while (controller.ready) {
            // Decoding runs under the queue lock, so the producer's add waits until a step ends.
            // When the queue is empty each step waits for the next notify, so stepping follows
            // incoming buffers.
            synchronized (queue) {
                try {
                    if (queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Below 100 unread samples, the unread tail moves to index 0, pending grows by the
                // dropped count, the current peek is rebased and one queued buffer is appended.
                // E.g. currentIndex 8000 and sampleCount 8050 move 50 samples to 0..49, add 8000
                // to pending and leave sampleCount 50.
                if (sampleCount - currentIndex < 100) {
                    SyncLock.beginRefill();
                    controller.pending += currentIndex;
                    int i = currentIndex;
                    int j = 0;
                    while (i < sampleCount) {
                        samples[j] = samples[i];
                        i++;
                        j++;
                    }
                    mCurrentPeek.peakIndex -= currentIndex;
                    mCurrentPeek.startIndex -= currentIndex;
                    mCurrentPeek.endIndex -= currentIndex;

                    sampleCount -= currentIndex;
                    currentIndex = 0;
                    try {
                        if (!queue.isEmpty()) {
                            short[] buf = (short[]) queue.poll();
                            ByteUtils.preprocess(buf, 0, buf.length);
                            quantize(buf);
                            System.arraycopy(buf, 0, samples, sampleCount, buf.length);
                            sampleCount += buf.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    SyncLock.endRefill();
                }
                // One step per loop; finishFrame or reportError can change the stage during the
                // step.
                switch (stage) {
                    case STATE_RESET:
                        // 重置游标和有效数据长度
                        Logger.debug(getName(), "解码开始,重置index");
                        currentIndex = 0;
                        sampleCount = 0;
                        controller.pending = 0;
                        // 重置后需要等待同步头
                        setStage(STATE_SEARCH);
                        break;
                    case STATE_SEARCH:
                        if (searchSync()) {
                            setStage(STATE_DECODE);
                        }
                        break;
                    case STATE_DECODE:
                        advancePeek();
                        break;
                }
            }

        }
        Logger.error("findThread", "findThread exit!");

    }
}
