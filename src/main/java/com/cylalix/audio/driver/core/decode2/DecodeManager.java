/*
 * Runs command exchanges over the audio link. sendCommand can add the send id, then packs the
 * command, encodes it into PCM samples and hands them to the send thread. It then polls in
 * waitForResponse until result turns to received, error or timeout. Two shared ints steer the
 * exchange: state is set by onReceive, by the retry paths and by the timeout check, while result
 * decides when the polling loop ends. CRC and send-id failures are retried up to five times, and
 * so are timeouts when send-id checking is on; audio restarts on the third retry. start must run
 * before commands, and changeBaudrate and switchSampleRate later replace the decode thread.
 */
package com.cylalix.audio.driver.core.decode2;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.impl.audio.AudioUtils;
import com.cylalix.audio.driver.core.impl.util.DriverConfig;
import com.cylalix.audio.driver.core.impl.util.ByteUtil;
import com.cylalix.audio.driver.core.impl.util.Log2;
import com.cylalix.audio.driver.core.reflect2.FileUtilsReflector;

import java.util.LinkedList;

/**
 * 数据交互的管理类
 */
public class DecodeManager {

    private static final String TAG = "DecodeManager";

    /**
     * Decode success
     */
    public final static int STATE_RECEIVED = 1;

    /**
     * response timeout
     */
    public final static int STATE_TIMEOUT = -1;

    /**
     * matched command has been sent
     */
    public final static int STATE_SEND_RETRY = 2;

    /**
     * has been reseted
     */
    public final static int STATE_RETRY_RESET = 3;
    public final static int STATE_IDLE = 0;
    public final static int STATE_ERROR = -3;
    public final static int STATE_RESET = 4;

    /**
     * Retry budget for each sendCommand; retryCount is reset to this value at the start of every
     * call.
     */
    private static final int DEFAULT_RETRY = 5;
    public int counter = 0;
    public int retryCount = 0;/* 失败重发次数 */
    /**
     * 当前状态
     */
    public int state = STATE_IDLE;

    /**
     * 当前状态的结果
     */
    public int result = 0;

    public int errorCount = 0;

    /**
     * 接受buffer
     */
    private byte[] buffer = new byte[2048];

    /**
     * Set by onReceive to the received length minus two; waitForResponse then subtracts the
     * send-id offset before copying.
     */
    private int length;

    /**
     * Cleared while changeBaudrate swaps decode threads, and set again once the old thread has
     * terminated.
     */
    public boolean ready = true;
    public Object lock = new Object();
    /**
     * Sample queue handed to the decode thread by DecodeFactory; changeBaudrate also pushes into
     * it under the queue's own monitor.
     */
    public LinkedList queue = new LinkedList();//数据管道
    private FindThread decodeThread = null;//解码的线程
    private SendThread sendThread = new SendThread(this);//发送的线程
    private ReceiveThread receiveThread = new ReceiveThread(this);//接受的线程
    /**
     * Static, so one id sequence is shared by all instances; it advances after each finished
     * exchange and wraps from 127 to -128 as a byte.
     */
    private static byte sendId = 0x00;
    private CommandGenerator generator = new CommandGenerator();
    private int sampleRate;
    private int frameSize = 0;
    /**
     * The last encoded PCM and packed command from sendCommand, kept so timeouts can replay the
     * same sound and fillSendBuffer can re-encode it.
     */
    private short[] samples = null;
    private byte[] commandBytes = null;

