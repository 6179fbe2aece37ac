/*
 * Reads PCM samples from PcmSource in blocks of up to 44 and, while the DecodeManager's state is
 * 0, hands each non-empty block to the decoder's queue. It takes turns with the sending side on
 * AudioUtils.trackLock: it waits there until audio is marked running. After each read it checks
 * the manager's state and status, and pauses itself (notify, then wait) on a resend, retransmit,
 * successful decode or timeout.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.SyncLock;
import com.cylalix.audio.driver.core.IV.input.PcmSource;
import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflector;

public class ReceiveThread extends Thread {
    public static final int STATE_WAITING = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    private static final String TAG = "ReceiveThread";
    private int lastReadResult = -1;
    private PcmSource reader = new PcmSource();
    private DecodeManager owner = null;
    private boolean paused = false;
    private int bufferSize = 44;
    private int state = STATE_IDLE;
    //读取缓冲
    short[] buffer = new short[bufferSize];
    private volatile boolean stopped = false;

    public ReceiveThread(DecodeManager dm) {
        super();
        this.owner = dm;
    }

    /**
     * The read buffer is reused every loop, so each block is copied into a new array before
     * queueing; notify wakes a decoder waiting on the queue, and owner.errCount grows by the
     * queued sample count.
     */
    private void processSamples(int readResult) {
        DecodeManager dm = owner;
        // 解码状态为0时才采集
        if (dm.state == 0) {
            // 如果读取到有效数据
            if (readResult > 0) {
                owner.errCount += readResult;
                short[] sample = new short[readResult];
                System.arraycopy(buffer, 0, sample, 0,
                        readResult);
                if (Config.dumpMode != Config.dumpOffMode) {
                    try {
                        FileUtilsReflector.appendAudio(sample.clone());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SyncLock.beforeEnqueue();
                synchronized (dm.queue) {
                    dm.queue.add(sample);
                    dm.queue.notify();
                }
            }
        }
    }


    private boolean handleResendFrame() {
        if (owner.state == 2) {
            Logger.error(TAG, "处理重发帧,暂停接收线程");
            pauseReceive();
            return true;
        }
        return false;
    }


    private boolean handleRetransmit() {
        if (owner.getStatus() == 4) {
            Logger.error(TAG, "处理重发,暂停接收线程");
            pauseReceive();
            return true;
        }
        return false;
    }


    /**
     * Marks audio as not running, so after the pause the loop waits at its top until something
     * sets it running again.
     */
    private void handleTimeout() {
        if (owner.getStatus() == 3) {
            Logger.debug(TAG, "do Timeout!");
            AudioUtils.setRunning(false);
            Logger.error(TAG, "通讯超时");
            SyncLock.endReceive();
            SyncLock.endRound();
            pauseReceive();
        }

    }


    private void handleDecodeSuccess() {
        if (owner.state == 1) {
            Logger.debug(TAG, "decode success");
            owner.setStatus(1);
            SyncLock.endReceive();
            SyncLock.endRound();
            pauseReceive();
        }
    }


    /**
     * Must run while holding trackLock, as run() does. notify wakes a thread waiting on it, such
     * as SendThread in finishWrite, and wait releases the lock until someone notifies back.
     */
    private void pauseReceive() {
        AudioUtils.trackLock.notify();
        try {
            setState(STATE_WAITING);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    public PcmSource getReader() {
        return reader;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public void setPaused(boolean p) {
        this.paused = p;
    }

    public synchronized int getReceiveState() {
        return state;
    }

    public void requestStop() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getLastReadResult() {
        return lastReadResult;
    }

    public boolean isPaused() {
        return paused;
    }


    public void run() {
        while (!stopped) {
            // When audio is not running, waits for a notify before reading; state reads WAITING
            // during the wait and ACTIVE after it.
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.isRunning()) {
                    try {
                        setState(STATE_WAITING);
                        AudioUtils.trackLock.wait();
                        setState(STATE_ACTIVE);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                SyncLock.beginRead();
                // Only waits until recordLock is free; the read below is not under it.
                synchronized (AudioUtils.recordLock) {
                }
                //每读取一次数据就同一次锁
                int size = reader.readSamples(buffer, 0, bufferSize);
                if (size > 0) {
                    SyncLock.readCount++;
                    if (SyncLock.readCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + size);
                    }
                } else {
                    SyncLock.readCount++;
                    if (SyncLock.readCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + size);
                    }
                }
                processSamples(size);

                // A resend or retransmit pause skips the success and timeout checks for this pass.
                if (handleResendFrame()) {
                    continue;
                }
                if (handleRetransmit()) {
                    continue;
                }
                handleDecodeSuccess();
                handleTimeout();
            }

        }
    }
}
