/*
 * Turns binarized audio samples into frame bytes through a polling state machine driven by run.
 * Each pass takes one queued sample buffer, filters it and maps each sample to -1, 0 or +1, then
 * appends it to the samples window. It then either searches for a first edge (STATE_FIND) or
 * measures the next pulse after curPeek (STATE_DECODE). Pulse widths become ETUs of +1, -1 or 0,
 * which addBit feeds into the six-slot etuBuf, where processSync matches sync and stop markers and
 * turns each opposite-signed ETU pair into one data bit. pushBit packs bits into bytes;
 * finishFrame hands a frame to decoder.onReceive and requests STATE_RESET, while reportError drops
 * the partial frame and returns to STATE_FIND.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.III.media.AudioUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.ByteUtil;
import com.cylalix.audio.driver.core.III.util.DecodeTiming;
import com.cylalix.audio.driver.core.III.util.DumpUtil;
import com.cylalix.audio.driver.core.III.util.FrameInfo;
import com.cylalix.audio.driver.core.III.util.Log2;

import java.util.LinkedList;

/**
 * 在采样缓冲中查找同步帧并解码比特流
 */
public class FindThread extends Thread {
    /**
     * Number of samples searchSyncWord advances when it finds no edge, and the base of the
     * 45-sample window, (12 + 3) * 3, that searchSyncWord and findPeekIndex both scan.
     */
    protected static int SEARCH_MARGIN = 12;

    public static final int STATE_ANY = -1;
    public static final int PEEK_UP = 1;
    public static final int PEEK_DOWN = 0;

    protected static final int STATE_FIND = 0;
    protected static final int STATE_DECODE = 1;
    protected static final int STATE_RESET = -1;

    protected static final int SYNC_NONE = 0;
    protected static final int SYNC_FOUND = 1;
    protected static final int SYNC_ERROR = 2;

    private static final int ETU_GROUP_SIZE = 6; // 解码队列长度
    private static final int FRAME_BYTES_MAX = 2048; // 最大帧字节数
    private static final int HALF_SAMPLE_BUFFER = 4096;
    private static final int BITS_PER_BYTE = 8;

    public LinkedList pendingBuffers = null;
    protected DecodeManager decoder;
    private int lastState = STATE_RESET;

    /**
     * Sliding window of binarized samples: indices from sampleStart up to sampleCount are
     * unconsumed, and run shifts them back to index 0 once fewer than 100 remain.
     */
    protected short[] samples = new short[8192];
    protected int sampleStart = 0;
    protected int sampleCount = 0;

    protected int state = STATE_FIND; // 识别状态

    /**
     * curPeek is the last accepted pulse and nextPeek is scratch space filled by findPeekIndex;
     * the two objects are swapped, not reallocated.
     */
    protected FrameInfo curPeek = new FrameInfo();
    protected FrameInfo nextPeek = new FrameInfo();

    private String threadName = "FindThread";

    private int[] etuBuf = new int[ETU_GROUP_SIZE]; // 4个校验位,0,1 +- 对应

    /**
     * bitCount is the number of ETUs held in etuBuf and bitReadPos is the first one processSync
     * has not consumed; compactBits brings bitReadPos back to 0 after every step.
     */
    protected int bitCount = 0;
    protected int bitReadPos = 0;
    /**
     * decodeStage selects which pattern processSync expects next. lastEtu is the level of the last
     * consumed ETU, which is needed to tell a data 1 from a data 0; 0 means there is no reference
     * level.
     */
    protected int decodeStage = SYNC_NONE;
    protected int lastEtu = 0;

    protected byte[] frameBytes = new byte[FRAME_BYTES_MAX]; // 已解出的字节
    protected int byteCount = 0;

    /**
     * Count of bits already gathered in bitGroup toward the next byte; it stays between 0 and 7
     * between calls.
     */
    protected int bitIndex = 0;
    private int[] bitGroup = new int[8];

    private int packetCount = 0;

