/*
 * Carries one command exchange over audio from the caller's thread. transceive optionally prefixes
 * the static send id, appends a checksum, renders the frame into samples with FrameConfig, queues
 * them on the SendThread and then polls in waitForResponse. Two shared ints steer the poll:
 * setResult writes status and setPhase writes resultState, and deliverFrame and the helper threads
 * change them while the caller loops. init must run once before any exchange, because it starts
 * the send, receive and decode threads, and waitForResponse reaches into the decode thread on a
 * timeout.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.D.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;

import java.util.LinkedList;

/**
 * Runs one command exchange at a time. transceive queues a frame, then blocks while other threads
 * move status and phase.
 */
public class DecodeSession {
    private static final String TAG = "DecodeManager";
    /**
     * Reset on every transceive. reloadAudio acts only when the count is exactly 3.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * These codes fill both status and resultState. waitForResponse returns STATUS_INVALID (-3)
     * for every failed exchange, timeouts included.
     */
    public static final int STATUS_TIMEOUT = -1;
    public static final int STATUS_INVALID = -3;
    public static final int STATUS_RECEIVED = 1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_RESTART = 3;
    public static final int STATUS_RETRY = 4;
    /**
     * Holds the last reply that passed the checks; waitForResponse copies its payload from here.
     */
    private byte[] buffer;
    private ReceiveThread receiveThread;
    public int receivedCount = 0;
    public int retryCount = 0;
    private int sampleRate;
    /**
     * Static, so every session shares it. It is bumped once when an exchange ends, so each command
     * carries a new id; as a byte it wraps from 127 to -128.
     */
    private static byte sendId;
    public int resultState = STATUS_IDLE;
    public int status = STATUS_IDLE;
    public int index = 0;
    private int dataLength;
    private FrameFinder decodeThread = null;
    private SendThread sendThread;
    private FrameConfig signalBuilder;
    private int sequence = 0;
    private short[] signal = null;
    private byte[] lastCommand = null;
    public LinkedList<short[]> sampleQueue = null;
    /**
     * Cleared by acceptBaudrate while an old decode thread is being replaced.
     */
    public boolean running = true;
    public Object stateLock = new Object();
    public Object dataLock = new Object();
    public boolean syncPending = false;
    public int syncIndex = 0;

    public DecodeSession(int rate) {
        // 2048 bytes. deliverFrame rejects any frame longer than this.
        this.buffer = new byte[(1<<11)];
        this.sampleQueue = new LinkedList<>();
        this.sendThread = new SendThread(this);
        this.receiveThread = new ReceiveThread(this);
        this.signalBuilder = new FrameConfig();
        Logger.error(TAG, "create DM!" + this);
        this.sampleRate = rate;
    }

    private void resendFrame(short[] frame) {
        // Restarts the response timer so the resent frame gets the full AudioConfig.timeOut.
        AudioUtils.lastUpdateTime = SystemClock.elapsedRealtime();
        setPhase(0);
        this.sendThread.enqueue(frame);
    }

