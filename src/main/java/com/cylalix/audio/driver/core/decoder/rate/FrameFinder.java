/*
 * Decodes frames from binarized audio on its own thread. The run loop takes sample chunks from
 * frameQueue, maps each sample to -1, 0 or 1, and keeps them in samples, sliding unread ones to
 * the front when fewer than 100 remain. In state 0, scanSyncPattern looks for a first sign change.
 * In state 1, advanceMatch follows successive runs of one sign, and classifyMatch turns each run's
 * length into zero to three symbols. Each symbol goes through pushSymbol into a six-slot window,
 * which scanSync reads for sync groups, bit pairs and stop groups, packing bits into bytes until
 * finishFrame hands a frame to the session.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.DebugLog;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.decoder.util.Profiler;
import com.cylalix.audio.driver.core.decoder.util.Segment;

import java.util.LinkedList;

public class FrameFinder extends Thread {
    /**
     * These are the values of state that run dispatches on: STATE_RESET zeroes all indices,
     * STATE_SYNC scans for a first sign change, and STATE_MATCH follows runs of one sign.
     */
    public static final int STATE_SYNC = 0;
    public static final int STATE_RESET = -1;
    public static final int STATE_MATCH = 1;

    /**
     * Holds chunks of raw short samples. Its monitor guards the whole decode pass in run, and
     * finishFrame clears it after a frame is delivered.
     */
    public LinkedList frameQueue = null;
    protected DecodeSession session;

    private int index = -1;
    /**
     * Holds binarized samples in indices 0 to sampleCount - 1. currentIndex is the next unread
     * position, so sampleCount - currentIndex is the unread count that run compares with 100.
     */
    protected short[] samples = new short[8192];
    protected int currentIndex = 0;
    protected int sampleCount = 0;
    protected int state = 0;
    /**
     * These two Segment objects are reused by swapping in advanceMatch: currentMatch is the last
     * accepted run, and nextMatch receives the run findNextPeek finds after it.
     */
    protected Segment currentMatch = new Segment();
    protected Segment nextMatch = new Segment();
    private String threadTag = "FindThread";
    private static final int PATTERN_LENGTH = 6;
    /**
     * Holds symbols waiting for scanSync. Entries from windowStart up to, but not including,
     * windowEnd are unconsumed, and compactWindow moves them back to index 0 after every push.
     */
    private int[] symbolWindow = new int[PATTERN_LENGTH];
    protected int windowEnd = 0;
    protected int windowStart = 0;
    /**
     * This is the scan step in samples. Both scanSyncPattern and findNextPeek search (scanWindow +
     * 3) * 3 = 45 samples ahead.
     */
    protected static int scanWindow = 12;
    /**
     * Says which group scanSync expects next: STAGE_IDLE a sync group, STAGE_SYNCED bit pairs or a
     * stop group, and STAGE_SEEKING a sync or stop group after each fourth byte.
     */
    protected int stage = 0;
    /**
     * Holds the sign of the last symbol consumed, 1 or -1, or 0 before any sync. Each bit pair is
     * decoded relative to it.
     */
    protected int lastEtuEnd = 0;
    /**
     * Holds the bytes of the frame being assembled. bitBuffer collects bits until pushBit packs
     * eight of them into frameBuffer[byteCount].
     */
    protected byte[] frameBuffer = new byte[2048];
    protected int byteCount = 0;
    protected int bitCount = 0;
    private int[] bitBuffer = new int[8];
    private int frameCount = 0;
    private static final int BYTE_BUFFER_SIZE = 2048;
    private static final int SAMPLE_CHUNK_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;
    protected static final int BIT_ZERO = 0;
    protected static final int BIT_ONE = 1;
    protected static final int BIT_INVALID = -1;

    protected static final int STAGE_IDLE = 0;
    protected static final int STAGE_SYNCED = 1;
    protected static final int STAGE_SEEKING = 2;

    /**
     * Zeroes session.index, which run then advances by each shifted-out count, so session.index +
     * currentIndex is the absolute sample position shown in logs.
     */
    public FrameFinder(LinkedList list, DecodeSession session) {
        this.frameQueue = list;
        this.session = session;
        session.index = 0;
    }

    /**
     * Maps each sample in place to 1, -1 or 0 by comparing its magnitude with
     * AudioConfig.minAvailableAmplitude; a magnitude equal to it gives 0. Also raises the
     * shared peak level.
     */
    public static void binarize(short[] sampleBuffer) {
        for (int i = 0; i < sampleBuffer.length; i++) {
            try {
                int absValue = Math.abs((int) sampleBuffer[i]);
                // peakLevel is a shared running maximum over every sample ever binarized; nothing
                // here resets it.
                AudioConfig.peakLevel = Math.max(AudioConfig.peakLevel, absValue);
                if (absValue > AudioConfig.minAvailableAmplitude) {
                    sampleBuffer[i] = (short) (sampleBuffer[i] > 0 ? 1 : -1);
                } else {
                    sampleBuffer[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    private void dumpBuffer(short[] buffer) {
        Logger.debug(threadTag, "*********buf************");
        for (int i = 0; i < buffer.length; i++) {
            System.out.print(buffer[i]);
        }
        Logger.debug(threadTag, "*********end************");
        Logger.debug(threadTag, "");
    }

    /**
     * Bits are stored in arrival order and packed so the first bit becomes the least significant:
     * bits 1,0,0,0,0,0,0,0 give 0x01. After the 4th, 8th and each later multiple of four bytes,
     * stage switches to STAGE_SEEKING, so the next four symbols must form a sync or stop group.
     */
    private void pushBit(int value) {
        bitBuffer[bitCount++] = value;
        if (bitCount >= 8) {
            int byteValue = 0;
            for (int i = 0; i < 8; i++) {
                byteValue = (byteValue << 1) | bitBuffer[7 - i];
            }
            frameBuffer[byteCount++] = (byte) byteValue;
            bitCount = 0;
        }
        if (byteCount != 0 && byteCount % 4 == 0 && bitCount == 0) {
            stage = STAGE_SEEKING;
        }
    }

    /**
     * scanSync runs before the shift because it reads and advances windowStart. The shift then
     * puts windowStart back at 0, so the next pushSymbol writes right after the unconsumed
     * symbols.
     */
    private void compactWindow() {
        scanSync();
        int j = 0;
        for (int i = windowStart; i < windowEnd; i++) {
            symbolWindow[j++] = symbolWindow[i];
        }
        windowEnd -= windowStart;
        windowStart = 0;
    }

    /**
     * Consumes symbols according to stage and returns early when too few are present, so the
     * decision waits for later pushes. A failed match falls through to reportError, which drops
     * the partial frame.
     */
    private void scanSync() {
        String errMsg = null;
        switch (stage) {
            case STAGE_IDLE:
                if (windowEnd < windowStart + 4) {
                    return;
                } else {
                    int i = windowStart;
                    // A sync group is x, x, -x, x with x nonzero, for example 1, 1, -1, 1. i stops
                    // at windowEnd - 4 because the test reads i + 3.
                    while (i <= windowEnd - 4) {
                        if (symbolWindow[i] == 0 || !(symbolWindow[i] == symbolWindow[i + 1])
                                || symbolWindow[i + 2] == 0
                                || !(symbolWindow[i + 2] + symbolWindow[i + 3] == 0)
                                || symbolWindow[i + 1] == symbolWindow[i + 2]) {
                            i++;
                        } else {
                            windowStart = i + 4;
                            // lastEtuEnd takes x, the sign that the first bit pair is compared
                            // with.
                            lastEtuEnd = symbolWindow[i + 3];
                            Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
                                    + (session.index + currentIndex) + " current->" + currentIndex);
                            stage = STAGE_SYNCED;
                            break;
                        }
                    }
                    // With no sync found, i ends at windowEnd - 3. Those last three unchecked
                    // symbols, minus any leading zeros, are kept because later pushes may complete
                    // a group starting in them.
                    if (stage == STAGE_IDLE) {
                        windowStart = i;
                        while (windowStart < windowEnd && symbolWindow[windowStart] == 0) {
                            windowStart++;
                        }
                        return;
                    } else {
                        return;
                    }
                }
            case STAGE_SYNCED:
                if (lastEtuEnd == 0) {
                    errMsg = "lastETUEndWith == NONE";
                } else {
                    if (windowEnd - windowStart < 2) {
                        return;
                    }
                    // A bit pair is two opposite nonzero symbols, giving 1 when its first symbol
                    // equals lastEtuEnd and 0 otherwise. Example: lastEtuEnd 1 and pair 1, -1 push
                    // bit 1 and set lastEtuEnd to -1; a following pair 1, -1 then pushes bit 0.
                    if (symbolWindow[windowStart] != 0 &&
                            symbolWindow[windowStart + 1] + symbolWindow[windowStart] == 0) {
                        if (symbolWindow[windowStart] == lastEtuEnd) {
                            pushBit(BIT_ONE);
                        } else {
                            pushBit(BIT_ZERO);
                        }
                        lastEtuEnd = symbolWindow[windowStart + 1];
                        windowStart += 2;
                        return;
                    } else if (symbolWindow[windowStart] == 0) {
                        errMsg = "buff none";
                    } else if (windowEnd < windowStart + 4) {
                        return;
                    } else if (symbolWindow[windowStart + 2] != 0 &&
                            symbolWindow[windowStart + 2] + symbolWindow[windowStart + 3] == 0) {
                        if (symbolWindow[windowStart + 2] == symbolWindow[windowStart + 1]) {
                            finishFrame();
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
                                    + (session.index + currentIndex) + " current->" + currentIndex);
                            windowStart += 4;
                            stage = STAGE_IDLE;
                            return;
                        } else {
                            errMsg = "等待停止帧出错 2和3不相等";
                        }
                    } else {
                        errMsg = "等待停止帧出错 3和4不相反";
                    }
                }
                break;
            case STAGE_SEEKING:
                if (windowEnd - windowStart < 4) {
                    return;
                }
                // The group must start with the sign opposite lastEtuEnd and repeat it. Then x, x,
                // x, -x ends the frame, and x, x, -x, x is a sync that resumes bit pairs.
                if (symbolWindow[windowStart] != 0 && symbolWindow[windowStart] + lastEtuEnd == 0
                        && symbolWindow[windowStart + 1] == symbolWindow[windowStart]
                        && symbolWindow[windowStart + 2] != 0
                        && symbolWindow[windowStart + 2] + symbolWindow[windowStart + 3] == 0) {
                    if (symbolWindow[windowStart + 1] == symbolWindow[windowStart + 2]) {
                        Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
                                + (session.index + currentIndex) + " current->"
                                + currentIndex);
                        finishFrame();
                    } else {
                        stage = STAGE_SYNCED;
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
                                + (session.index + currentIndex) + " current->"
                                + currentIndex);
                    }
                    // lastEtuEnd takes the group's last symbol in both cases, even after
                    // finishFrame has zeroed it.
                    lastEtuEnd = symbolWindow[windowStart + 3];
                    windowStart += 4;
                    return;
                }
                Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:"
                        + (session.index + currentIndex));
                errMsg = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastEtuEnd
                        + " " + symbolWindow[windowStart] + " " + symbolWindow[windowStart + 1]
                        + " " + symbolWindow[windowStart + 2] + " " + symbolWindow[windowStart + 3];
                break;
            default:
                return;
        }
        reportError(errMsg);
    }

    /**
     * With no complete byte, nothing is delivered and state returns to STATE_SYNC; a lone 0 bit
     * also calls waitFrame. Otherwise the bytes go to session.deliverFrame, queued audio chunks
     * are dropped, and STATE_RESET makes run zero sampleCount, currentIndex and session.index.
     * Both paths clear the bit and byte counts and lastEtuEnd, and return to STAGE_IDLE.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            if (bitCount == 1) {
                if (bitBuffer[0] == 0) {
                    waitFrame();
                } else {
                    int firstBit = bitBuffer[0];
                }
            }
            setState(STATE_SYNC);
        } else {
            Logger.debug("tag",
                    "onPushDataFinish->>>buff:" + BufferUtil.toHex(frameBuffer, byteCount));
            session.deliverFrame(frameBuffer, byteCount);
            Logger.info(getName(), DebugLog.dump());
            frameCount++;
            frameQueue.clear();
            setState(STATE_RESET);
        }
        byteCount = 0;
        bitCount = 0;
        lastEtuEnd = 0;
        stage = STAGE_IDLE;
    }

    private void waitFrame() {
        Logger.debug(getName(), "等待帧");
        AudioUtils.updateTimestamp();
    }

    /**
     * Follows the run after currentMatch. If none appears within 45 samples, or its length
     * classifies as zero symbols, state drops to STATE_SYNC for a new scanSyncPattern. On success
     * the two Segment objects swap, and the old currentMatch is reused as nextMatch. Every path
     * returns 0.
     */
    protected int advanceMatch() {
        Profiler.start();
        if (nextMatch == null) {
            setState(STATE_SYNC);
            return 0;
        }
        if (findNextPeek() == -1) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            setState(STATE_SYNC);
            return 0;
        } else if (classifyMatch(nextMatch) == 0) {
            setState(STATE_SYNC);
            return 0;
        } else {
            nextMatch.valid = true;
            Segment previous = currentMatch;
            currentMatch = nextMatch;
            nextMatch = previous;
            // currentIndex moves to the end of the run just replaced, which is where findNextPeek
            // began its search.
            currentIndex = nextMatch.end;
            Profiler.stop();
            return 0;
        }
    }

    /**
     * Maps run width end - start to a symbol count: under 9 gives 0, 9 to 17 gives 1, 18 to 30
     * gives 2, 31 to 40 gives 3, and over 40 gives 0. Each symbol is 1 for a positive run and -1
     * otherwise; the zero cases push one 0 symbol instead. Example: width 25 fails both earlier
     * tests and width < 18 || width > 30, so two symbols are pushed and 2 is returned.
     */
    protected int classifyMatch(Segment segment) {
        int width = segment.end - segment.start;
        if (width < 9) {
            pushSymbol(BIT_ZERO);
            return 0;
        } else if (width <= 17) {
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            segment.bitCount = 1;
            return 1;
        } else if (width < 18 || width > 30) {
            if (width < 31 || width > 40) {
                pushSymbol(BIT_ZERO);
                segment.bitCount = (int) BIT_ZERO;
                return (int) BIT_ZERO;
            }
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            segment.bitCount = 3;
            return 3;
        } else {
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            pushSymbol(segment.positive ? BIT_ONE : BIT_INVALID);
            segment.bitCount = 2;
            return 2;
        }
    }

    protected synchronized void setState(int i) {
        this.state = i;
    }

    /**
     * Logs the partial frame and the checksum BufferUtil computes over all 2048 buffer bytes. It
     * then returns to state 0 and STAGE_IDLE with empty counts, leaving the symbol window as it
     * is.
     */
    protected void reportError(String str) {
        Logger.info(getName(), str);
        Logger.info(getName(), DebugLog.dump());
        Logger.debug("tag",
                "onPushDataError->>>>>" + (session.index + currentIndex) + "--------->");
        Logger.debug("tag",
                "has receive " + byteCount + " byte, " + bitCount + " bit");
        Logger.debug("tag", "buff " + BufferUtil.toHex(frameBuffer, byteCount));
        byte[] buffer = frameBuffer;
        Logger.debug("tag", "CRC " + BufferUtil.checksum(buffer, buffer.length));
        Logger.debug("tag",
                "------------------------------------------------------------->");
        setState(0);
        byteCount = 0;
        bitCount = 0;
        lastEtuEnd = 0;
        stage = 0;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Each symbol is checked against the current stage at once, since compactWindow runs scanSync
     * after every append.
     */
    protected void pushSymbol(int symbol) {
        int slot = this.windowEnd;
        this.windowEnd = slot + 1;
        this.symbolWindow[slot] = symbol;
        compactWindow();
    }

    public synchronized int getDecodeState() {
        return this.state;
    }

    /**
     * Zero samples are skipped. The run starts at the first nonzero sample whose sign matches
     * currentMatch.positive (positive for true) and ends just before the first nonzero sample of
     * the other sign. Returns -1 when no sign change shows within 45 samples; for example,
     * endIndex 100 searches 101 to 144.
     */
    protected int findNextPeek() {
        Segment segment = this.currentMatch;
        if (segment == null || !segment.valid) {
            return -1;
        }
        int origin = this.currentMatch.end;
        int pos = origin + 1;
        int limit = origin + (scanWindow + 3) * 3;
        int start = origin;
        int end;
        int startPositive = 0;
        boolean searching = true;
        while (true) {
            if (pos >= limit) {
                end = origin;
                break;
            }
            short sample = this.samples[pos];
            if (Math.abs((int) sample) == 1) {
                // A nonzero sample of the other sign that comes before the start is ignored.
                if (searching && sample > 0 == this.currentMatch.positive) {
                    startPositive = sample > 0 ? 1 : 0;
                    start = pos;
                    searching = false;
                } else if (!searching && (sample > 0 ? 1 : 0) != startPositive) {
                    end = pos - 1;
                    break;
                }
            }
            pos++;
        }
        if (pos >= limit) {
            return -1;
        }
        this.nextMatch.start = start;
        this.nextMatch.end = end;
        // peakIndex and peakValue record the search origin, not a peak inside the new run.
        this.nextMatch.peakIndex = origin;
        this.nextMatch.peakValue = this.samples[origin];
        // positive names the sign the following run must start with, so it flips for every
        // accepted run.
        this.nextMatch.positive = !this.currentMatch.positive;
        return origin;
    }

    /**
     * Searches up to 45 samples from currentIndex, stopping five before sampleCount so pos + 5
     * stays in range. It looks for two equal nonzero samples followed by the opposite sign at
     * offset 3, 4 or 5. Example: 1, 1, 0, -1 at pos 10 sets currentMatch to start 13 and end 15,
     * pushes 1 and -1, and moves currentIndex to 15. With no match, one 0 symbol is pushed and
     * currentIndex advances by 12.
     */
    protected boolean scanSyncPattern() {
        Profiler.enterScan();
        int pos = this.currentIndex;
        int limit = (scanWindow + 3) * 3 + pos;
        boolean found;
        while (true) {
            found = true;
            if (pos >= limit || pos >= this.sampleCount - 5) {
                found = false;
                break;
            }
            short[] buffer = this.samples;
            if (buffer[pos] == 1 && buffer[pos + 1] == 1
                    && (buffer[pos + 3] == -1 || buffer[pos + 4] == -1 || buffer[pos + 5] == -1)) {
                Segment segment = this.currentMatch;
                segment.peakIndex = pos + 4;
                segment.peakValue = buffer[pos + 4];
                segment.start = pos + 3;
                pos += 5;
                segment.end = pos;
                segment.bitCount = 1;
                segment.valid = true;
                segment.positive = false;
                pushSymbol(1);
                pushSymbol(-1);
            } else if (buffer[pos] != -1 || buffer[pos + 1] != -1
                    || (buffer[pos + 3] != 1 && buffer[pos + 4] != 1 && buffer[pos + 5] != 1)) {
                pos++;
                continue;
            } else {
                Segment segment = this.currentMatch;
                segment.peakIndex = pos + 4;
                segment.peakValue = buffer[pos + 4];
                segment.start = pos + 3;
                pos += 5;
                segment.end = pos;
                segment.bitCount = 1;
                segment.valid = true;
                segment.positive = true;
                pushSymbol(-1);
                pushSymbol(1);
            }
            this.currentIndex = pos;
            break;
        }
        if (!found) {
            pushSymbol(0);
            this.currentIndex += scanWindow;
        } else {
            DecodeSession decodeSession = this.session;
            // syncIndex records the absolute position of a sync only while the session's
            // syncPending flag is set.
            if (decodeSession.syncPending) {
                decodeSession.syncPending = false;
                decodeSession.syncIndex = decodeSession.index + this.currentIndex;
            }
        }
        Profiler.exitScan();
        return found;
    }

    @Override
    public void run() {
        while (this.session.running) {
            // The whole pass holds frameQueue's monitor. It waits only while the queue is empty
            // and fewer than 100 unread samples remain, so buffered samples are decoded without
            // waiting for new audio.
            synchronized (this.frameQueue) {
                try {
                    if (this.frameQueue.isEmpty() && this.sampleCount - this.currentIndex < 100) {
                        this.frameQueue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sliding happens only with fewer than 100 unread samples: they move to index 0,
                // session.index grows by the dropped count, and one queued chunk is clamped,
                // binarized and appended. Example: sampleCount 4100 and currentIndex 4050 keep 50
                // samples, add 4050 to session.index, and append the chunk from index 50.
                int remaining = this.sampleCount - this.currentIndex;
                if (remaining < 100) {
                    int src = this.currentIndex;
                    Profiler.beginShift();
                    this.session.index += this.currentIndex;
                    int dst = 0;
                    while (src < this.sampleCount) {
                        this.samples[dst] = this.samples[src];
                        src++;
                        dst++;
                    }
                    Segment segment = this.currentMatch;
                    // currentMatch's indices must follow the shift because findNextPeek starts
                    // from currentMatch.end.
                    segment.peakIndex -= this.currentIndex;
                    segment.start -= this.currentIndex;
                    segment.end -= this.currentIndex;
                    this.sampleCount -= this.currentIndex;
                    this.currentIndex = 0;
                    try {
                        if (!this.frameQueue.isEmpty()) {
                            short[] chunk = (short[]) this.frameQueue.poll();
                            BufferUtil.clamp(chunk, 0, chunk.length);
                            binarize(chunk);
                            System.arraycopy(chunk, 0, this.samples, this.sampleCount, chunk.length);
                            this.sampleCount += chunk.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A chunk that throws skips this pass's state dispatch.
                        continue;
                    }
                    Profiler.endShift();
                }
                switch (this.state) {
                    // This discards every buffered sample; the next scanSyncPattern rebuilds
                    // currentMatch.
                    case -1:
                        Logger.debug(getName(), "解码开始,重置index");
                        this.currentIndex = 0;
                        this.sampleCount = 0;
                        this.session.index = 0;
                        setState(0);
                        break;
                    case 0:
                        if (scanSyncPattern()) {
                            setState(1);
                            break;
                        }
                        break;
                    case 1:
                        advanceMatch();
                        break;
                }
            }
        }
        Logger.info("findThread", "findThread exit!");
    }
}
