/*
 * Decodes audio chunks into bytes. run takes chunks from the queue given at construction, filters
 * them, quantizes them to -1, 0 or 1 with binarize and appends them to samples, shifting consumed
 * samples out and adding their count to owner.bufferedCount. A three-state loop then looks for a
 * starting edge, measures the run that follows each window in peekNextIndex, and turns each window
 * width into one to three signed pulses in scanPulses. pushBit feeds each pulse to parseSyncState,
 * which matches sync, data-bit and stop patterns and packs bits into frameBuf. A stop pattern
 * passes the bytes to owner.onReceive and resets the sample buffer.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.audio.AudioUtils;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.ByteUtil;
import com.cylalix.audio.driver.core.common.DecodeLog;
import com.cylalix.audio.driver.core.common.Logger;
import com.cylalix.audio.driver.core.common.PulseRange;
import com.cylalix.audio.driver.core.common.Stats;

/****************************
 *
 * 同步头检测+二进制提取
 *
 */

public class SyncFindThread extends Thread {

    /**
     * Capacity of pulseBuf. parseSyncState consumes pulses after every single push, so only a few
     * are ever pending.
     */
    private static final int PULSE_WINDOW = 6;
    private static final int FRAME_CAPACITY = 2048;
    /**
     * samples holds twice this many quantized values, 8192.
     */
    private static final int SAMPLE_CAPACITY = 4096;
    private static final int BITS_PER_BYTE = 8;

    /**
     * Sets the scan span in searchSync and peekNextIndex to (12 + 3) * 3 = 45 samples, and the
     * step searchSync advances when it finds nothing.
     */
    protected static int searchWindow = 12;

    public static final int NONE = -1;
    public static final int BIT_ONE = 1;
    public static final int BIT_ZERO = 0;

    protected static final int STATE_SEARCH = 0;
    protected static final int STATE_PROCESS = 1;
    protected static final int STATE_RESET = -1;

    protected static final int SYNC_NONE = 0;
    protected static final int SYNC_PREAMBLE = 1;
    protected static final int SYNC_ACTIVE = 2;

    public java.util.LinkedList frameQueue = null;
    private int mode = NONE;

    protected short[] samples = new short[SAMPLE_CAPACITY * 2];

    /**
     * searchIndex is the next sample to examine and sampleCount the number of valid samples.
     * owner.bufferedCount + searchIndex gives the position since the last reset, as printed in the
     * logs.
     */
    protected int searchIndex = 0;
    protected int sampleCount = 0;
    protected int state = STATE_SEARCH;
    /**
     * The two windows are swapped in processNextWindow rather than reallocated.
     */
    protected PulseRange curWindow = new PulseRange();
    protected PulseRange nextWindow = new PulseRange();

    private java.lang.String threadName = "FindThread";
    private int[] pulseBuf = new int[PULSE_WINDOW];
    protected int pulseCount = 0;
    protected int pulseStart = 0;
    protected int syncState = SYNC_NONE;

    /**
     * Polarity of the last pulse in the preceding group. A data bit is decided by comparing the
     * next pulse with it, and 0 means none is known.
     */
    protected int lastEtu = 0;
    protected byte[] frameBuf = new byte[FRAME_CAPACITY];
    protected int byteCount = 0;
    protected int bitCount = 0;
    private int[] bitBuf = new int[BITS_PER_BYTE];
    private int frameCount = 0;
    protected DecodeManager owner;


    public SyncFindThread(java.util.LinkedList queue, DecodeManager manager) {
        super();

        this.frameQueue = queue;
        this.owner = manager;
        this.owner.bufferedCount = 0;
    }

