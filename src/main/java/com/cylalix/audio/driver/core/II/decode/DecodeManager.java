/*
 * Runs one request/response exchange over audio. sendCommand frames the bytes with an optional
 * sequence id and a CRC, encodes them to samples, queues them on SendThread and then polls in
 * receiveLoop. onData validates each reply's CRC and sequence id, and either stores the frame and
 * marks state RECEIVED or calls retryOrFail. receiveLoop steers on two ints: status ends the
 * exchange on RECEIVED, FAILED or TIMEOUT, and state asks for a resend or a timeout. startDecoding
 * must run first to prepare audio and start the threads; switchSampleRate later rebuilds audio and
 * the decoder.
 */
package com.cylalix.audio.driver.core.II.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.II.util.ByteUtils;
import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.TransceiverConstant;

import java.util.LinkedList;

public class DecodeManager {

    private static final String TAG = "DecodeManager";
    // 发送数据状态码
    public static final int STATE_IDLE = 0; // 空闲
    public static final int STATE_RECEIVED = 1; // 已接收到数据
    public static final int STATE_RESEND = 2; // 等上一指令回复超时，重发上一指令
    public static final int STATE_WAIT = 3; // 等待返回数据
    public static final int STATE_RETRY = 4; // 本指令重试
    public static final int STATE_FAILED = -3; // 通讯失败
    public static final int STATE_TIMEOUT = -1; // 等待返回数据超时

    /**
     * sendCommand resets resendCount to this value; retryOrFail and the timeout branch both
     * decrement it, so a command gets at most five resends.
     */
    private static final int MAX_RETRY = 5;

    public int errorCount = 0;
    public int resendCount = 0;
    /**
     * Action word read by receiveLoop's second switch: RESEND, TIMEOUT, RECEIVED or IDLE.
     */
    public int state = 0; // 当前动作类型
    /**
     * Phase read by receiveLoop's first switch; RECEIVED, FAILED and TIMEOUT end the loop.
     */
    public int status = 0; // 当前工作状态
    public int pendingCount = 0;
    private int receivedLength;
    /**
     * onData copies each whole reply here; receivedLength leaves out its last two bytes.
     */
    private byte[] receiveBuffer = new byte[2048];//临时接收要发档的最大缓存，正式使用时要截取成正式长度
    public boolean baudrateReady = true;
    /**
     * Static, so it is shared by all instances; every exit from receiveLoop increments it, so each
     * command carries a new id, wrapping as a byte.
     */
    private static byte sequenceId;
    public Object lock = new Object();
    public LinkedList dataQueue = new LinkedList();
    /**
     * changeBaudrate replaces this once the old thread has terminated.
     */
    private FrameFindThread decodeThread = null;
    private SendThread sendThread = new SendThread(this);
    private ReceiveThread receiveThread = new ReceiveThread(this);
    private Encoder encoder = new Encoder();
    private int frameIndex = 0;
    private short[] commandSamples = null;
    private byte[] commandBytes = null;
    private int rate;

    public int getState() {
        return state;
    }

    public DecodeManager(int rate) {
        Logger.info(TAG, "create DM!" + this);
        this.rate = rate;
    }