    /**
     * 构造方法
     *
     * @param sampleRate
     */
    public DecodeManager(int sampleRate) {
        Log2.info(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * send pcm digital data
     *
     * @param samples
     */
    private void sendPcm(short[] samples) {
        // Restarting the activity clock before queuing gives the replayed sound a full response
        // timeout. Resetting state to idle stops the timeout branch of waitForResponse from firing
        // again at once.
        AudioUtils.resetTime();
        setState(STATE_IDLE);
        sendThread.enqueue(samples);
    }

    /**
     * 等待响应
     *
     * @param inBuf
     * @return
     */
    private int waitForResponse(byte[] inBuf, int offset) {
        // Holds the return value: the payload length on success, otherwise -3, which is
        // STATE_ERROR cast to byte.
        int result = -1;
        while (true) {
            /* 如果当前解码线程未结束 */
            if (this.result == 0) {
                // Still waiting: once more than DriverConfig.responseTimeout has passed since the
                // last resetTime, state becomes TIMEOUT and the retry branch below handles it. The
                // 10 ms sleep keeps the poll from spinning.
                if (SystemClock.elapsedRealtime()
                        - AudioUtils.lastActivityTime > DriverConfig.responseTimeout) {
                    setState(STATE_TIMEOUT);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (this.result == ((byte) STATE_ERROR)) {//如果接收过程出错
                // Each finished exchange, failed or not, advances sendId, so the next command
                // carries a new id.
                ++sendId;
                result = ((byte) STATE_ERROR);
                break;
            } else if (this.result == STATE_RECEIVED) {//如果接收完毕成功
                // Example: with send-id checking on, a 10-byte frame gives length 8 in onReceive,
                // and here 6 bytes are copied starting at buffer index 2. inBuf must hold at least
                // that many bytes.
                length -= offset;
                System.arraycopy(buffer, offset, inBuf, 0, length);
                result = length;
                ++sendId;
                break;
            } else if (this.result == STATE_TIMEOUT) {//如果接收包超时
                // On timeout, the decode thread's pending buffers are discarded. The decode thread
                // is told of the timeout only when the receive thread is waiting, and the call
                // returns -3.
                decodeThread.pendingBuffers.clear();
                if (isReceiveWaiting()) {
                    decodeThread.setState(STATE_TIMEOUT);
                    Log2.info("DecodeManager", "Transcommand TimeOut!\r\n*************************************");
                }
                ++sendId;
                result = (byte) STATE_ERROR;
                break;
            } else if (this.result == STATE_RETRY_RESET) {
                // RETRY_RESET and RESET are holding states that wait for the receive thread to be
                // ready. RETRY_RESET then becomes TIMEOUT, which ends the loop with -3; RESET
                // becomes IDLE, which resumes waiting for the replayed command.
                if (isReceiveReady()) {
                    setResult(STATE_TIMEOUT);
                }
            } else if (this.result == STATE_RESET) {
                if (isReceiveReady()) {
                    setResult(STATE_IDLE);
                }
            }

            // A timeout is retried only when send-id checking is on. Each retry decrements
            // retryCount, replays the stored samples and parks result in RESET. With a budget of
            // 5, the sixth timeout gives up through RETRY_RESET.
            if (getState() == STATE_TIMEOUT) {
                if (DriverConfig.sendIdCheck && retryCount > 0) {
                    restartAudio();
                    Log2.info(TAG, "通信超时" + "   剩余重发次数:" + retryCount);
                    retryCount--;
                    sendPcm(samples);
                    setResult(STATE_RESET);
                } else {
                    setResult(STATE_RETRY_RESET);
                    setState(STATE_IDLE);
                    Log2.info(TAG, "通讯超时");
                }
            } else if (getState() == STATE_SEND_RETRY) {
                // A CRC or send-id failure from retryOrFail is resent only after the receive
                // thread reports ready.
                if (isReceiveReady()) {
                    setState(STATE_IDLE);
                    resendPending();
                }
            }
        }

        return result;
    }

    /**
     * A null decode thread counts as terminated, so changeBaudrate can create one when none
     * exists.
     */
    private boolean isThreadTerminated() {
        if (decodeThread == null) {
            return true;
        } else {
            if (decodeThread.getState() == Thread.State.TERMINATED) {
                return true;
            }
        }

        return false;
    }

    private boolean isReceiveWaiting() {
        if (receiveThread.getState() == Thread.State.WAITING) {
            return true;
        }

        return false;
    }

    /**
     * Ready means the receive thread is in WAITING and reports wait state -1; isReceiveWaiting
     * tests only the WAITING part.
     */
    private boolean isReceiveReady() {
        if (receiveThread.getWaitState() == -1
                && receiveThread.getState() == Thread.State.WAITING) {
            return true;
        }

        return false;
    }

    /**
     * Called from onReceive on a CRC or send-id mismatch. With retries left it sets SEND_RETRY, so
     * waitForResponse sends a resend signal. Otherwise it sets RETRY_RESET, which waitForResponse
     * turns into a -3 return once the receive thread is ready.
     */
    private void retryOrFail() {
        restartAudio();
        if (retryCount > 0) {
            Log2.info(TAG, " 剩余重发次数:" + retryCount);
            retryCount--;
            setState(STATE_SEND_RETRY);
        } else {
            setResult(STATE_RETRY_RESET);
            setState(STATE_IDLE);

            Log2.info(TAG, "通讯失败");
        }
    }

    private void restartAudio() {
        // Acts only when retryCount is exactly 3, which is the third retry of a command (5, 4,
        // then 3). The stop and start run under AudioUtils.trackLock, with a 10 ms pause after
        // each.
        if (retryCount == 3) {
            synchronized (AudioUtils.trackLock) {
                Log2.info(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAudio();
                    Log2.info(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Log2.info(TAG, "准备启动.....");
                    AudioUtils.startAudio();
                    Log2.info(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * 初始化 录音和播放类 interface start decoder thread
     */
    public int start(int type, int samplingRate) {
        // ret is the code from AudioUtils.prepare, 1 on success; the threads are started whatever
        // it returns.
        int ret = AudioUtils.prepare(samplingRate);
        //start track and record sound
        sendThread.start();
        sendThread.refreshTrack();

        receiveThread.start();
        // An unsupported rate and type combination leaves decodeThread null, so no decoder runs;
        // isThreadTerminated treats this as terminated.
        decodeThread = DecodeFactory.create(samplingRate, type, queue, this);
        if (decodeThread != null) {
            decodeThread.start();
        }

        synchronized (this) {
            try {
                // Settling pauses: up to three 10 ms waits on this object, each skipped if the
                // send thread is already in TIMED_WAITING or the receive thread is already
                // BLOCKED. An interrupt makes the return value -4.
                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                ret = -4;
            }
        }

        return ret;
    }

    /**
     * decode thread call this function when decode correctly
     *
     * @param outBuf      output buffer
     * @param outBufLenth length of output buffer
     * @return
     */
    public synchronized int onReceive(byte[] outBuf, int outBufLenth) {
        // Always returns 0; the outcome travels through state, buffer and length. Success needs a
        // valid CRC and, when send-id checking is on, a matching id. The response must fit the
        // 2048-byte buffer.
        if (outBuf == null || outBufLenth <= 0) {
            Log2.debug(TAG, "outBuf is null");
            setState(STATE_ERROR);

        } else {
            StringBuffer log = new StringBuffer();
            log.append(outBuf);
            Log2.debug(TAG, "接收到数据: length = " + outBufLenth + ",data = " + ByteUtil.toHexString(outBuf, outBufLenth));
            /* crc检验 */
            if (ByteUtil.checkCrc(outBuf, outBufLenth)) {
                /* id 校验 */
                if (!DriverConfig.sendIdCheck || ByteUtil.checkSendId(sendId, outBuf)) {
                    setState(STATE_RECEIVED);
                    System.arraycopy(outBuf, 0, buffer, 0, outBufLenth);
                    // The last two received bytes are left out of length.
                    length = outBufLenth - 2;
                } else {
                    Log2.debug(TAG, "sendId check false");
                    retryOrFail();
                }
            } else {
                Log2.debug(TAG, "crc check false");

                retryOrFail();
            }
        }

        return 0;
    }

    /**
     * 写数据，并从获取返回结果
     * @param srcData 要下行发送的数据
     * @param srcDataLenth 要下行发送的数据长度
     * @param reciveBuf 上行接收到的响应数据
     * @param reciveBufLenth 上行接收到的响应数据长度
     * @param timeoutSeconds 等待时间,在目前的代码中没有被用到
     * @return 以 大于0 为成功, 其他失败
     */
    public int sendCommand(byte[] srcData, int srcDataLenth, byte[] reciveBuf,
                           int reciveBufLenth, int timeoutSeconds) {
        // Resets the per-call bookkeeping: state and result go to idle, and the budget goes back
        // to five retries.
        this.counter = 0;
        setResult(STATE_IDLE);
        setState(STATE_IDLE);
        retryCount = DEFAULT_RETRY;

        byte[] tmpData;
        int offset = 0;

        /* id 检验 */
        if (DriverConfig.sendIdCheck) {
            // With send-id checking on, the id is added to the payload, and an offset of 2 tells
            // waitForResponse how many leading response bytes to skip.
            tmpData = ByteUtil.addSendId(srcData, srcDataLenth, sendId);
            offset = 2;
        } else {
            tmpData = new byte[srcDataLenth];
            System.arraycopy(srcData, 0, tmpData, 0, srcDataLenth);
        }

        byte[] sendData = ByteUtil.packCommand(tmpData, tmpData.length);

        /* 记录日志，返回数据 */
        Log2.debug(TAG, "sendCommand:" + ByteUtil.toHexString(sendData, sendData.length));
        commandBytes = sendData;

        samples = generator.encode(sendData, sampleRate, reciveBufLenth);
        Log2.debug(TAG, " transcommand : resetTime");
        // The response timeout counts from this stamp, taken just before the sound is queued.
        AudioUtils.resetTime();
        FileUtilsReflector.createInstance(srcDataLenth, reciveBufLenth);
        sendThread.enqueue(samples);

        // Blocks the caller until the exchange ends, then returns the payload length or -3.
        return waitForResponse(reciveBuf, offset);
    }


    /**
     * 设置当前状态
     *
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * 当前状态的结果
     */
    public synchronized int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * 切换波特率
     *
     * @param type
     * @param samplingRate
     * @return
     */
    public boolean changeBaudrate(int type, int samplingRate) {
        String error = null;
        // ready stays false during the swap. Every 100 ms a 300-sample silent buffer is queued and
        // the queue is notified, which wakes a thread waiting on it. This repeats until the old
        // decode thread terminates or 3 seconds pass.
        ready = false;
        long t = SystemClock.elapsedRealtime();
        short[] sound = new short[300];

        while (true) {
            synchronized (queue) {
                queue.add(sound);
                queue.notify();
            }

            if (isThreadTerminated()) {
                // ready is restored as soon as the old thread has ended, before the new rate and
                // type are checked. A null factory result returns false and starts no decoder.
                ready = true;
                FindThread ft = DecodeFactory.create(samplingRate, type, queue, this);
                if (ft == null) {
                    error = "不支持当前波特率和采样率组合!";
                    break;
                } else {
                    decodeThread = ft;
                    decodeThread.start();
                    return true;
                }
            } else if (SystemClock.elapsedRealtime() - t > 3000) {
                error = "waiting to long to changeBaudrate!";
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log2.debug(TAG, error);

        return false;
    }

    /**
     * 切换 采样率
     *
     * @param type         baud rate type
     * @param samplingRate Sampling rate
     */
    public int switchSampleRate(int type, int samplingRate) {
        // Returns the code from prepare (1 on success), not whether the decoder swap in
        // changeBaudrate succeeded; that outcome is only logged.
        int creatResult = AudioUtils.prepare(samplingRate);
        if (creatResult == 1) {
            if (sendThread != null) {
                sendThread.refreshTrack();
            }

            if (receiveThread != null && receiveThread.getReader() != null) {
                receiveThread.getReader().stop();
            }

            sampleRate = samplingRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.changeBaudrate(type, samplingRate)) {
                Log2.debug(TAG, "切换采样率成功!");
            } else {
                Log2.debug(TAG, "切换采样率失败!");
            }
        } else {
            Log2.debug(TAG, "切换采样率失败!");
        }

        return creatResult;
    }

    /**
     * 重新发送
     */
    public void resendPending() {
        // Encodes and queues a resend signal instead of the stored command, and restarts the
        // activity clock for the new wait.
        if (generator != null) {
            short[] sound;
            sound = generator.encodeResend(frameSize, sampleRate);
            AudioUtils.resetTime();
            sendThread.enqueue(sound);
        }
    }

    /**
     * 发送前重新生成声音
     */
    public void fillSendBuffer() {
        // Regenerates only when samples has been cleared and a packed command exists; it then
        // re-encodes and sends it with state reset to idle.
        if (samples == null) {
            if (generator != null && commandBytes != null) {
                samples = generator.encode(commandBytes, sampleRate, frameSize);
                sendPcm(samples);
            }
        }
    }

}
