/*
 * Runs one command-and-response exchange over audio and the threads behind it. sendCommand adds an
 * optional send id and a CRC, encodes the bytes into samples with Codec, queues them on SendThread
 * and then blocks in waitResponse. waitResponse polls the shared resultCode and state every 10 ms
 * until it returns a length or -3. receiveData checks an incoming frame's CRC and send id, and
 * either copies a good frame into buffer or schedules a resend. start and changeSampleRate prepare
 * the audio, and changeBaudrate replaces the decode thread that reads frameQueue.
 */
package com.cylalix.audio.driver.core.VI.thread;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.common.AudioConfig;
import com.cylalix.audio.driver.core.VI.common.BufferUtils;
import com.cylalix.audio.driver.core.VI.common.Logger;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsBridge;

import java.util.LinkedList;

public class DecodeManager
{
    /**
     * 当前的采样率
     */
    private int sampleRate;

    /**
     * 日志标签
     */
    private static final String TAG = "DecodeManager";

    /**
     * 数据发送次数
     */
    public int sendCount = 0;

    /**
     * 发送次数设定值
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * 发送失败的情况下 重发的次数
     */
    public int retryCount = 0;

    /**
     * 闲置的状态
     */
    public static final int STATE_IDLE = 0;

    /**
     * 接收到的数据
     */
    public static final int STATE_RECEIVED = 1;

    /**
     * 重新发送
     */
    public static final int STATE_RESEND = 2;

    /**
     * 重设(发送超时)
     */
    public static final int STATE_RESET = 3;

    /**
     * 重发送失败
     */
    public static final int STATE_RETRY_SEND = 4;

    /**
     * 传递的数据 错误
     */
    public static final int STATE_SEND_FAILED = -3;

    /**
     * 发送超时
     */
    public static final int STATE_TIMEOUT = -1;

    /**
     * 当前状态
     */
    public int state = STATE_IDLE;

    /**
     * 错误状态码
     */
    public int resultCode = 0;

    /**
     * 待定次数
     */
    public int pendingCount = 0;

    /**
     * 接收缓冲区
     */
    private byte[] buffer = new byte[2048];

    /**
     * 解码是否就绪
     */
    public boolean ready = true;

    /**
     * 解码管理 锁
     */
    public Object lock = new Object();

    /**
     * 每帧数据队列
     */
    public LinkedList frameQueue = new LinkedList();

    /**
     * 解码线程
     */
    private SyncDecodeThread decodeThread = null;

    /**
     * 发送管理 线程
     */
    private SendThread transmitThread = new SendThread(this);

    /**
     * 接收管理 线程
     */
    private ReceiveThread receiveThread = new ReceiveThread(this);

    /**
     * 编码类
     */
    private Codec codec = new Codec();

    /**
     * 数据偏移量
     */
    private int sampleOffset = 0;

    /**
     * 数据缓冲区
     */
    private short[] outputBuffer = null;

    /**
     * 本次命令
     */
    private byte[] lastCommand = null;

    /**
     * 本次接受到的数据长度
     */
    private int receivedLength;

    /**
     * 发送数据的ID NUMBER
     */
    private static byte sendId;

    /**
     * 构造方法
     * 
     * @param samplerate 采样率
     */
    public DecodeManager(int samplerate)
    {
        Logger.error(TAG, "create DM!" + this);
        sampleRate = samplerate;
    }

    /**
     * 
     * 发送数据缓冲区至队列
     * 
     * @param ss 数据缓冲区
     */
    private void deliverSamples(short[] ss)
    {
        // 更新最近数据收发时间
        AudioUtils.markTime();
        // 更新状态
        setState(STATE_IDLE);
        // 加入发送队列等待播放
        transmitThread.enqueue(ss);
    }

