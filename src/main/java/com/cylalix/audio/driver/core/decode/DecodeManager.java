/*
 * Runs one command-and-reply exchange over the audio link. sendCommand adds an optional send id
 * and a CRC, turns the bytes into samples through CommandBuilder, queues them on the send thread
 * and blocks in waitForResult. The decode thread from DecodeFactory hands frames to
 * onDataReceived, which checks CRC and send id and keeps the frame in receiveBuffer. The public
 * fields state and commStatus carry progress between these threads, and waitForResult polls both
 * to return, resend or retry. start must run first; changeBaudrate and changeSampleRate replace
 * the decode thread that reads pcmQueue.
 */
package com.cylalix.audio.driver.core.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.engine.util.AudioLogger;
import com.cylalix.audio.driver.core.engine.util.ByteUtils;
import com.cylalix.audio.driver.core.engine.util.Config;

import java.util.LinkedList;

public class DecodeManager {

    private static final String TAG = "DecodeManager";

    public int sendCount = 0;
    /**
     * Retries left for the current command. sendCommand resets it to MAX_RETRIES and each timeout
     * or failed check uses one, so at most five resends follow the first send.
     */
    public int resendLeft = 0;

    private static final int MAX_RETRIES = 5;

    /**
     * Step flag. STATE_TIMEOUT and STATE_SENDING make waitForResult resend, and onDataReceived
     * sets STATE_RECEIVED or STATE_ERROR.
     */
    public int state = STATE_IDLE;

    /**
     * Outcome flag read at the top of each waitForResult pass; STATE_IDLE keeps the loop polling
     * the timeout clock.
     */
    public int commStatus = STATE_IDLE;

    /**
     * Static, so every instance shares one counter. It rises once per finished exchange and, being
     * a byte, wraps from 127 to -128.
     */
    private static byte sendId = 0;

    public int errorCount = 0;

    /**
     * Holds the last frame that passed the checks; a frame longer than 2048 bytes makes the copy
     * in onDataReceived throw.
     */
    private byte[] receiveBuffer = new byte[2048];

    /**
     * Frame length without its two trailing CRC bytes. onDataReceived sets it and waitForResult
     * shortens it again by checkLen.
     */
    private int dataLength;

    public static final int STATE_IDLE = 0x0;

    public static final int STATE_RECEIVED = 0x1;

    public static final int STATE_SENDING = 0x2;

    public static final int STATE_ERROR = -0x3;

    public static final int STATE_FAILED = 0x3;

    public static final int STATE_TIMEOUT = -0x1;

    public static final int STATE_RETRY = 0x4;

    /**
     * Cleared while changeBaudrate retires the decode thread, and set again only when that
     * succeeds.
     */
    public boolean ready = true;

    public Object lock = new Object();

    /**
     * PCM buffers for the decode thread; writers lock the list and notify it.
     */
    public LinkedList pcmQueue = new LinkedList();

    // 解码线程
    private FrameFindThread decodeThread = null;

    // 发送线程
    private SendThread sendThread = new SendThread(this);

    // 接收线程
    private ReceiveThread recvThread = new ReceiveThread(this);

    // 指令包创建辅助类
    private CommandBuilder commandBuilder = new CommandBuilder();

    /**
     * Never assigned in this class, so resendCommand and buildCommandSamples always pass 0.
     * sendCommand's argument of the same name is used only for that call.
     */
    private int frameIndex = 0;

    /**
     * Samples of the last full command, resent as they are when a timeout still has retries.
     */
    private short[] commandSamples = null;

    private byte[] commandBytes = null; //命令和CRC字节

    /**
     * Rate given to CommandBuilder; set by the constructor and by changeSampleRate.
     */
    private int sampleRate = 0;


