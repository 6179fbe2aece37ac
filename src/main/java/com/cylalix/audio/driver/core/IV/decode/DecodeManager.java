/*
 * Runs one request and response over audio at a time. sendCommand frames the bytes, optionally
 * prefixes a send id, encodes them to PCM and queues them on the send thread. It then blocks in
 * readResponse, which polls status for the outcome and state for timeout and resend events.
 * receive is handed decoded packets, checks the CRC and the send id, and records its verdict in
 * state, copying accepted packets into buffer. Timeouts and rejected packets share one retry
 * counter, and audio is restarted once mid-way through the retries. state and status are plain
 * fields written and read from several threads.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflector;

import java.util.LinkedList;

/**
 * Decode Manager - handle all commands and send/receive data.
 */
public class DecodeManager {

    private static final String TAG = "DecodeManager";

    public static final int STATE_IDLE = 0;
    public static final int STATE_RECEIVED = 1;
    public static final int STATE_RESEND = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_RETRY = 4;
    public static final int STATE_TIMEOUT = -1;
    public static final int STATE_INVALID = -3;
    public int errCount = 0;
    private static final int MAX_RETRIES = 5;
    /**
     * Set to MAX_RETRIES (5) by each sendCommand and decremented by every timeout retry and every
     * rejected packet.
     */
    public int retriesLeft = 0;
    public int state = STATE_IDLE;
    public int status = STATE_IDLE;



    public int pending = STATE_IDLE;
    /**
     * Static, so it is shared by all instances. It is incremented once each time readResponse
     * returns, whatever the outcome, and is checked against responses when retries are enabled.
     */
    private static byte sendId;
    /**
     * receive copies length bytes into this buffer, so a packet longer than 2048 bytes makes the
     * copy throw.
     */
    private byte[] buffer = new byte[2048];
    /**
     * Set by receive to the packet length minus its last two bytes, then reduced by the id prefix
     * in readResponse.
     */
    private int dataLength;
    public boolean ready = true;

    public Object lock = new Object();

    public LinkedList queue = new LinkedList();

    private int rate;
    private FrameFindThread decodeThread = null;
    private SendThread txThread = new SendThread(this);
    private ReceiveThread rxThread = new ReceiveThread(this);



    private Encoder encoder = new Encoder();

    private int sendIndex = 0;
    /**
     * Last encoded command; timeout retries queue this same PCM again.
     */
    private short sendData[] = null;
    private byte sendBytes[] = null;


    public DecodeManager(int sampleRates) {
        Logger.error(TAG, "create DM!" + this);
        rate = sampleRates;
    }


    /**
     * Restarts the timeout clock and clears state before queuing, so a stale timeout state cannot
     * fire against the new transmission.
     */
    private void sendPcm(short[] shorts) {
        AudioUtils.resetTime();
        // reset state
        setState(STATE_IDLE);
        txThread.enqueue(shorts);
    }