    /**
     * Values whose magnitude exceeds AudioConfig.threshold become their sign; all others become 0.
     * Example with threshold 1000: 1500 becomes 1, -2000 becomes -1 and 300 becomes 0. Changes the
     * array in place.
     */
    public static void binarize(short[] buf) {
        int current = 0;
        for (int i = 0; i < buf.length; i++) {
            current = i;
            try {
                buf[i] = (Math.abs(buf[i])) > AudioConfig.threshold ? (short) (buf[i] > 0 ? 1 : -1) : 0;
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + current);
            }
        }
    }

    /**
     * 打印量化后的音频
     */
    private void dumpBuffer(short[] buf) {
        Logger.debug(threadName, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }

        Logger.debug(threadName, "*********end************");
        Logger.debug(threadName, "");
    }


    /**
     * Collects 8 bits; the first bit received becomes the lowest bit of the byte. Example: the
     * bits 1,0,0,0,0,0,0,0 give 0x01.
     */
    private void appendBit(int bit) {
        bitBuf[bitCount++] = bit;
        if (bitCount >= BITS_PER_BYTE) {
            int _byte = 0;
            for (int i = 0; i < 8; i++) {
                _byte = (_byte << 1) | bitBuf[7 - i];
            }
            frameBuf[byteCount++] = (byte) _byte;
            bitCount = 0;
        }

        if (byteCount == 0) return;

        // After every fourth completed byte (byteCount 4, 8, ...) the decoder switches to
        // SYNC_ACTIVE, where the next four pulses must form a resync or stop pattern.
        if ((byteCount % 4) == 0 && bitCount == 0) {
            syncState = SYNC_ACTIVE;
        }
    }

    /**
     * Parses first, then moves the unconsumed pulses down to index 0 so that pulseBuf never fills
     * up.
     */
    private void shiftPulses() {
        parseSyncState();

        for (int i = 0, I = pulseStart; I < pulseCount; i++, I++)
            pulseBuf[i] = pulseBuf[I];
        pulseCount -= pulseStart;
        pulseStart = 0;
    }

    /**
     * Consumes pulses from pulseStart according to syncState; pattern errors go to reportError,
     * which resets the decoder.
     */
    private void parseSyncState() {
        String strError = null;
        switch (syncState) {

            case SYNC_NONE: {
                int len = 4;
                if (pulseCount - pulseStart < len) return;

                int i = 0;
                // Looks for a, a, -a, a with a nonzero, e.g. 1, 1, -1, 1 or -1, -1, 1, -1.
                for (i = pulseStart; i <= pulseCount - len; i++) {
                    if (pulseBuf[i] == 0)
                        continue;
                    if (pulseBuf[i] != pulseBuf[i + 1])
                        continue;

                    if (pulseBuf[i + 2] == 0)
                        continue;
                    if (pulseBuf[i + 2] + pulseBuf[i + 3] != 0)
                        continue;
                    if (pulseBuf[i + 1] == pulseBuf[i + 2])
                        continue;

                    break;
                }

                // no sync pattern found: skip leading empty pulses
                if (i > pulseCount - len) {
                    // With no match the loop ends with i = pulseCount - 3, so only the last three
                    // pulses are kept, minus leading zeros. Example: 0, 1, 1, -1 keeps 1, 1, -1.
                    pulseStart = i;

                    while (pulseStart < pulseCount && pulseBuf[pulseStart] == 0)
                        pulseStart++;
                    return;
                }


                // The four header pulses are consumed, and their last polarity a becomes lastEtu
                // for the first data bit.
                pulseStart = i + 4;
                lastEtu = pulseBuf[i + 3];
                syncState = SYNC_PREAMBLE;
                Logger.debug("tag", "发现同步帧" + " dm.decodeIndex:" + (owner.bufferedCount + searchIndex) + " current->" + searchIndex);
                break;
            }

            case SYNC_PREAMBLE: {
                if (lastEtu == 0) {
                    strError = "lastETUEndWith == NONE";
                    break;
                }
                if (pulseCount - pulseStart < 2) return;

                // A normal data bit is a nonzero pulse followed by its opposite. Anything else is
                // either an error or, if the first pulse is nonzero, a possible stop pattern.
                if (pulseBuf[pulseStart] == 0 || (pulseBuf[pulseStart + 1] + pulseBuf[pulseStart] != 0)) {

                    if (pulseBuf[pulseStart] != 0) {
                        // Needs four pulses to judge a stop pattern; otherwise it waits for the
                        // next push.
                        if (pulseCount < pulseStart + 4) return;
                        else {
                            if (pulseBuf[pulseStart + 2] == 0 || pulseBuf[pulseStart + 2] + pulseBuf[pulseStart + 3] != 0) {
                                strError = "等待停止帧出错 3和4不相反";
                                break;

                            }
                            if (pulseBuf[pulseStart + 2] != pulseBuf[pulseStart + 1]) {
                                strError = "等待停止帧出错 2和3不相等";
                                break;
                            }

                            // Stop pattern a, a, a, -a, e.g. 1, 1, 1, -1.
                            finishFrame();
                            Logger.debug("tag", "发现停止帧" + " dm.decodeIndex:" + (owner.bufferedCount + searchIndex) + " current->" + searchIndex);
                            pulseStart += 4;
                            syncState = SYNC_NONE;
                            return;
                        }
                    } else {
                        strError = "buff none";
                    }

                    if (strError != null)
                        break;

                }

                // The bit is 1 when the pair repeats the polarity of the previous pair's last
                // pulse. Example: with lastEtu -1, the pair -1, 1 gives 1 and sets lastEtu to 1;
                // the next pair -1, 1 then gives 0.
                int e1 = pulseBuf[pulseStart] == lastEtu ? 1 : 0;
                appendBit(e1 != 0 ? BIT_ONE : BIT_ZERO);
                lastEtu = pulseBuf[pulseStart + 1];
                pulseStart += 2;
                break;
            }

            case SYNC_ACTIVE:
                // With lastEtu = a, the four pulses must read -a, -a, b, -b with b nonzero.
                if (pulseCount - pulseStart < 4) return;

                if (pulseBuf[pulseStart] == 0 || (pulseBuf[pulseStart] + lastEtu != 0)
                        || pulseBuf[pulseStart + 1] != pulseBuf[pulseStart] || pulseBuf[pulseStart + 2] == 0 ||
                        pulseBuf[pulseStart + 2] + pulseBuf[pulseStart + 3] != 0) {
                    Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.bufferedCount + searchIndex));
                    strError = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
                            + String.valueOf(lastEtu) + " " + String.valueOf(pulseBuf[pulseStart]) + " " + String.valueOf(pulseBuf[pulseStart + 1])
                            + " " + String.valueOf(pulseBuf[pulseStart + 2]) + " " + String.valueOf(pulseBuf[pulseStart + 3]);
                    break;
                } else {
                    // b = -a (e.g. 1, 1, 1, -1 after a = -1) ends the frame; b = a starts another
                    // data group.
                    if (pulseBuf[pulseStart + 1] == pulseBuf[pulseStart + 2]) {
                        Logger.debug("tag", "发现停止帧" + " dm.decodeIndex:" + (owner.bufferedCount + searchIndex) + " current->" + searchIndex);
                        finishFrame();
                    } else {
                        syncState = SYNC_PREAMBLE;
                        Logger.debug("tag", "发现同步帧" + " dm.decodeIndex:" + (owner.bufferedCount + searchIndex) + " current->" + searchIndex);
                    }
                    // Runs after finishFrame too, so it overwrites the lastEtu that finishFrame
                    // just cleared.
                    lastEtu = pulseBuf[pulseStart + 3];
                    pulseStart += 4;
                }

                break;
        }

        if (strError != null)
            reportError(strError);
    }

    private void finishFrame() {

        if (byteCount == 0) {
            // A frame with no bytes and a single 0 bit counts as a wait marker and resets the
            // AudioUtils timer.
            if (bitCount == 1 && bitBuf[0] == 0) {
                waitForFrame();
            }
            setState(STATE_SEARCH);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>buff:" + ByteUtil.toHex(frameBuf, byteCount));
            // Passes the shared frameBuf together with its length. The same array is reused for
            // the next frame.
            owner.onReceive(frameBuf, byteCount);
            Logger.info(getName(), DecodeLog.summary());
            frameCount++;
            // Dropping the queued chunks and entering STATE_RESET makes decoding start over on
            // fresh audio.
            frameQueue.clear();
            setState(STATE_RESET);
        }


        byteCount = bitCount = 0;
        lastEtu = 0;
        syncState = SYNC_NONE;
    }


    private void waitForFrame() {
        Logger.debug(getName(), "等待帧");
        AudioUtils.resetTime();
    }

    /**
     * Any failure sends the loop back to searchSync. On success the measured window becomes
     * curWindow, and searchIndex moves to the end of the window it replaced, which nextWindow now
     * holds after the swap.
     */
    protected int processNextWindow() {
        Stats.processBegin();

        if (nextWindow == null) {
            setState(STATE_SEARCH);
            return 0;
        }
        if (peekNextIndex() == -1) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            setState(STATE_SEARCH);
            return 0;
        }

        if (scanPulses(nextWindow) == 0) {
            setState(STATE_SEARCH);
            return 0;
        }

        nextWindow.valid = true;
        PulseRange temp = curWindow;
        curWindow = nextWindow;
        nextWindow = temp;

        searchIndex = nextWindow.endIndex;

        Stats.processEnd();

        return 0;
    }

    /**
     * Classifies the window width (endIndex - startIndex) in samples. Under 9 gives pulse 0; 9–17
     * gives one pulse, 18–30 two and 31–40 three, signed by range.positive; over 40 gives 0.
     * Example: width 25 pushes two pulses and returns 2.
     */
    protected int scanPulses(PulseRange range) {

        int width = range.endIndex - range.startIndex;
        if (width < 9) {
            pushBit(0);
            return 0;
        }
        if (width <= 17) {
            // NONE is -1, so a negative window pushes the same pulse here as in the wider cases.
            pushBit(range.positive ? 1 : NONE);
            range.etuCount = 1;
            return 1;
        }
        if (width < 18 || width > 40) {
            pushBit(0);
            range.etuCount = 0;
            return 0;
        }

        if (width <= 30) {
            pushBit(range.positive ? 1 : -1);
            pushBit(range.positive ? 1 : -1);
            range.etuCount = 2;
            return 2;
        }

        pushBit(range.positive ? 1 : -1);
        pushBit(range.positive ? 1 : -1);
        pushBit(range.positive ? 1 : -1);
        range.etuCount = 3;
        return 3;
    }

    protected synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Logs the error with the partial frame and its CRC, then clears all bit, byte and sync state
     * and returns to searching.
     */
    protected void reportError(String strError) {
        Logger.info(getName(), strError);
        Logger.info(getName(), DecodeLog.summary());
        Logger.debug("tag", "onPushDataError->>>>>" + (owner.bufferedCount + searchIndex) + "--------->");
        Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
        Logger.debug("tag", "buff " + ByteUtil.toHex(frameBuf, byteCount));
        Logger.debug("tag", "CRC " + ByteUtil.crc(frameBuf, frameBuf.length));
        Logger.debug("tag", "------------------------------------------------------------->");

        setState(STATE_SEARCH);

        byteCount = bitCount = 0;
        lastEtu = 0;
        syncState = SYNC_NONE;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Every pulse is parsed immediately through shiftPulses.
     */
    protected void pushBit(int nBit) {
        pulseBuf[pulseCount++] = nBit;
        shiftPulses();
    }

    public synchronized int getDecodeState() {
        return this.state;
    }

    /**
     * Scans up to 45 samples after curWindow.endIndex, ignoring zeros. The new window opens at the
     * first sample whose sign matches curWindow.positive and closes just before the next sample of
     * the other sign. The new window is marked with the opposite polarity to curWindow.
     */
    protected int peekNextIndex() {
        if (curWindow == null || !curWindow.valid) {
            return -1;
        }
        int scanStartIndex = curWindow.endIndex;
        int maxScanIndex = scanStartIndex + (searchWindow + 3) * 3;
        int nextStartIndex = scanStartIndex;
        int nextEndIndex = nextStartIndex;
        boolean isSearchStart = true;
        boolean isPositive = false;
        int scanIndex;
        for (scanIndex = scanStartIndex + 1; scanIndex < maxScanIndex; scanIndex++) {
            int offset = samples[scanIndex];
            if (Math.abs(offset) == 1) {
                if (isSearchStart && ((offset > 0) == curWindow.positive)) {
                    isSearchStart = false;
                    nextStartIndex = scanIndex;
                    isPositive = offset > 0;
                } else if (!isSearchStart && ((offset > 0) != isPositive)) {
                    nextEndIndex = scanIndex - 1;
                    break;
                }
            }
        }

        // No closing sample within the span returns -1, and nextWindow is left untouched.
        if (scanIndex >= maxScanIndex) {
            return -1;
        }
        nextWindow.startIndex = nextStartIndex;
        nextWindow.endIndex = nextEndIndex;
        nextWindow.middleIndex = scanStartIndex;
        nextWindow.middleValue = samples[scanStartIndex];
        nextWindow.positive = !curWindow.positive;
        return scanStartIndex;
    }

    /**
     * Tests each index: two +1 samples followed by a -1 at index+3, +4 or +5 (index+2 is not
     * examined), or the mirrored pattern. A match sets curWindow to index+3..index+5, pushes the
     * two matching pulses and resumes at index+5. Otherwise it pushes 0 and skips 12 samples.
     */
    protected boolean searchSync() {
        boolean ret = false;
        int searchMaxIndex = 0;
        Stats.searchBegin();

        searchMaxIndex = searchIndex + (searchWindow + 3) * 3;
        int index = searchIndex;
        // Stopping 5 short of sampleCount keeps index+5 within the valid samples.
        for (; index < searchMaxIndex && index < sampleCount - 5; index++) {
            if ((samples[index] == 1) && (samples[index + 1] == 1) &&
                    (samples[index + 3] == -1 || samples[index + 4] == -1 || samples[index + 5] == -1)) {
                ret = true;

                curWindow.middleIndex = index + 4;
                curWindow.middleValue = samples[index + 4];
                curWindow.startIndex = index + 3;
                curWindow.endIndex = index + 5;
                curWindow.etuCount = 1;
                curWindow.valid = true;
                curWindow.positive = false;

                pushBit(1);
                pushBit(-1);
                searchIndex = index + 5;
                break;
            }

            if ((samples[index] == -1) && (samples[index + 1] == -1) &&
                    (samples[index + 3] == 1 || samples[index + 4] == 1 || samples[index + 5] == 1)) {
                ret = true;


                curWindow.middleIndex = index + 4;
                curWindow.middleValue = samples[index + 4];
                curWindow.startIndex = index + 3;
                curWindow.endIndex = index + 5;
                curWindow.etuCount = 1;
                curWindow.valid = true;
                curWindow.positive = true;

                pushBit(-1);
                pushBit(1);
                searchIndex = index + 5;
                break;
            }
        }

        if (!ret) {
            pushBit(0);
            searchIndex += searchWindow;
        }

        Stats.searchEnd();
        return ret;
    }

    @Override
    public void run() {
        while (true) {
            // The loop ends once the owner clears threadReady.
            if (this.owner.threadReady) {
                synchronized (frameQueue) {
                    try {
                        // The wait happens only when the queue is empty, and it is an if, so a
                        // single wake-up is enough to continue.
                        if (frameQueue.isEmpty()) {
                            frameQueue.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Compacts only when fewer than 100 unread samples remain. Example:
                    // sampleCount 500 and searchIndex 420 move the last 80 samples to the front,
                    // add 420 to bufferedCount and reset searchIndex to 0.
                    if (sampleCount - searchIndex < 100) {
                        Stats.shiftBegin();

                        owner.bufferedCount += searchIndex;

                        for (int i = searchIndex, I = 0; i < sampleCount; i++, I++) {
                            samples[I] = samples[i];
                        }

                        // Shifted by the same amount so curWindow keeps pointing at the same
                        // samples.
                        curWindow.middleIndex -= searchIndex;
                        curWindow.startIndex -= searchIndex;
                        curWindow.endIndex -= searchIndex;

                        sampleCount -= searchIndex;
                        searchIndex = 0;

                        try {
                            if (!frameQueue.isEmpty()) {
                                // At most one chunk is appended per iteration; it is filtered and
                                // quantized before it is copied in.
                                short[] bytes = (short[]) frameQueue.poll();
                                ByteUtil.filter(bytes, 0, bytes.length);
                                binarize(bytes);
                                System.arraycopy(bytes, 0, samples, sampleCount, bytes.length);
                                sampleCount += bytes.length;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failing chunk skips the state step for this iteration.
                            continue;
                        }

                        Stats.shiftEnd();
                    }

                    switch (state) {
                        case STATE_PROCESS:
                            processNextWindow();
                            break;

                        case STATE_SEARCH:
                            if (searchSync()) {
                                setState(STATE_PROCESS);
                            }
                            break;

                        // Entered after a completed frame: all samples are discarded, and counting
                        // starts again from zero.
                        case STATE_RESET:
                            Logger.debug(getName(), "解码开始,重置index");
                            searchIndex = 0;
                            sampleCount = 0;
                            owner.bufferedCount = 0;
                            setState(STATE_SEARCH);
                            break;

                        default:
                            break;
                    }
                }
            } else {
                Logger.info("findThread", "findThread exit!");
                break;
            }
        }
    }
}