    /**
     * Replaces each sample in place with its sign when its magnitude exceeds
     * AudioConfig.amplitudeThreshold, and with 0 otherwise. For example, if the threshold were
     * 1000, 1500 becomes 1, -1200 becomes -1 and 800 becomes 0.
     */
    public static void binarize(short[] buf) {
        for (int i = 0; i < buf.length; i++) {
            try {
                if (Math.abs(buf[i]) > AudioConfig.amplitudeThreshold) {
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
     * Prints every sample back to back, with no separators, between two log markers.
     */
    private void dumpBuffer(short[] buf) {
        Log2.debug(threadName, "*********buf************");

        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Log2.debug(threadName, "*********end************");
        Log2.debug(threadName, "");
    }

    /**
     * Bits arrive least significant first: the loop shifts in bitGroup[7] down to bitGroup[0], so
     * the bits 1,0,0,0,0,0,0,0 received in that order give 0x01.
     */
    private void pushBit(int b) {
        bitGroup[bitIndex++] = b;

        if (bitIndex >= BITS_PER_BYTE) {
            int total = 0;

            for (int i = 0; i < BITS_PER_BYTE; i++) {
                total = total << 1;

                total |= bitGroup[BITS_PER_BYTE - 1 - i];
            }
            frameBytes[byteCount++] = (byte) total;
            bitIndex = 0;

        }

        // Right after every fourth completed byte, the stage switches to SYNC_ERROR, so
        // processSync expects a four-ETU marker (a sync or a stop) before the next data bit.
        if (byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0) {
            // 同步(打开连接)/停止帧(结束连接),返回结果
            decodeStage = SYNC_ERROR;
        }

    }

    /**
     * Runs one processSync step, then moves the unconsumed ETUs to the front of etuBuf. For
     * example, bitCount 5 with bitReadPos 2 leaves three ETUs in slots 0 to 2 and bitCount 3. Each
     * addBit call therefore consumes at most one data pair or one four-ETU marker.
     */
    private void compactBits() {
        processSync();

        int k = 0;
        for (int i = bitReadPos; i < bitCount; i++) {
            etuBuf[k++] = etuBuf[i];
        }
        bitCount -= bitReadPos;
        bitReadPos = 0;
    }

    /**
     * 处理同步信号头尾 1，1，-1，1 \
     * <p/>
     * 或者 -1，-1，1，-1 \
     * <p/>
     * 头尾匹配以后，端点之间的值确定同步结束帧类型
     */
    private void processSync() {

        int i;
        String err = "";

        switch (decodeStage) {
            // 正常帧
            case SYNC_FOUND:
                // A data bit is read relative to the previous level, so with lastEtu at 0 the
                // frame cannot continue and is dropped.
                if (lastEtu == 0) {
                    err = "lastETUEndWith == NONE";
                    reportError(err);
                    return;
                } else {
                    if (bitCount - bitReadPos < 2)
                        return;

                    // An opposite-signed pair x, -x is one data bit: 1 when x repeats lastEtu, 0
                    // when it flips it. For example, with lastEtu 1, the pair 1, -1 pushes 1 and
                    // sets lastEtu to -1, while the pair -1, 1 pushes 0 and sets lastEtu to 1.
                    if (etuBuf[bitReadPos] != 0 && etuBuf[bitReadPos] + etuBuf[bitReadPos + 1] == 0) {
                        // 数据位
                        if (etuBuf[bitReadPos] == lastEtu)
                            pushBit(1);
                        else
                            pushBit(0);
                        lastEtu = etuBuf[bitReadPos + 1];
                        bitReadPos += 2;

                        return;

                    } else if (etuBuf[bitReadPos] != 0) {
                        // 校验同步码
                        if (bitCount < bitReadPos + 4)
                            return;
                        // A same-signed pair x, x can only begin a stop marker x, x, x, -x. For
                        // example, 1, 1, 1, -1 ends the frame, while 1, 1, -1, 1 or a 0 in the
                        // third slot is reported as an error here.
                        if (etuBuf[bitReadPos + 2] != 0 && etuBuf[bitReadPos + 2] + etuBuf[bitReadPos + 3] == 0) {

                            if (etuBuf[bitReadPos + 2] == etuBuf[bitReadPos + 1]) {
                                // 结束通讯

                                finishFrame();
                                Log2.debug("tag", "\u53d1\u73b0\u505c\u6b62\u5e27 dm.decodeIndex:" + (decoder.decodeIndex + sampleStart) + " current->"
                                        + sampleStart);
                                bitReadPos += 4; // 验证完同步码，指针后移到下一个空位

                                decodeStage = SYNC_NONE;
                                // Leaves the switch without reaching reportError, which only the
                                // failing branches fall through to.
                                break;
                            } else {
                                err = "\u7b49\u5f85\u505c\u6b62\u5e27\u51fa\u9519 2\u548c3\u4e0d\u76f8\u7b49";
                            }
                        } else {
                            err = "\u7b49\u5f85\u505c\u6b62\u5e27\u51fa\u9519 3\u548c4\u4e0d\u76f8\u53cd";
                        }
                    } else {
                        // A leading 0 ETU is neither data nor a marker, so the frame is dropped.
                        err = "buff none";
                    }

                }
                reportError(err);

                break;
            // 同步头
            case SYNC_ERROR:
                // Needs four ETUs x, x, y, -y whose first level is the opposite of lastEtu. When y
                // equals x it is a stop marker; when y is -x it is a sync marker and data resumes.
                // For example, with lastEtu 1, the ETUs -1, -1, 1, -1 form a sync marker.
                if (bitCount - bitReadPos < 4)
                    return;

                if (etuBuf[bitReadPos] != 0 && (etuBuf[bitReadPos] + lastEtu) == 0 && etuBuf[bitReadPos + 1] == etuBuf[bitReadPos]
                        && etuBuf[bitReadPos + 2] != 0 && (etuBuf[bitReadPos + 2] + etuBuf[bitReadPos + 3]) == 0) {
                    // 同步码确认
                    if (etuBuf[bitReadPos + 1] == etuBuf[bitReadPos + 2]) {
                        // 停止帧
                        Log2.debug("tag", "\u53d1\u73b0\u505c\u6b62\u5e27 dm.decodeIndex:" + (decoder.decodeIndex + sampleStart) + " current->"
                                + sampleStart);
                        finishFrame();
                    } else {
                        // 同步帧
                        decodeStage = SYNC_FOUND;
                        Log2.debug("tag", "\u53d1\u73b0\u540c\u6b65\u5e27 dm.decodeIndex:" + (decoder.decodeIndex + sampleStart) + " current->"
                                + sampleStart);
                    }
                    // The marker's last level becomes the reference for the next data pair.
                    lastEtu = etuBuf[bitReadPos + 3];
                    bitReadPos += 4;

                    return;
                } else {
                    err = "\u7b49\u5f85\u4e0b\u4e00\u4e2a\u540c\u6b65\u5e27\u51fa\u9519";
                }
                Log2.debug("tag", err + " dm.decodeIndex:" + (decoder.decodeIndex + sampleStart));
                err = "\u7b49\u5f85\u540c\u6b65\u5e27/\u505c\u6b62\u5e27 \u51fa\u9519 12\u76f8\u7b49 34\u76f8\u53cd \u4e0d\u6210\u7acb , " + String.valueOf(lastEtu) + " "
                        + String.valueOf(etuBuf[bitReadPos]) + " " + String.valueOf(etuBuf[bitReadPos + 1]) + " "
                        + String.valueOf(etuBuf[bitReadPos + 2]) + " " + String.valueOf(etuBuf[bitReadPos + 3]);
                reportError(err);
                break;
            // Scans every four-ETU window for x, x, -x, x with x nonzero, such as 1, 1, -1, 1 or
            // -1, -1, 1, -1, and starts decoding data right after the first match.
            case SYNC_NONE:
                if (bitCount < bitReadPos + 4)
                    return;

                for (i = bitReadPos; i <= bitCount - 4; i++) {
                    if (etuBuf[i] != 0 && etuBuf[i] == etuBuf[i + 1] && etuBuf[i + 2] != 0 && etuBuf[i + 2] + etuBuf[i + 3] == 0
                            && etuBuf[i + 1] != etuBuf[i + 2]) {
                        // 找到同步头
                        bitReadPos = i + 4;
                        lastEtu = etuBuf[i + 3];

                        Log2.debug("tag", "\u53d1\u73b0\u540c\u6b65\u5e27 dm.decodeIndex:" + (decoder.decodeIndex + sampleStart) + " current->"
                                + sampleStart);

                        decodeStage = SYNC_FOUND;
                        break;
                    }
                }

                // Without a match, i ends at bitCount - 3, so the last three ETUs stay for a later
                // call to complete a marker, and any leading zeros among them are skipped.
                if (decodeStage == SYNC_NONE) {
                    bitReadPos = i;
                    // 过滤0
                    while ((bitReadPos < bitCount) && etuBuf[bitReadPos] == 0) {
                        bitReadPos++;
                    }

                }
                break;
            default:
                break;

        }
    }

    // 一帧结束,重置解码状态
    private void finishFrame() {
        // With no bytes, the marker ended an empty frame: a single pending 0 bit calls waitFrame,
        // and every empty case restarts the search.
        if (byteCount == 0) {// 标志位
            // 无效帧
            if (bitIndex == 1) {
                if (bitGroup[0] == 0) {
                    waitFrame();
                }
            }
            setState(STATE_FIND);
        } else { // 正常帧结束
            // Only the first byteCount bytes of frameBytes belong to this frame; the rest are left
            // over from earlier frames.
            Log2.debug("tag", "onPushDataFinish->>>buff:" + ByteUtil.toHexString(frameBytes, byteCount));
            decoder.onReceive(frameBytes, byteCount);
            Log2.error(getName(), DumpUtil.dump());
            packetCount++;
            // Drops the queued sample buffers; STATE_RESET then makes run discard the sample
            // window, so decoding starts fresh on the next buffer.
            pendingBuffers.clear();
            setState(STATE_RESET);
        }
        // Reset shared by both branches, so the next frame starts with no partial byte, no
        // reference level and in SYNC_NONE.
        byteCount = 0;
        bitIndex = 0;
        lastEtu = 0;
        decodeStage = SYNC_NONE;

    }

    private void waitFrame() {
        Log2.debug(getName(), "\u7b49\u5f85\u5e27");
        AudioUtils.resetTime();

    }


    /**
     * One STATE_DECODE step: locate the pulse after curPeek, turn its width into ETUs, then make
     * it the new curPeek. Any failure returns to STATE_FIND: a null nextPeek, no pulse closing
     * within the window, or a width that gives zero ETUs. The return value is always 0.
     */
    protected int swapPeekBuffers() {

        int peekCount;
        DecodeTiming.startPeek();
        if (nextPeek == null) {
            setState(STATE_FIND);
            return 0;
        }

        int index = findPeekIndex(); // 寻找下一个比特的中心位置
        if (index == -1) {
            Log2.debug("FindThread", "nextPeekIndex is -1!");
            setState(STATE_FIND);
            return 0;
        }
        peekCount = countPeekBits(nextPeek);

        if (peekCount == 0) {
            setState(STATE_FIND);
            return 0;
        }
        nextPeek.valid = true;
        // After the swap, nextPeek holds the previous pulse, so sampleStart moves to that pulse's
        // endIndex.
        FrameInfo ot = curPeek;
        curPeek = nextPeek;
        nextPeek = ot;
        sampleStart = nextPeek.endIndex;
        DecodeTiming.endPeek();
        return 0;
    }

    /**
     * 
     * 根据实际波形表象确定,若样本点少于9个 \
     * 
     * 均判为0信号
     * 
     * @param next
     *            待判定的峰信息
     * @return 比特个数
     */
    protected int countPeekBits(FrameInfo next) {
        // The width in samples classifies the pulse: 9 to 17 gives one ETU, 18 to 30 gives two, 31
        // to 40 gives three, and anything wider gives a 0 ETU. For example, a width of 22 with
        // rising true adds +1 twice and returns 2.
        int len = next.endIndex - next.startIndex;

        if (len < 9) { // 0 要在 0->0之间 (包括0->0)
            addBit(0);
            return 0;
        } else if (len <= 17) { // H : 0->0->->0
            addBit(next.rising ? 1 : -1);
            next.bitLength = 1;
            return 1;
        } else if (len <= 30) { // HH: 0->0->->0

            addBit(next.rising ? 1 : -1);
            addBit(next.rising ? 1 : -1);

            next.bitLength = 2;
            return 2;
        } else if (len <= 40) { // HHH: 0->0->->0

            addBit(next.rising ? 1 : -1);
            addBit(next.rising ? 1 : -1);
            addBit(next.rising ? 1 : -1);

            next.bitLength = 3;
            return 3;
        }

        // A pulse over 40 samples is treated like a missing pulse, and the 0 return sends
        // swapPeekBuffers back to STATE_FIND.
        addBit(0);
        next.bitLength = 0;
        return 0;
    }


    /**
     * Synchronized like currentState, so a thread calling currentState sees the value set here.
     */
    protected synchronized void setState(int state) {
        this.state = state;
    }
    /**
     * Logs the partial frame, then drops it: the state returns to STATE_FIND and the byte, bit,
     * level and stage counters are reset. The ETUs left in etuBuf are compacted afterwards by
     * compactBits.
     */
    protected void reportError(String err) {

        Log2.error(getName(), err);
        Log2.error(getName(), DumpUtil.dump());
        Log2.debug("tag", "onPushDataError->>>>>" + (decoder.decodeIndex + sampleStart) + "--------->");
        Log2.debug("tag", "has receive " + byteCount + " byte, " + bitIndex + " bit");
        Log2.debug("tag", "buff " + ByteUtil.toHexString(frameBytes, byteCount));
        Log2.debug("tag", "CRC " + ByteUtil.crc(frameBytes, frameBytes.length));
        Log2.debug("tag", "------------------------------------------------------------->");
        setState(STATE_FIND);
        byteCount = 0;
        bitIndex = 0;
        lastEtu = 0;
        decodeStage = SYNC_NONE;

    }

    public int getLastState() {
        return lastState;
    }

    /**
     * 
     * 比特入队,以及积压弹出处理
     * 
     * @param b
     *            -1,0,1
     */
    protected void addBit(int b) {

        // Every ETU enters here, and compaction runs at once, so etuBuf only holds ETUs the
        // matcher still needs.
        etuBuf[bitCount++] = b;
        compactBits();
    }

    public FindThread(LinkedList pendingBuffers, DecodeManager decoder) {
        this.pendingBuffers = pendingBuffers;
        this.decoder = decoder;
        // decodeIndex counts the samples already shifted out of the window; added to sampleStart,
        // it gives the absolute sample position shown in log messages.
        this.decoder.decodeIndex = 0;
    }

    public synchronized int currentState() {
        return state;
    }

    /**
     * 寻找一个ETU(一个比特的长度)的起始点(即边界后的一位) \
     * <p/>
     * 据此,ETU内的起点值即为比特结果
     * <p/>
     * 
     * @return 信号起点, 未找到时为 -1
     */

    protected int findPeekIndex() {
        // Scans up to 45 samples past curPeek.endIndex and ignores zeros. The pulse starts at the
        // first ±1 whose sign matches curPeek.rising (positive when true) and ends just before the
        // first ±1 of the other sign. For example, with rising false and endIndex 100, samples 101
        // to 110 at -1 and sample 111 at +1 give start 101, end 110 and a width of 9.
        if (curPeek == null)
            return -1;

        if (!curPeek.valid) {
            return -1;
        }

        int start = curPeek.endIndex;
        int end = curPeek.endIndex + (SEARCH_MARGIN + 3) * 3; // 3 个 0信号位

        int startIndex = start;
        int endIndex = start;
        boolean isStart = true;
        boolean peakSign = false;
        int i;
        for (i = startIndex + 1; i < end; i++) {
            int peak = samples[i];
            if (Math.abs(peak) == 1) {
                if (isStart && ((peak > 0) == curPeek.rising)) {
                    // 寻找上升沿或者下降沿开始点
                    isStart = false;
                    startIndex = i;
                    peakSign = peak > 0;
                } else if (!isStart && ((peak > 0) != peakSign)) {
                    // 已找到信号零点 结束
                    endIndex = i - 1;
                    break;
                }
            }
        }

        // Reaching the end means the pulse did not close within the window, including the case
        // where it never started.
        if (i >= end) {
            return -1;
        }

        nextPeek.startIndex = startIndex;
        nextPeek.endIndex = endIndex;

        // centerIndex is the previous pulse's end, not the middle of the new pulse, and that same
        // index is returned. The new pulse's rising flag is the flip of curPeek's, and
        // countPeekBits takes the ETU sign from it.
        nextPeek.centerIndex = start;
        nextPeek.centerValue = samples[nextPeek.centerIndex];
        nextPeek.rising = !curPeek.rising;

        return start;// 信号起点

    }

    /**
     * Looks in the 45 samples from sampleStart for two equal nonzero samples followed 3 to 5
     * samples later by the opposite sign. That edge becomes curPeek, spanning nextStart+3 to
     * nextStart+5, and its two levels are fed as ETUs. For example, 1, 1, 0, -1 starting at
     * nextStart is a falling edge that adds 1 then -1. The scan stops 5 samples short of
     * sampleCount so nextStart+5 stays inside the filled part.
     */
    protected boolean searchSyncWord() {
        DecodeTiming.startSearch();

        boolean result = false;
        int nextStart = sampleStart;
        int end = sampleStart + (SEARCH_MARGIN + 3) * 3; // 3 个 0信号位
        while (nextStart < end && nextStart < sampleCount - 5) {
            if ((samples[nextStart] == 1) && (samples[nextStart + 1] == 1)) {
                if ((samples[nextStart + 3] == -1) || (samples[nextStart + 4] == -1) || (samples[nextStart + 5] == -1)) {
                    // 下降沿
                    curPeek.centerIndex = nextStart + 4;
                    curPeek.centerValue = samples[curPeek.centerIndex];
                    curPeek.startIndex = nextStart + 3;
                    curPeek.endIndex = nextStart + 5;
                    curPeek.bitLength = 1;// 一个比特长度 BIT0
                    curPeek.valid = true;
                    curPeek.rising = false;

                    addBit(1);
                    addBit(-1);
                    result = true;
                    break;
                }

            } else if ((samples[nextStart] == -1) && (samples[nextStart + 1] == -1)) {
                if ((samples[nextStart + 3] == 1) || (samples[nextStart + 4] == 1) || (samples[nextStart + 5] == 1)) {
                    // 上升沿
                    curPeek.centerIndex = nextStart + 4;
                    curPeek.centerValue = samples[curPeek.centerIndex];
                    curPeek.startIndex = nextStart + 3;
                    curPeek.endIndex = nextStart + 5;
                    curPeek.bitLength = 1;// 一个比特长度 BIT0
                    curPeek.valid = true;
                    curPeek.rising = true;

                    addBit(-1);
                    addBit(1);

                    result = true;

                    break;
                }
            }
            nextStart++;
        }

        // On success, the window resumes after the edge. Otherwise one 0 ETU is fed and the window
        // advances 12 samples, even when fewer than 45 samples were checked.
        if (result) {
            sampleStart = nextStart + 5;
        } else {
            // 没找到同步头之前,送空队列(1个ETU)
            addBit(0);
            sampleStart += SEARCH_MARGIN;
        }
        DecodeTiming.endSearch();

        return result;
    }

    @Override
    public void run() {
        // Runs until decoder.ready is cleared. Each pass holds the pendingBuffers lock, so a
        // thread adding to that list blocks until the pass ends; the pass waits only when the list
        // is empty.
        while (decoder.ready) {

            synchronized (pendingBuffers) { // 唤醒据此循环,或者填满缓冲池循环

                try {
                    if (pendingBuffers.isEmpty()) {
                        pendingBuffers.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // When fewer than 100 unread samples remain, consumed samples are shifted out and
                // one queued buffer is appended. decodeIndex grows by the shifted count to keep
                // absolute positions, and curPeek's indices shift with the data so findPeekIndex
                // still reads the right samples. nextPeek is not shifted because findPeekIndex
                // rewrites it.
                if (sampleCount - sampleStart < 100) {// 清除dequeePos之前的数据
                    DecodeTiming.startCompact();
                    int m = 0;
                    decoder.decodeIndex += sampleStart;
                    for (int i = sampleStart; i < sampleCount; i++) {
                        samples[m++] = samples[i];
                    }

                    curPeek.centerIndex -= sampleStart;
                    curPeek.startIndex -= sampleStart;
                    curPeek.endIndex -= sampleStart;
                    sampleCount -= sampleStart;
                    sampleStart = 0;

                    try {
                        if (!pendingBuffers.isEmpty()) { // 会去除数据
                            // Only one buffer is appended per pass, and sampleCount plus its
                            // length must stay within the 8192 slots of samples.
                            short[] buffer = (short[]) pendingBuffers.poll();
                            ByteUtil.filter(buffer, 0, buffer.length);
                            binarize(buffer);
                            System.arraycopy(buffer, 0, samples, sampleCount, buffer.length);

                            sampleCount += buffer.length;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Skips the state step and the end of the compaction timing for this pass.
                        continue;
                    }

                    DecodeTiming.endCompact();

                }

                switch (state) {
                    case STATE_FIND: {
                        if (searchSyncWord()) {

                            setState(STATE_DECODE);
                        }
                        break;
                    }

                    case STATE_DECODE: {
                        swapPeekBuffers();
                        break;
                    }
                    // Discards the whole window and restarts from STATE_FIND at absolute position
                    // 0.
                    case STATE_RESET: {
                        Log2.debug(getName(), "\u89e3\u7801\u5f00\u59cb,\u91cd\u7f6eindex");
                        sampleStart = 0;
                        sampleCount = 0;
                        decoder.decodeIndex = 0;
                        setState(STATE_FIND);
                    }
                }
            }

        }
        Log2.error("findThread", "findThread exit!");
    }
}