    /**
     * reading a response data
     */
    private int readResponse(byte[] resultCommand, int flag) {
        // Only the IDLE status sleeps between checks; the loop returns only on the INVALID,
        // RECEIVED or TIMEOUT status, each time advancing sendId.
        while (true) {
            if (status == STATE_IDLE) {
                // The timeout is measured from lastResetTime, which sendCommand, sendPcm and
                // resend all reset.
                if ((SystemClock.elapsedRealtime() - AudioUtils.lastResetTime) > Config.timeout) {
                    setState(STATE_TIMEOUT);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (status == STATE_INVALID) {
                sendId++;
                return -3;
            } else if (status == STATE_RECEIVED) {
                // flag is the id prefix length, 2 with retries and 0 without. For a 12-byte packet
                // receive stores 10, and here 8 bytes are copied from buffer[2]; resultCommand
                // must hold that many.
                dataLength = dataLength - flag;
                System.arraycopy(buffer, flag, resultCommand, 0, dataLength);
                sendId++;
                return dataLength;
            } else if (status == STATE_TIMEOUT) {
                // Drops the samples still waiting for the decoder, and sends the decoder to stage
                // -1 only while the receive thread is waiting.
                decodeThread.queue.clear();
                if (isRxWaiting()) {
                    decodeThread.setStage(-1);
                    Logger.error(TAG, "Transcommand TimeOut!\r\n*************************************");
                }
                sendId++;
                return -3;
            } else if (status == STATE_FAILED) {
                // A failure becomes a timeout only after the receive thread itself reports a
                // timeout and is waiting, so the exit waits for the receiver to settle.
                if (isRxWaitingError()) {
                    setStatus(STATE_TIMEOUT);
                }
            } else if (status == STATE_RETRY) {
                // A retry returns to IDLE under the same condition, after which the timeout clock
                // is checked again.
                if (isRxWaitingError()) {
                    setStatus(STATE_IDLE);
                }
            }
            // Retry trace with 5 retries: timeouts 1 and 2 leave 4 and 3, timeout 3 restarts audio
            // (reloadAudio sees 3) and leaves 2, timeouts 4 and 5 leave 1 and 0, and timeout 6
            // fails. sendPcm clears state, so one timeout is handled once.
            if (state == STATE_TIMEOUT) {
                if (Config.retryEnabled && retriesLeft > 0) {
                    reloadAudio();
                    Logger.error(TAG, "通信超时   剩余重发次数:" + retriesLeft);
                    retriesLeft--;
                    sendPcm(sendData);
                    setStatus(STATE_RETRY);
                } else {
                    setStatus(STATE_FAILED);
                    setState(STATE_IDLE);
                    Logger.error(TAG, "通讯超时");
                }
            } else if (state == STATE_RESEND) {
                if (isRxWaitingError()) {
                    setState(STATE_IDLE);
                    resend();
                }
            }
        }
    }

    private boolean isDecodeThreadDead() {
        // A missing or finished decoder counts as dead; changeBaudrate waits for this before
        // installing a new one.
        return decodeThread == null || decodeThread.getState() == Thread.State.TERMINATED;
    }

    private boolean isRxWaiting() {
        return rxThread.getState() == Thread.State.WAITING;
    }

    private boolean isRxWaitingError() {
        // True only when the receive thread reports a timeout and is parked in an untimed wait.
        return rxThread.getStatus() == STATE_TIMEOUT && rxThread.getState() == Thread.State.WAITING;
    }

    /**
     * Called from receive on a CRC or send-id mismatch; it uses the same counter as the timeout
     * path, so both kinds of failure together get at most 5 retries.
     */
    private void retryOrFail () {
        reloadAudio();
        if (retriesLeft > 0) {
            Logger.error(TAG, " 剩余重发次数:" + retriesLeft);
            retriesLeft--;
            setState(STATE_RESEND);
        } else {
            setStatus(STATE_FAILED);
            setState(STATE_IDLE);
            Logger.error(TAG, "通讯失败");
        }
    }

    /**
     * Restarts audio when three retries are left.
     */
    private void reloadAudio() {
        // The audio restart happens only on the retry that finds exactly 3 retries left.
        if (retriesLeft == 3) {
            // Holding recordLock keeps other code that synchronizes on it out while the recorder
            // is stopped and restarted.
            synchronized (AudioUtils.recordLock) {
                Logger.error(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAll();
                    Logger.error(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.error(TAG, "准备启动.....");
                    AudioUtils.startAll();
                    Logger.error(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * returns state of the current transmission.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the prepare code (1, -5 or -6), or -4 if interrupted. The threads are started even
     * when prepare failed, and decodeThread stays null for a combination DecodeFactory does not
     * support.
     */
    public int start(int baudrates, int samplerates) {
        int result = AudioUtils.prepare(samplerates);
        txThread.start();
        txThread.refreshTrack();
        rxThread.start();
        decodeThread = DecodeFactory.create(samplerates, baudrates, queue, this);
        if (decodeThread != null) {
            decodeThread.start();
        }
        // Up to three 10 ms waits, each skipped once the thread already shows the state checked,
        // give the send and receive threads time to reach their idle points.
        synchronized (this) {
            try {
                if (txThread.getState() != Thread.State.TIMED_WAITING) {
                    wait(10);
                }
                if (rxThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
                if (rxThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                result = -4;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * set response packet into buffer
     */
    public synchronized int receive(byte[] outbuf, int length) {
        // A null or empty packet sets state to INVALID instead of touching buffer.
        if (outbuf != null && length > 0) {
            StringBuffer sbf = new StringBuffer();
            sbf.append(outbuf);
            Logger.info(TAG, "接收到数据: length = " + length + ",data = " + ByteUtils.toHex(outbuf, length));
            if (ByteUtils.checkCrc(outbuf, length)) {
                // The send id is checked only when retries are enabled, matching the prefix
                // sendCommand adds only in that case.
                if (Config.retryEnabled && !ByteUtils.checkSendId(sendId, outbuf)) {
                    Logger.info(TAG, "sendId check false");
                    retryOrFail();
                } else {
                    setState(STATE_RECEIVED);
                    System.arraycopy(outbuf, 0, buffer, 0, length);
                    // The last two bytes of the packet are left out of dataLength.
                    dataLength = length - 2;
                }
            } else {
                Logger.info(TAG, "crc check false");
                retryOrFail();
            }
        } else {
            Logger.info(TAG, "outBuf is null");
            setState(STATE_INVALID);
        }
        return 0;
    }

    public int sendCommand(byte[] bytes, int length, byte[] outBuf, int baudrate, int buftSize) {
        int sendIdLength = 0;
        errCount = 0;
        setStatus(STATE_IDLE);
        setState(STATE_IDLE);
        // Each command starts with a full retry budget and cleared state and status.
        retriesLeft = MAX_RETRIES;
        byte[] tmpBuf;
        if (Config.retryEnabled) {
            // The 2 recorded here is the prefix length that readResponse later strips from the
            // response.
            tmpBuf = ByteUtils.encodeWithId(bytes, length, sendId);
            sendIdLength = 2;
        } else {
            tmpBuf = new byte[length];
            // Requires bytes to hold at least length bytes.
            System.arraycopy(bytes, 0, tmpBuf, 0, length);
        }

        // build command
        byte[] commandBytes = ByteUtils.buildCommand(tmpBuf, tmpBuf.length);
        Logger.info(TAG, "sendCommand:" + ByteUtils.toHex(commandBytes, commandBytes.length));
        sendBytes = commandBytes;
        sendData = encoder.encode(commandBytes, rate, baudrate);
        Logger.info(TAG, " transcommand : resetTime");
        AudioUtils.resetTime();
        FileUtilsReflector.createFileUtils(length, baudrate);
        // write bytes to device.
        txThread.enqueue(sendData);
        // The caller is blocked until readResponse sees a final status.
        return readResponse(outBuf, sendIdLength);
    }

    public void setState(int s) {
        state = s;
    }

    public synchronized int getStatus() {
        return status;
    }

    public void setStatus(int st) {
        status = st;
    }

    public boolean changeBaudrate(int baudrates, int samplerates) {
        ready = false;
        // 300 zero samples are pushed on each pass and the queue is notified, so a decoder blocked
        // on the queue wakes up.
        short shorts[] = new short[300];
        boolean result = true;
        String err = "";
        long startWaitingTime = SystemClock.elapsedRealtime();

        // Polls every 100 ms. As soon as the decoder is dead, a new one is built for the new
        // combination; after 3000 ms false is returned with ready still false.
        for (; ; ) {
            synchronized (queue) {
                queue.add(shorts);
                queue.notify();
            }

            if (isDecodeThreadDead()) {
                ready = true;
                FrameFindThread newThread = DecodeFactory.create(samplerates, baudrates, queue, this);
                if (newThread != null) {
                    decodeThread = newThread;
                    decodeThread.start();
                    return result;
                } else {
                    err = "不支持当前波特率和采样率组合!";
                    result = false;
                    break;
                }
            } else {
                if ((SystemClock.elapsedRealtime() - startWaitingTime) > 3000) {
                    err = "waiting to long to changeBaudrate!";
                    result = false;
                    break;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        Logger.info(TAG, err);
        return result;
    }


    /**
     * <p> Change Audio SampleRates to param smpRates
     * note: please update the baudrates at the same time.
     *
     * @param baudrates 波特率
     * @param smpRates  采样率
     * @return int 重建Audio返回状态
     */
    public int changeSampleRate(int baudrates, int smpRates) {
        int reloadCode = AudioUtils.prepare(smpRates);
        // update tx thread
        if (reloadCode == 1) {
            if (txThread != null) {
                txThread.refreshTrack();
            }
            if (rxThread != null && rxThread.getReader() != null) {
                // The receive thread's reader is stopped so it is not left on the recorder that
                // prepare replaced.
                rxThread.getReader().stop();
            }
            rate = smpRates;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (changeBaudrate(baudrates, smpRates)) {
                Logger.info(TAG, "切换采样率成功!");
                return reloadCode;
            }
        }
        Logger.info(TAG, "切换采样率失败!");
        return reloadCode;
    }

    /**
     * Re-encodes from sendIndex at the current rate and restarts the timeout clock before queuing.
     */
    public void resend() {
        if (encoder != null) {
            short[] data = encoder.encodeFrom(sendIndex, rate);
            AudioUtils.resetTime();
            txThread.enqueue(data);
        }
    }


    public void prepareSendData() {
        // Encodes only when no PCM is held yet and command bytes exist, then sends it through
        // sendPcm.
        if (null == sendData && encoder != null && sendBytes != null) {
            sendData = encoder.encode(sendBytes, rate, sendIndex);
            sendPcm(sendData);
        }
    }


}