    /**
     * Returns AudioUtils.prepare's code, or -4 if interrupted; the threads are started even when
     * prepare failed.
     */
    public int startDecoding(int baudRate, int sampleRate) {
        int result = AudioUtils.prepare(sampleRate);

        sendThread.start();
        sendThread.refreshTrack();

        receiveThread.start();

        decodeThread = DecoderFactory.create(sampleRate, baudRate, dataQueue, this);
        if (decodeThread != null) {
            decodeThread.start();
        }
        // Allows up to three 10 ms waits for the threads to settle: the send thread in
        // TIMED_WAITING, the receive thread in BLOCKED. A wait is skipped when its thread is
        // already in that state.
        synchronized (this) {
            try {
                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }

                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }

                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
            } catch (InterruptedException e) {
                result = -4;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Always returns 0; the outcome travels through state, status and receiveBuffer.
     */
    public synchronized int onData(final byte[] outBuf, final int rlen) {
        if (outBuf != null && rlen > 0) {
            StringBuffer logBuf = new StringBuffer();
            logBuf.append(outBuf);
            Logger.debug(TAG, "接收到数据: length = " + rlen + ",data = " + ByteUtils.toHex(outBuf, rlen));
            // A bad CRC or a stale sequence id counts as a failed attempt, so retryOrFail either
            // asks for a resend or gives up.
            if (!ByteUtils.checkCrc(outBuf, rlen)) {
                Logger.debug(TAG, "crc check false");
                retryOrFail();
                return 0;
            }
            if (TransceiverConstant.SEQUENCE_FUNC) {
                if (!ByteUtils.checkSequenceId(sequenceId, outBuf)) {
                    Logger.debug(TAG, "sendId check false");
                    retryOrFail();
                    return 0;
                }
            }
            setState(STATE_RECEIVED); //收到反馈，将自动进入发送指令流程
            System.arraycopy(outBuf, 0, receiveBuffer, 0, rlen);
            // E.g. a 10-byte reply leaves receivedLength 8; receiveLoop later also subtracts the
            // sequence-id prefix.
            receivedLength = rlen - 2;
        } else {
            Logger.debug(TAG, "outBuf is null");
            // A null or empty reply sets state, not status, to FAILED.
            setState(STATE_FAILED);
        }
        return 0;
    }

    private boolean isDecodeThreadDone() {
        if (decodeThread == null) return true;
        return decodeThread.getState() == Thread.State.TERMINATED;
    }

    private boolean isReceiveWaiting() {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * True when the receive thread reports read state -1 and is parked in WAITING; the loop takes
     * this as the end of the reply window.
     */
    private boolean isReplyTimeout() {
        return receiveThread.getReadState() == -1
                && receiveThread.getState() == Thread.State.WAITING;
    }


    /**
     * Polls until status ends the exchange and returns the payload length copied into outBuf, or
     * STATE_FAILED (-3) on failure or timeout. Every exit increments sequenceId. Only the IDLE
     * case sleeps, so WAIT and RETRY spin without a pause.
     */
    private int receiveLoop(byte[] outBuf, int pos) {
        for (; ; ) {
            switch (status) {
                case STATE_FAILED:
                    sequenceId++;
                    return STATE_FAILED;
                case STATE_RECEIVED:
                    // pos skips the sequence-id bytes: with 8 bytes stored and pos 2, outBuf
                    // receives bytes 2 to 7, which is 6 bytes.
                    receivedLength = receivedLength - pos;
                    System.arraycopy(receiveBuffer, pos, outBuf, 0, receivedLength);
                    sequenceId++;
                    return receivedLength;
                case STATE_TIMEOUT:
                    // Queued audio blocks are dropped so that stale samples are not decoded after
                    // the timeout.
                    decodeThread.dataQueue.clear();
                    if (isReceiveWaiting()) {
                        decodeThread.setState(DecodeManager.STATE_TIMEOUT);
                        Logger.info(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sequenceId++;
                    // a timeout is reported to the caller as a failure
                    return STATE_FAILED;
                case STATE_WAIT:
                    if (isReplyTimeout()) {
                        setStatus(DecodeManager.STATE_TIMEOUT);
                    }
                    break;
                case STATE_RETRY:
                    if (isReplyTimeout()) {
                        setStatus(DecodeManager.STATE_IDLE);
                    }
                    break;
                case STATE_IDLE:
                    // Idling longer than MAX_WAITIDEL_TIME since the last resetTime stamp sets
                    // state TIMEOUT, which the second switch turns into a resend or a give-up.
                    if (SystemClock.elapsedRealtime() - AudioUtils.lastResetTime > TransceiverConstant.MAX_WAITIDEL_TIME) {
                        setState(STATE_TIMEOUT);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
            switch (state) {
                case STATE_TIMEOUT:
                    // Without sequence ids, or with no resends left, status moves to WAIT;
                    // otherwise audio may be restarted and the full command samples are queued
                    // again under status RETRY.
                    if (!TransceiverConstant.SEQUENCE_FUNC || resendCount <= 0) {
                        setStatus(DecodeManager.STATE_WAIT);
                        setState(DecodeManager.STATE_IDLE);
                        Logger.info(TAG, "通讯超时");
                    } else {
                        restartAudio();
                        Logger.info(TAG, "通信超时   剩余重发次数:" + resendCount);
                        resendCount--;
                        sendSamples(commandSamples);
                        setStatus(DecodeManager.STATE_RETRY);
                    }
                    break;
                case STATE_RECEIVED:
                    break;
                case STATE_RESEND:
                    // A resend requested by onData is queued only after the reply window has
                    // closed.
                    if (isReplyTimeout()) {
                        setState(DecodeManager.STATE_IDLE);
                        resendLastSamples();
                    }
                    break;
                case STATE_IDLE:
                default:
                    break;
            }
        }
    }

    /**
     * Blocking call: sends iLen bytes of inBuf and returns the reply length written to outBuf, or
     * -3 on failure. rLen goes to the encoder and to FileUtilsReflect.
     */
    public int sendCommand(byte[] inBuf, int iLen, byte[] outBuf, int rLen, int baudRate) {
        errorCount = 0;
        setStatus(STATE_IDLE);
        setState(STATE_IDLE);
        resendCount = MAX_RETRY;
        byte[] payload = null;
        int pos = 0;
        // addSequenceId adds the current id to the payload, and pos = 2 makes receiveLoop skip the
        // first 2 bytes of the reply.
        if (TransceiverConstant.SEQUENCE_FUNC) {
            payload = ByteUtils.addSequenceId(inBuf, iLen, sequenceId);
            pos = 2;
        } else {
            payload = new byte[iLen];
            System.arraycopy(inBuf, 0, payload, 0, iLen);
        }
        byte[] frame = ByteUtils.appendCrc(payload, payload.length);
        Logger.debug(TAG, "sendCommand:" + ByteUtils.toHex(frame, frame.length));
        commandBytes = frame;
        short[] samples = encoder.encode(frame, rate, rLen);
        commandSamples = samples;
        Logger.debug(TAG, " transcommand : resetTime");
        // Stamps lastResetTime, so the IDLE timeout in receiveLoop counts from this send.
        AudioUtils.resetTime();
        FileUtilsReflect.createInstance(iLen, rLen);
        sendThread.enqueue(samples);
        return receiveLoop(outBuf, pos);
    }

    public void setState(int state) {
        this.state = state;
    }

    public synchronized int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Calls restartAudio first, which acts only when resendCount is 3. It then either uses up one
     * resend by setting state RESEND or, when none remain, sets status WAIT and state IDLE.
     */
    private void retryOrFail() {

        restartAudio();
        if (resendCount > 0) {
            Logger.info(TAG, " 剩余重发次数:" + resendCount);
            resendCount--;
            setState(STATE_RESEND);
        } else {
            setStatus(STATE_WAIT);
            setState(STATE_IDLE);
            Logger.info(TAG, "通讯失败");
        }
    }

    /**
     * Each pass pushes a 300-sample zero block into dataQueue and notifies its monitor, then
     * sleeps 100 ms until the current decoder thread has terminated. A new decoder for the rate
     * pair is then started. Gives up after 3 s or when DecoderFactory returns null, and returns
     * true only when a decoder was started.
     */
    public boolean changeBaudrate(int baudRate, int samplingRate) {
        baudrateReady = false;
        long start = SystemClock.elapsedRealtime();
        boolean b = false;
        String errorTip = "waiting to long to changeBaudrate!";
        short[] mock = new short[300];
        for (; ; ) {
            synchronized (dataQueue) {
                dataQueue.add(mock);
                dataQueue.notify();
            }

            if (!isDecodeThreadDone()) {
                if (SystemClock.elapsedRealtime() - start <= 3000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            } else {
                baudrateReady = true;
                FrameFindThread tmp = DecoderFactory.create(samplingRate, baudRate, dataQueue, this);
                if (tmp != null) {
                    decodeThread = tmp;
                    decodeThread.start();
                    return true;
                } else {
                    errorTip = "不支持当前波特率和采样率组合!";
                    break;
                }
            }
        }
        Logger.debug(TAG, errorTip);
        return b;
    }

    private void sendSamples(short[] subs) {
        AudioUtils.resetTime();
        setState(STATE_IDLE);
        sendThread.enqueue(subs);
    }

    /**
     * The return value is AudioUtils.prepare's code whether or not the decoder swap that follows
     * succeeds.
     */
    public int switchSampleRate(int baudRate, int samplingRate) {
        int success = 1;

        int result = AudioUtils.prepare(samplingRate);
        if (result == success) {
            if (sendThread != null) {
                sendThread.refreshTrack();
            }
            if (receiveThread != null) {
                if (receiveThread.getReader() != null) {
                    receiveThread.getReader().stop();
                }
            }
            this.rate = samplingRate;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (changeBaudrate(baudRate, samplingRate)) {
                Logger.debug(TAG, "切换采样率成功!");
                return result;
            }
        }
        Logger.debug(TAG, "切换采样率失败!");
        return result;
    }

    /**
     * Encodes a resend request for frameIndex instead of replaying the command, and restamps the
     * idle timer.
     */
    public void resendLastSamples() {
        if (encoder != null) {
            short[] samples = encoder.encodeResend(frameIndex, rate);
            AudioUtils.resetTime();
            sendThread.enqueue(samples);
        }
    }

    /**
     * Acts only when commandSamples is null but commandBytes exists, re-encoding the stored frame
     * and queuing it.
     */
    public void resendCommand() {
        if (commandSamples == null && encoder != null) {
            if (commandBytes != null) {
                short[] samples = encoder.encode(commandBytes, rate, frameIndex);
                commandSamples = samples;
                sendSamples(samples);
            }
        }
    }

    /**
     * Fires only when resendCount is exactly 3, that is on the third failed attempt, since the
     * count starts at 5 and each decrement comes after this call. It then pauses and resumes all
     * audio while holding recordLock.
     */
    private void restartAudio() {
        if(resendCount == 3){
	        synchronized (AudioUtils.recordLock) {
	        	Logger.info(TAG, "重启音频.....");
	            try {
	                AudioUtils.pause();
	                Logger.info(TAG, "卸载完毕.....");
	                Thread.sleep(10);
	                Logger.info(TAG, "准备启动.....");
	                AudioUtils.resume();
	                Logger.info(TAG, "启动完毕.....");
	                Thread.sleep(10);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
        }
    }
}