    public DecodeManager(int sampleRate) {
        AudioLogger.info(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;

    }


    /**
     * 发送音频数据
     *
     * @param smbufs  音频数据
     */
    private void sendSamples(short[] smbufs) {

        // 重置发送时间，控制超时
        AudioUtils.resetTime();

        // 设置状态为空闲
        setState(STATE_IDLE);

        // 调用发送线程的入队方法，发送数据
        sendThread.enqueue(smbufs);

    }

    /**
     * 发送stm指令后处理stm返回结果
     *
     * @param out      返回的数据缓冲区
     * @param checkLen 需要截断的长度
     * @return 真正接收到的数据长度，出错时为负值
     */
    private int waitForResult(byte[] out, int checkLen) {

        int result = 0;
        // The loop ends only through the ERROR, RECEIVED and TIMEOUT branches, and each of these
        // bumps sendId. FAILED and RETRY are rewritten to TIMEOUT and IDLE once the receive thread
        // is waiting with result code -1. While IDLE, the loop sleeps 10 ms between clock checks.
        do {

            if (commStatus != DecodeManager.STATE_IDLE) {
                if (commStatus == DecodeManager.STATE_ERROR) {
                    result = -3; //数据格式错误

                    sendId++;
                    break;
                }

                if (commStatus == DecodeManager.STATE_RECEIVED) {

                    // Drops the checkLen leading bytes. Example: a 10-byte frame gives dataLength
                    // 8 after the CRC is removed, and with send ids (checkLen 2) six bytes from
                    // offset 2 are copied to out.
                    dataLength = dataLength - checkLen;
                    System.arraycopy(receiveBuffer, checkLen, out, 0, dataLength);
                    result = dataLength;
                    sendId++;
                    break;
                }

                // A timeout ends with -3; the queued decoder data is cleared first so noise does
                // not join the next reply.
                if (commStatus == DecodeManager.STATE_TIMEOUT) {
                    result = -3;

                    //超时后把接收到的噪声数据清除
                    decodeThread.dataQueue.clear();

                    // 接收线程处于等待状态时，通知解码线程超时
                    if (isRecvWaiting()) {
                        decodeThread.setState(DecodeManager.STATE_TIMEOUT);
                        AudioLogger.info("DecodeManager", "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    break;
                }
                if (commStatus == DecodeManager.STATE_FAILED) {
                    // 重发次数用尽或通讯失败，转为超时处理
                    if (isWaitingForAck()) {
                        // Turning FAILED into TIMEOUT lets the next pass leave through the timeout
                        // branch with -3.
                        setCommStatus(STATE_TIMEOUT);
                    }
                } else if (commStatus == DecodeManager.STATE_RETRY) {
                    if (isWaitingForAck()) {
                        setCommStatus(STATE_IDLE);
                    }
                }
            } else {

                // The window starts at AudioUtils.lastResetTime, which every send resets, so each
                // resend gets a full Config.responseTimeout.
                if (SystemClock.elapsedRealtime() - AudioUtils.lastResetTime > Config.responseTimeout) {
                    setState(DecodeManager.STATE_TIMEOUT);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            if (state == DecodeManager.STATE_TIMEOUT) {
                // Resending on timeout needs send ids enabled. Otherwise, or when no retries are
                // left, the exchange is marked failed.
                if (Config.sendIdEnabled && resendLeft > 0) {
                    reinitAudio();
                    AudioLogger.info(TAG, "通信超时   剩余重发次数:" + resendLeft);
                    resendLeft--;

                    // sendSamples also puts state back to IDLE, so this branch does not fire again
                    // on the next pass.
                    sendSamples(commandSamples);

                    //如果这里没有状态设定  会一直循环
                    setCommStatus(DecodeManager.STATE_RETRY);
                } else {
                    setCommStatus(DecodeManager.STATE_FAILED);
                    setState(DecodeManager.STATE_IDLE);
                    AudioLogger.info(TAG, "通讯超时");
                }
            } else if (state == DecodeManager.STATE_SENDING) {
                // STATE_SENDING comes from retryOrFail after a bad CRC or send id. The resend
                // waits until the receive thread is parked with result -1.
                if (isWaitingForAck()) {
                    setState(DecodeManager.STATE_IDLE);
                    resendCommand();
                }
            }
        } while (true);
        return result;
    }

    private boolean isThreadStopped() {
        // A null thread counts as stopped, so changeBaudrate can finish when no decoder was ever
        // made.
        return decodeThread == null || decodeThread.getState() == Thread.State.TERMINATED;
    }

    private boolean isRecvWaiting() {
        return recvThread.getState() == Thread.State.WAITING;
    }

    private boolean isWaitingForAck() {
        // True only when the receive thread has no result yet (-1) and is parked in WAITING.
        return recvThread.getResultCode() == -1 && recvThread.getState() == Thread.State.WAITING;
    }

    /**
     * 校验失败时按剩余次数重发，次数用尽则标记通讯失败
     */
    private void retryOrFail() {
        reinitAudio();
        // With retries left, STATE_SENDING asks waitForResult to resend the frame. Otherwise
        // FAILED is set, which waitForResult later turns into a timeout.
        if (resendLeft > 0) {
            AudioLogger.info(TAG, " 剩余重发次数:" + resendLeft);
            resendLeft--;
            setState(DecodeManager.STATE_SENDING);
        } else {
            setCommStatus(DecodeManager.STATE_FAILED);
            setState(DecodeManager.STATE_IDLE);
            AudioLogger.info(TAG, "通讯失败");
        }
    }

    private void reinitAudio() {
        // Restarts both audio devices only when exactly three retries remain, which is the third
        // retry after a fresh MAX_RETRIES of 5.
        if (resendLeft == 3) {
            synchronized (AudioUtils.recordLock) {
                AudioLogger.info(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAll();
                    AudioLogger.info(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    AudioLogger.info(TAG, "准备启动.....");
                    AudioUtils.startAll();
                    AudioLogger.info(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * 准备Audio实例 启动发送 接收 解码线程
     *
     * @param decodeBaudrate 解码波特率
     * @param recordingRate  采样率
     * @return 准备音频的结果，等待被中断时为-4
     */
    public int start(int decodeBaudrate, int recordingRate) {

        // Returned to the caller: 1 on success, or -5 or -6 from AudioUtils.prepare, unless a wait
        // below is interrupted.
        int result = AudioUtils.prepare(recordingRate);

        sendThread.start();
        sendThread.refreshTrack();

        recvThread.start();

        // Null for an unsupported rate and mode pair; the method then goes on with no decode
        // thread.
        decodeThread = DecodeFactory.create(recordingRate,
                decodeBaudrate, pcmQueue, this);
        if (decodeThread != null) {
            decodeThread.start();
        }

        // Each wait lasts at most 10 ms, giving the send thread time to reach TIMED_WAITING and
        // the receive thread BLOCKED.
        synchronized (this) {
            try {

                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    wait(10);
                }

                if (recvThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }

                if (recvThread.getState() != Thread.State.BLOCKED) {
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
     * 当解码线程解码完毕后调用此方法
     * 对数据进行校验
     */
    public synchronized int onDataReceived(byte[] outBuf, int nBuf) {
        // Always returns 0; callers learn the outcome through state and the retry path.
        int returnCode = 0;
        // A null or empty frame sets STATE_ERROR without using a retry.
        if (outBuf == null || nBuf <= 0) {
            AudioLogger.debug(TAG, "outBuf is null");
            setState(DecodeManager.STATE_ERROR);//设置为错误;
            return returnCode;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(outBuf);
        AudioLogger.debug(TAG, "接收到数据: length = " + nBuf + ",data = " + ByteUtils.toHexString(outBuf, nBuf));

        // CRC and send id failures both go to retryOrFail, so a bad frame costs one retry.
        if (!ByteUtils.checkCrc(outBuf, nBuf)) {
            AudioLogger.debug(TAG, "crc check false");
            retryOrFail();
            return returnCode;  //接受校验错误
        }

        if (Config.sendIdEnabled) {
            if (!ByteUtils.checkSendId(sendId, outBuf)) {
                AudioLogger.debug(TAG, "sendId check false");
                retryOrFail();
                return returnCode;  //接受ID校验错误
            }
        }

        setState(DecodeManager.STATE_RECEIVED); // 设置已接收

        System.arraycopy(outBuf, 0, receiveBuffer, 0, nBuf);
        // The two CRC bytes are not counted.
        dataLength = nBuf - 2;


        return returnCode;

    }


    /**
     * Blocks until waitForResult finishes, then returns the payload length or -3. The checkLen
     * argument is replaced by 2 when send ids are on and by 0 otherwise.
     */
    public int sendCommand(byte[] command, int iLen, byte[] outBuffer, int frameIndex, int checkLen) {
        sendCount = 0;
        int result = 0;
        setCommStatus(DecodeManager.STATE_IDLE);
        setState(DecodeManager.STATE_IDLE);//设置状态为空闲
        // Each new command starts with the full MAX_RETRIES of 5.
        resendLeft = MAX_RETRIES;
        byte[] tmpCommand;
        if (Config.sendIdEnabled) {
            tmpCommand = ByteUtils.addSendId(command, iLen, sendId);
            checkLen = 2;
        } else {
            tmpCommand = new byte[iLen];
            System.arraycopy(command, 0, tmpCommand, 0, iLen);
            checkLen = 0;
        }
        // The CRC is appended after addSendId, so it also covers the send id.
        tmpCommand = ByteUtils.appendCrc(tmpCommand, tmpCommand.length);
        AudioLogger.debug(TAG, "sendCommand:" + ByteUtils.toHexString(tmpCommand, tmpCommand.length));
        commandBytes = tmpCommand;

        this.commandSamples = commandBuilder.build(tmpCommand, this.sampleRate, frameIndex);
        AudioLogger.debug(TAG, " transcommand : resetTime");
        // Starts the response window before the samples are queued.
        AudioUtils.resetTime();

        FileUtilsBridge.createFileUtilsInstance(iLen, frameIndex);

        sendThread.enqueue(commandSamples);

        result = waitForResult(outBuffer, checkLen);
        return result;
    }


    public void setState(int state) {
        this.state = state;
    }


    public synchronized int getCommStatus() {
        return commStatus;
    }

    public void setCommStatus(int status) {
        this.commStatus = status;
    }

    /**
     * 改变波特率 重新创建解码线程
     * @param baudrate		波特率
     * @param samplerate	采样率
     * @return 是否成功创建新的解码线程
     */
    public boolean changeBaudrate(int baudrate, int samplerate) {
        String reason = "";
        boolean result = true;
        ready = false;
        long beginTime = SystemClock.elapsedRealtime();
        short[] endBuffer = new short[300];
        // Each pass adds a 300-sample silent buffer and notifies, keeping the old decode thread
        // fed until it terminates. It polls every 100 ms for up to 3000 ms.
        do {
            synchronized (pcmQueue) {
                pcmQueue.add(endBuffer);
                pcmQueue.notify();
            }

            if (isThreadStopped()) {
                break;
            }

            // On timeout, ready stays false and no new thread is made.
            if (SystemClock.elapsedRealtime() - beginTime > 3000) {
                reason = "waiting to long to changeBaudrate!";
                result = false;
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (true);

        if (result) {
            ready = true;
            // Reached only after the old thread stopped, so a single decoder reads pcmQueue.
            FrameFindThread t = DecodeFactory.create(samplerate, baudrate, pcmQueue, this);
            if (t != null) {
                decodeThread = t;
                decodeThread.start();
            } else {
                result = false;
                reason = "不支持当前波特率和采样率组合!";
            }
        }

        if (!result) {
            AudioLogger.debug(TAG, reason);
        }
        return result;
    }


    //更新采样率并重新创建解码线程
    public int changeSampleRate(int baudrate, int samplerate) {
        // The prepare code is returned (1 means success), not whether the decode thread was
        // replaced. That replacement happens only after prepare returns 1.
        int ret = AudioUtils.prepare(samplerate);
        boolean result = false;
        if (ret == 1) {

            if (sendThread != null) {
                sendThread.refreshTrack();
            }

            // Stops the receive thread's old reader before the decoder is rebuilt for the new
            // rate.
            if (recvThread != null && recvThread.getReader() != null) {
                recvThread.getReader().stop();
            }

            this.sampleRate = samplerate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = changeBaudrate(baudrate, samplerate);
            if (result) {
                AudioLogger.debug(TAG, "切换采样率成功!");
            }
        }

        if (!result) {
            AudioLogger.debug(TAG, "切换采样率失败!");
        }

        return ret;
    }

    //不需要更改波特率 快速重发指令帧
    public void resendCommand() {
        if (commandBuilder != null) {
            // Builds a frame from frameIndex and sampleRate alone instead of re-encoding
            // commandBytes, and restarts the timeout clock before queueing it.
            short[] fastSamples = commandBuilder.buildFrame(frameIndex, sampleRate);
            AudioUtils.resetTime();
            sendThread.enqueue(fastSamples);

        }
    }

    public void buildCommandSamples() {
        // Rebuilds only when no samples are cached and a command has been sent before; the rebuilt
        // samples are queued at once.
        if (commandSamples == null) {
            if (commandBuilder != null && commandBytes != null) {
                commandSamples = commandBuilder.build(commandBytes, sampleRate, frameIndex);
                sendSamples(commandSamples);
            }
        }
    }
}