    /**
     * Polls until status is INVALID, RECEIVED or TIMEOUT; each of these ends the exchange and
     * bumps sendId. Only the idle branch sleeps 10 ms, while other statuses loop straight through
     * to the phase checks.
     */
    private int waitForResponse(byte[] outBuf, int headerLen) {
        while (true) {
            int status = this.status;
            if (status != STATUS_IDLE) {
                int ret = STATUS_INVALID;
                if (status == STATUS_INVALID) {
                    sendId++;
                    return ret;
                }
                if (status == STATUS_RECEIVED) {
                    // dataLength already excludes the last two bytes of the reply, and headerLen
                    // skips the leading send-id bytes. For a 12-byte reply with the prefix, 10 - 2
                    // = 8 bytes are copied from buffer[2] to outBuf[0].
                    int payloadLength = this.dataLength - headerLen;
                    if (payloadLength < 0 || outBuf == null || payloadLength > outBuf.length) {
                        sendId++;
                        return ret;
                    }
                    this.dataLength = payloadLength;
                    System.arraycopy(this.buffer, headerLen, outBuf, 0, this.dataLength);
                    ret = this.dataLength;
                    sendId++;
                    return ret;
                }
                if (status == STATUS_TIMEOUT) {
                    this.decodeThread.frameQueue.clear();
                    if (isReceiverWaiting()) {
                        this.decodeThread.setState(-1);
                        Logger.error(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    return ret;
                }
                // RESTART turns into TIMEOUT only once the receive thread reports its own timeout
                // and is waiting; RETRY returns to idle under the same condition.
                if (status == STATUS_RESTART) {
                    if (isResponseTimedOut()) {
                        setResult(STATUS_TIMEOUT);
                    }
                } else if (status == STATUS_RETRY && isResponseTimedOut()) {
                    setResult(STATUS_IDLE);
                }
            } else {
                // lastUpdateTime is reset by transceive, resendFrame and resendSignal. Once
                // AudioConfig.timeOut ms pass with status still idle, the phase becomes TIMEOUT
                // and is handled below in this same pass.
                if (SystemClock.elapsedRealtime() - AudioUtils.lastUpdateTime > AudioConfig.timeOut) {
                    setPhase(STATUS_TIMEOUT);
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int phase = this.resultState;
            if (phase == STATUS_TIMEOUT) {
                // Resends happen only with the send-id prefix on; without it, a timeout goes
                // straight to RESTART. reloadAudio checks the count before it is decremented, so
                // starting from 5 the audio is restarted on the third resend. After the fifth
                // resend the count is 0 and the exchange moves to RESTART.
                if (AudioConfig.cmdPrefix && this.retryCount > 0) {
                    reloadAudio();
                    Logger.error(TAG, "通信超时   剩余重发次数:" + this.retryCount);
                    this.retryCount--;
                    resendFrame(this.signal);
                    setResult(STATUS_RETRY);
                    continue;
                }
                setResult(STATUS_RESTART);
                setPhase(0);
                Logger.error(TAG, "通讯超时");
                continue;
            }
            // A SENDING phase comes from retryOrFail; the sequence signal is resent only once the
            // receive thread has timed out and is waiting.
            if (phase == STATUS_SENDING && isResponseTimedOut()) {
                setPhase(STATUS_IDLE);
                resendSignal();
            }
        }
    }

    private boolean isThreadDead() {
        Thread thread = this.decodeThread;
        // A null decoder counts as dead, so acceptBaudrate can install one even after init found
        // none.
        return thread == null || thread.getState() == Thread.State.TERMINATED;
    }

    private boolean isReceiverWaiting() {
        return this.receiveThread.getState() == Thread.State.WAITING;
    }

    private boolean isResponseTimedOut() {
        // True only when the receive thread reports receive state -1 and is parked in WAITING.
        return this.receiveThread.getReceiveState() == STATUS_TIMEOUT && this.receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * Called when a reply fails its checks. With retries left, it sets phase 2 so waitForResponse
     * resends; with none left, it sets status RESTART and clears the phase.
     */
    private void retryOrFail() {
        reloadAudio();
        if (this.retryCount > 0) {
            Logger.error(TAG, " 剩余重发次数:" + this.retryCount);
            this.retryCount--;
            setPhase(2);
            return;
        }
        setResult(3);
        setPhase(0);
        Logger.error(TAG, "通讯失败");
    }

    private void reloadAudio() {
        if (this.retryCount == 3) {
            synchronized (AudioUtils.trackLock) {
                Logger.error(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAudio();
                    Logger.error(TAG, "卸载完毕.....");
                    Thread.sleep(10L);
                    Logger.error(TAG, "准备启动.....");
                    AudioUtils.startAudio();
                    Logger.error(TAG, "启动完毕.....");
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getBusy() {
        return this.resultState;
    }

    /**
     * Thread.start may be called only once, so init is one-shot per session. It returns
     * prepareAudio's result, or -4 if interrupted during the up to three 10 ms waits that give the
     * threads time to settle. A null decoder is left unstarted.
     */
    public int init(int signalLevel, int sampleRate) {
        int ret = AudioUtils.prepareAudio(sampleRate);
        this.sendThread.start();
        this.sendThread.refreshTrack();
        this.receiveThread.start();
        this.decodeThread = DecoderFactory.createDecoder(sampleRate, signalLevel, this.sampleQueue, this);
        if (this.decodeThread != null) {
            this.decodeThread.start();
        }
        synchronized (this) {
            try {
                if (this.sendThread.getState() != Thread.State.TIMED_WAITING) {
                    wait(10);
                }
                if (this.receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
                if (this.receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                ret = -4;
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Always returns 0; the outcome is reported through resultState. Out-of-range input sets phase
     * -3. A good reply sets phase 1 and is copied into buffer, with its last two bytes left out of
     * dataLength. The send-id check applies only when cmdPrefix is on.
     */
    public synchronized int deliverFrame(byte[] inBuf, int inLen) {
        if (inBuf == null || inLen <= 0 || inLen > inBuf.length || inLen > this.buffer.length) {
            Logger.debug(TAG, "outBuf is null");
            setPhase(-3);
        } else {
            new StringBuffer().append(inBuf);
            Logger.debug(TAG, "接收到数据: length = " + inLen + ",data = " + BufferUtil.toHex(inBuf, inLen));
            if (BufferUtil.checkCrc(inBuf, inLen)) {
                if (!AudioConfig.cmdPrefix || BufferUtil.checkSendId(sendId, inBuf)) {
                    setPhase(1);
                    System.arraycopy(inBuf, 0, this.buffer, 0, inLen);
                    this.dataLength = inLen - 2;
                } else {
                    Logger.debug(TAG, "sendId check false");
                    retryOrFail();
                }
            } else {
                Logger.debug(TAG, "crc check false");
                retryOrFail();
            }
        }
        return 0;
    }

    /**
     * Resets the counters, status and phase, and restores MAX_RETRIES before building the frame.
     * The sendIdOffset of 2 is later used to skip the id bytes at the front of the reply. The
     * built frame and signal are kept in lastCommand and signal for resends. The timer is reset
     * before the signal is queued, so the first wait gets the full timeout. Returns the payload
     * length or -3.
     */
    public int transceive(byte[] inBuf, int inDataLength, byte[] outBuf, int signalLevel, int timeout) {
        int sendIdOffset = 0;
        this.receivedCount = 0;
        setResult(STATUS_IDLE);
        setPhase(STATUS_IDLE);
        this.retryCount = MAX_RETRIES;
        byte[] data;
        if (AudioConfig.cmdPrefix) {
            data = BufferUtil.addSendId(inBuf, inDataLength, sendId);
            sendIdOffset = 2;
        } else {
            data = new byte[inDataLength];
            System.arraycopy(inBuf, 0, data, 0, inDataLength);
        }
        byte[] transBuf = BufferUtil.appendCrc(data, data.length);
        Logger.debug(TAG, "sendCommand:" + BufferUtil.toHex(transBuf, transBuf.length));
        this.lastCommand = transBuf;
        this.signal = this.signalBuilder.buildSignal(transBuf, this.sampleRate, signalLevel);
        Logger.debug(TAG, " transcommand : resetTime");
        AudioUtils.lastUpdateTime = SystemClock.elapsedRealtime();
        FileUtilsReflector.createInstance(inDataLength, signalLevel);
        this.sendThread.enqueue(this.signal);
        return waitForResponse(outBuf, sendIdOffset);
    }

    /**
     * Called by the receive thread with each recorded block; the decode thread waits on sampleQueue.
     */
    public void feedSamples(short[] samples) {
        // Adding and notifying under the queue's own monitor keeps a waiting consumer from missing
        // the new block; notify wakes only one waiter.
        synchronized (this.sampleQueue) {
            this.sampleQueue.add(samples);
            this.sampleQueue.notify();
        }
    }

    public void setPhase(int phase) {
        this.resultState = phase;
    }

    public synchronized int getStatus() {
        return this.status;
    }

    public void setResult(int status) {
        this.status = status;
    }

    /**
     * Every 100 ms it pushes the same 300-sample dummy block and checks whether the decode thread
     * has ended, giving up after about 3000 ms. It returns true only when a new decoder was
     * created and started; an unsupported rate pair is logged and returns false.
     */
    public boolean acceptBaudrate(int signalLevel, int sampleRate) {
        // running is false until the old decode thread ends. It is set true again even if no
        // decoder fits the new rates.
        this.running = false;
        long timeStart = SystemClock.elapsedRealtime();
        short[] tempFrame = new short[300];
        String message;
        while (true) {
            // feed a dummy frame so the running decode thread can finish
            synchronized (this.sampleQueue) {
                this.sampleQueue.add(tempFrame);
                this.sampleQueue.notify();
            }
            if (isThreadDead()) {
                this.running = true;
                FrameFinder tempThread = DecoderFactory.createDecoder(sampleRate, signalLevel, this.sampleQueue, this);
                if (tempThread != null) {
                    this.decodeThread = tempThread;
                    this.decodeThread.start();
                    return true;
                }
                message = "不支持当前波特率和采样率组合!";
                break;
            }
            if (SystemClock.elapsedRealtime() - timeStart <= 3000) {
                try {
                    Thread.sleep(100);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            message = "waiting to long to changeBaudrate!";
            break;
        }
        Logger.debug(TAG, message);
        return false;
    }

    public int changeRate(int signalLevel, int sampleRate) {
        // Returns prepareAudio's code, so 1 comes back even when acceptBaudrate fails, and only
        // the log tells the two outcomes apart. The 100 ms pause falls after the new recorder and
        // rate are in place and before the decoder swap.
        int ret = AudioUtils.prepareAudio(sampleRate);
        if (ret == 1) {
            if (this.sendThread != null) {
                this.sendThread.refreshTrack();
            }
            // The reader drops the old recorder and takes the one prepareAudio just built.
            if (!(this.receiveThread == null || this.receiveThread.getFrameReader().getRecorder() == null)) {
                this.receiveThread.getFrameReader().getRecorder().releaseRecorder();
            }
            this.receiveThread.getFrameReader().initRecorder();
            this.sampleRate = sampleRate;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (acceptBaudrate(signalLevel, sampleRate)) {
                Logger.debug(TAG, "切换采样率成功!");
                return ret;
            }
        }
        Logger.debug(TAG, "切换采样率失败!");
        return ret;
    }

    /**
     * Renders a sequence frame from sequence and the current rate, and resets the response timer
     * before queueing it.
     */
    public void resendSignal() {
        if (this.signalBuilder != null) {
            short[] frame = this.signalBuilder.buildSequenceSignal(this.sequence, this.sampleRate);
            AudioUtils.lastUpdateTime = SystemClock.elapsedRealtime();
            this.sendThread.enqueue(frame);
        }
    }

    public void rebuildSignal() {
        // Acts only when no signal is held but a previous command exists; resendFrame then resets
        // the timer and the phase.
        if (this.signal == null && this.signalBuilder != null && this.lastCommand != null) {
            this.signal = this.signalBuilder.buildSignal(this.lastCommand, this.sampleRate, this.sequence);
            resendFrame(this.signal);
        }
    }
}