    /**
     * 
     * 等待 接收数据响应
     * 
     * @param inBuf 发送的数据缓冲区
     * @param payload offset
     * @return 接收到的数据长度, 负数为失败
     */
    private int waitResponse(byte[] inBuf, int payload)
    {
        // Loops until a terminal resultCode: 1 returns the payload length, while -3 and -1 return
        // -3. Each return advances the static sendId, a byte that wraps from 127 to -128. Codes 3
        // and 4 are intermediate and move to -1 or 0 only once the receive thread is waiting with
        // mode -1.
        int r = 0;
        while (true)
        {   
            // 如果错误码是0 判断 是否发送超时
            if (resultCode == 0)
            {
                // Elapsed time counts only while no result is set. lastFrameTime is refreshed by
                // each send, so the window restarts on every resend.
                if (SystemClock.elapsedRealtime() - AudioUtils.lastFrameTime > AudioConfig.responseTimeout)
                {
                    // 更新状态
                    setState(STATE_TIMEOUT);
                }
                
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
            else if (resultCode == -3)
            {
                sendId++;
                return -3;
            }
            else if (resultCode == 1)
            {
                // Drops the send id prefix. receiveData already cut the last two bytes, so a
                // 10-byte frame gives receivedLength 8; with payload 2, the six bytes from
                // buffer[2] are copied to inBuf and 6 is returned. inBuf must hold that many
                // bytes.
                receivedLength -= payload;
                System.arraycopy(buffer, payload, inBuf, 0, receivedLength);
                r = receivedLength;
                sendId++;
                return r;
            }
            else if(resultCode == -1)
            {
                // A timeout discards queued decoder audio before returning. The decode thread is
                // flagged -1 only when the receive thread is parked waiting.
                decodeThread.audioQueue.clear();
                if(isReceiveWaiting()){
                    decodeThread.setState(-1);
                    Logger.error(TAG,"Transcommand TimeOut!\r\n*************************************");
                }
                sendId++;
                return -3;
                
            }
            else if(resultCode == 3){
                // Code 3 becomes -1 once nothing is pending, so the next pass takes the branch
                // above and returns -3.
                if (isNoResponse())
                {
                    setResultCode(-1);
                }
            }
            else if (resultCode == 4)
            {
                // Code 4, set after a timeout resend, returns to 0 once nothing is pending, which
                // restarts the timeout check.
                if (isNoResponse())
                {
                    setResultCode(0);
                }
            }

            // With send ids on and retries left, a timeout resends the same encoded samples.
            // deliverSamples resets the state to idle and the timestamp, so the next timeout needs
            // another full responseTimeout. Otherwise code 3 starts the path to -3.
            if (state == STATE_TIMEOUT)
            {
                if (AudioConfig.useSendId && (retryCount > 0))
                {
                    // restartAudio acts only when retryCount is 3, which after sendCommand sets it
                    // to 5 is the third retry.
                    restartAudio();
                    Logger.error(TAG,"\u901a\u4fe1\u8d85\u65f6   \u5269\u4f59\u91cd\u53d1\u6b21\u6570:" + retryCount);
                    retryCount--;
                    deliverSamples(outputBuffer);
                    setResultCode(4);
                } else
                {
                    setResultCode(3);
                    setState(STATE_IDLE);
                    Logger.error(TAG,"\u901a\u8baf\u8d85\u65f6");
                }
            } else if (state == STATE_RESEND)
            {
                // STATE_RESEND comes from retryOnError. The resend waits until the receive thread
                // is waiting with mode -1.
                if (isNoResponse())
                {
                    setState(STATE_IDLE);
                    resendSamples();
                }
            }
        }

    }

    /**
     * 
     * 确认是否解码线程已经已经被销毁
     * 
     * @return ture 死亡 false 还能正常工作
     */
    private boolean isDecodeThreadDead()
    {
        return decodeThread == null || decodeThread.getState() == Thread.State.TERMINATED;
    }

    /**
     * 
     * 是否正在等待接收数据
     * 
     * @return true 处于等待接收状态
     */
    private boolean isReceiveWaiting()
    {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * 接收线程是否处于等待且尚无响应
     * 
     * @return true 尚无响应
     */
    private boolean isNoResponse()
    {
        // Both conditions must hold; a receive thread waiting in any other mode does not count.
        return receiveThread.getMode() == -1
                && receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * 接收到错误数据的处理
     */
    private void retryOnError()
    {
        // Called on a CRC or send id failure. With retries left, the state moves to STATE_RESEND
        // for waitResponse to act on. Otherwise resultCode 3 leads waitResponse to return -3.
        restartAudio();

        if (retryCount > 0)
        {
            Logger.error(TAG, " \u5269\u4f59\u91cd\u53d1\u6b21\u6570:" + retryCount);
            retryCount--;
            setState(STATE_RESEND);
        }
        else
        {
            setResultCode(3);
            setState(STATE_IDLE);
            Logger.error(TAG,"\u901a\u8baf\u5931\u8d25");
        }
    }

    /**
     * 重启 音频线程
     */
    private void restartAudio()
    {
        // Of the five retries, only the one made while retryCount is 3 pauses and resumes the
        // audio.
        if (retryCount == 3)
        {
            // Holding recordLock keeps other code that locks it away from the recorder while it is
            // released and rebuilt.
            synchronized (AudioUtils.recordLock)
            {
                Logger.error(TAG,"\u91cd\u542f\u97f3\u9891.....");
                try
                {
                    // pauseAudio releases the recorder's AudioRecord and resumeAudio builds a new
                    // one. Their boolean results are not checked.
                    AudioUtils.pauseAudio();
                    Logger.error(TAG,"\u5378\u8f7d\u5b8c\u6bd5.....");
                    Thread.sleep(10);
                    Logger.error(TAG,"\u51c6\u5907\u542f\u52a8.....");
                    AudioUtils.resumeAudio();
                    Logger.error(TAG,"\u542f\u52a8\u5b8c\u6bd5.....");
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 
     * get state
     * 
     * @return 当前状态
     */
    public int getState()
    {
        return state;
    }

    /**
     * 
     * @param mode 模式
     * @param samplerate 采样率
     * @return 音频准备结果
     */
    public int start(int mode, int samplerate)
    {
        // 创建 播放线程 和 录音线程
        int result = AudioUtils.prepare(samplerate);

        // 开启 发送线程
        transmitThread.start();

        // 重新打开 输出流
        transmitThread.refreshWriter();

        // 开启 接收线程
        receiveThread.start();

        // 根据参数创建 解码线程
        decodeThread = DecodeFactory.create(samplerate, mode, frameQueue, this);

        // create returns null when mode and samplerate are not a pair DecodeFactory supports;
        // then no decode thread is started.
        if (decodeThread != null)
        {
            decodeThread.start();
        }

        // Up to three waits of at most 10 ms give the send and receive threads time to reach their
        // idle states. Each wait ends whether or not that state is reached, and an interrupt turns
        // the result into -4.
        synchronized (this)
        {
            try
            {
                // 等待 发送线程 初始化完毕
                if (transmitThread.getState() != Thread.State.TIMED_WAITING)
                {
                    wait(10);
                }
                // 等待 接收线程 初始化完毕
                if (receiveThread.getState() != Thread.State.BLOCKED)
                {
                    wait(10);
                }
                // 再次等待 接收线程
                if (receiveThread.getState() != Thread.State.BLOCKED)
                {
                    wait(10);
                }
            }
            catch (InterruptedException e)
            {
                result = -4;
                e.printStackTrace();
            }
        }

        // Returns the code from prepare, so 1 means the audio is ready even if no decode thread
        // was created.
        return result;
    }

    /**
     * 
     * 接收数据
     * 
     * @param outBuf 输出缓冲区
     * @param outLen 输出缓冲区长度
     * @return 操作结果
     */
    public synchronized int receiveData(byte[] outBuf, int outLen)
    {
        // A missing frame only sets STATE_SEND_FAILED; resultCode is left unchanged.
        if (outBuf == null || outLen <= 0)
        {
            Logger.debug(TAG,"outBuf is null");
            setState(STATE_SEND_FAILED);
        }
        else
        {
            StringBuffer res = new StringBuffer();
            res.append(outBuf);
            Logger.debug(TAG, "\u63a5\u6536\u5230\u6570\u636e: length = " + outLen + ",data = "
                    + BufferUtils.toHexString(outBuf, outLen));
            // A bad CRC or send id returns before state or buffer change, leaving retryOnError to
            // schedule a resend.
            if (!BufferUtils.checkCrc(outBuf, outLen))
            {
                Logger.debug(TAG, "crc check false");
                retryOnError();
                return 0;
            }

            // Checked only when send ids are on, against the current value of the static sendId.
            if (AudioConfig.useSendId
                    && !BufferUtils.checkSendId(sendId, outBuf))
            {
                Logger.debug(TAG, "sendId check false");
                retryOnError();
                return 0;
            }

            setState(STATE_RECEIVED);
            // buffer holds 2048 bytes, so outLen must not exceed that. The two bytes left out of
            // receivedLength are the frame's last two.
            System.arraycopy(outBuf, 0, buffer, 0, outLen);
            receivedLength = outLen - 2;
        }

        // Always returns 0; the outcome travels through state and retryOnError instead.
        return 0;
    }

    /**
     * 
     * 
     * @param inBuf 输入缓冲区
     * @param payloadLength 输入数据的长度
     * @param outBuf 输出缓冲区
     * @param outLen 编码参数
     * @param timeout 超时时间
     * @return 接收到的数据长度, 负数为失败
     */
    public int sendCommand(byte[] inBuf, int payloadLength, byte[] outBuf, int outLen, int timeout)
    {
        // Resets the per-command retry budget, result and state, so codes from a previous exchange
        // cannot end this one.
        sendCount = 0;

        byte[] buf = null;
        int payload = 0;

        setResultCode(0);
        
        setState(STATE_IDLE);
        
        retryCount = MAX_RETRY_COUNT;

        if (AudioConfig.useSendId)
        {
            buf = BufferUtils.addSendId(inBuf, payloadLength, sendId);
            // The value 2 is the number of leading bytes that waitResponse strips from the reply
            // when send ids are on.
            payload = 2;
        }
        else
        {
            buf = new byte[payloadLength];
            System.arraycopy(inBuf, 0, buf, 0, payloadLength);
            payload = 0;
        }

        byte data[] = BufferUtils.appendCrc(buf, buf.length);

        Logger.debug(TAG, "sendCommand:" + BufferUtils.toHexString(data, data.length));

        // Kept so prepareSamples can encode the same bytes again.
        lastCommand = data;

        // outputBuffer is also what waitResponse queues again on a timeout retry.
        outputBuffer = codec.encode(data, sampleRate, outLen);

        Logger.debug(TAG, " transcommand : resetTime");

        // 记录当前时间
        AudioUtils.markTime();

        // 文件读取类
        FileUtilsBridge.createFileUtilsInstance(payloadLength, outLen);

        // 发送至队列中发送
        transmitThread.enqueue(outputBuffer);

        // 等待响应
        return waitResponse(outBuf, payload);
    }

    /**
     * 
     * 设置状态
     * 
     * @param s 状态
     */
    public void setState(int s)
    {
        state = s;
    }

    /**
     * 
     * @return 错误码
     */
    public synchronized int getResultCode()
    {
        return resultCode;
    }

    /**
     * 
     * 设置 错误码
     * 
     * @param r 错误码
     */
    public void setResultCode(int r)
    {
        resultCode = r;
    }

    /**
     * 
     * 结束当前解码线程并按新参数重建
     * 
     * @param mode 模式
     * @param sampleRate 采样率
     * @return true 成功 false 失败
     */
    public boolean changeBaudrate(int mode, int sampleRate)
    {
        boolean b = true;
        String msg = "";
        // ready stays false if the old thread does not end within 3000 ms.
        this.ready = false;

        short ss[] = new short[300];

        long t = SystemClock.elapsedRealtime();
        // Adds a dummy 300-sample frame and wakes the queue every 100 ms until the decode thread
        // is gone or 3000 ms have passed. With no decode thread it stops at once.
        while (true)
        {
            synchronized (this.frameQueue)
            {
                this.frameQueue.add(ss);

                this.frameQueue.notify();
            }

            if (!this.isDecodeThreadDead())
            {
                if (SystemClock.elapsedRealtime() - t > 3000)
                {
                    msg = "waiting to long to changeBaudrate!";
                    b = false;
                    break;
                }

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else break;
        }

        if (!b)
        {
            Logger.debug(TAG, msg);
            return false;
        }

        this.ready = true;

        // A null from the factory leaves the old, terminated thread in decodeThread and returns
        // false.
        SyncDecodeThread sdt = DecodeFactory.create(sampleRate, mode, frameQueue, this);
        if (sdt != null)
        {
            this.decodeThread = sdt;
            this.decodeThread.start();
        }
        else
        {
            msg = "\u4e0d\u652f\u6301\u5f53\u524d\u6ce2\u7279\u7387\u548c\u91c7\u6837\u7387\u7ec4\u5408!";
            b = false;
        }

        if (!b)
        {
            Logger.debug(TAG, msg);
            return false;
        }

        return true;
    }

    /**
     * 
     * 切换采样率
     * 
     * @param mode 模式
     * @param sampleRate 采样率
     * @return 音频准备结果 (1:成功, 其它:失败)
     */
    public int changeSampleRate(int mode, int sampleRate)
    {
        boolean result = false;
        /* 切换 播放和录音 线程 */
        int r = AudioUtils.prepare(sampleRate);

        // Only a successful prepare goes on to refresh the writer, stop the reader and rebuild the
        // decoder.
        if (r == 1)
        {
            if (transmitThread != null)
                transmitThread.refreshWriter();

            if (receiveThread != null && receiveThread.getReader() != null)
                receiveThread.getReader().stop();

            this.sampleRate = sampleRate;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            result = changeBaudrate(mode, sampleRate);
            if (result) Logger.debug(TAG, "\u5207\u6362\u91c7\u6837\u7387\u6210\u529f!");
        }

        if (!result) Logger.debug(TAG, "\u5207\u6362\u91c7\u6837\u7387\u5931\u8d25!");

        // Returns the code from prepare; a failed decoder rebuild shows only in the log.
        return r;
    }

    /**
     * 重新发送
     */
    public void resendSamples()
    {
        if (codec != null)
        {
            // Encodes from sampleOffset at the current rate and stamps the time before queueing,
            // so the timeout window restarts.
            short[] ss = codec.encodeResend(sampleOffset, sampleRate);
            // 更新数据收发时间
            AudioUtils.markTime();
            transmitThread.enqueue(ss);
        }
    }

    /**
     * 
     * 若尚未编码 则编码本次命令并发送
     */
    public void prepareSamples()
    {
        // Runs only when no encoded buffer exists and a command was stored. It then encodes
        // lastCommand and queues it, which also sets the state to idle.
        if (outputBuffer == null && codec != null && lastCommand != null)
        {
            outputBuffer = codec.encode(lastCommand, sampleRate, sampleOffset);
            deliverSamples(outputBuffer);
        }
    }
}
