/*
 * Reads audio in blocks of up to 44 samples and, while the DecodeManager's state is 0, queues
 * copies of them on its pcmQueue for decoding. Each loop pass runs under AudioUtils.trackLock and
 * hands control back to the sending side through notify and wait on that lock. It waits while
 * audio is disabled, and after each read it pauses when the manager reports a resend, a
 * retransmit, a decode success or a timeout. resultCode shows whether the thread is blocked
 * (STATE_ERROR) or was woken to read again (STATE_DECODED).
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.internal.util.AudioLogger;
import com.cylalix.audio.driver.core.internal.util.Config;
import com.cylalix.audio.driver.core.internal.util.DecodeTimer;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.file.AudioInputSource;
import com.cylalix.audio.driver.core.dovila.reflect.FileUtilsBridge;

/**
 * 接收线程,读取音频输入数据并放入解码队列。
 */
public class ReceiveThread extends Thread {

    private static final String LOG_TAG = "ReceiveThread";
    private AudioInputSource reader = null;
    private DecodeManager shared = null;
    private boolean paused = false;

    private int readSize = 44;

    private int resultCode = ReceiveThread.STATE_IDLE;
    public final static int STATE_IDLE = 0;
    public final static int STATE_DECODED = 1;
    public final static int STATE_ERROR = -1;
    short samples[] = new short[readSize];
    /**
     * Checked once per loop pass, so a stop takes effect only after the current pass, including
     * any wait in it, finishes.
     */
    private volatile boolean stopRequested = false;
    private int lastStatus = -1;

    public ReceiveThread(DecodeManager manager) {
        this.reader = new AudioInputSource();
        this.shared = manager;
    }

    public AudioInputSource getReader() {
        return reader;
    }

    public synchronized void setResultCode(int i) {
        resultCode = i;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public synchronized int getResultCode() {
        return resultCode;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only a positive count is delivered, and only while shared.state is 0. The block is copied
     * into a new array because samples is overwritten by the next read, and pcmQueue is notified
     * under its own lock.
     */
    private void deliverSamples(int i) {
        if (shared.state == 0 && ((i > 0))) {

            shared.sendCount += i;
            short[] chunk = new short[i];
            System.arraycopy(samples, 0, chunk, 0, i);
            if (Config.pcmLogMode != Config.pcmLogNone) {
                try {
                    FileUtilsBridge.appendSamples((short[]) chunk.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DecodeTimer.markDeliver();
            synchronized (this.shared.pcmQueue) {
                this.shared.pcmQueue.add(chunk);
                this.shared.pcmQueue.notify();
            }
        }
    }

    private boolean handleResendFrame() {
        // 重发帧
        if (shared.state == 2) {
            AudioLogger.warn(LOG_TAG, "处理重发帧,暂停接收线程");
            pauseAndWait();
            return true;
        }

        return false;
    }

    private boolean handleRetransmitState() {
        if (shared.getCommStatus() == 4) {
            AudioLogger.warn(LOG_TAG, "处理重发,暂停接收线程");
            pauseAndWait();
            return true;
        }

        return false;
    }

    private void handleTimeout() {
        if (shared.getCommStatus() == 3) {
            AudioLogger.debug(LOG_TAG, "do Timeout!");
            // Disabled audio makes later passes wait at the top of run until another thread
            // enables it and notifies trackLock.
            AudioUtils.setEnabled(false);
            AudioLogger.warn(LOG_TAG, "通讯超时");
            DecodeTimer.markReceiveEnd();
            DecodeTimer.markRoundEnd();
            pauseAndWait();
        }
    }

    private void handleDecodeSuccess() {
        if (shared.state == 1) {
            AudioLogger.debug(LOG_TAG, "decode success");
            shared.setCommStatus(1);

            DecodeTimer.markReceiveEnd();
            DecodeTimer.markRoundEnd();
            pauseAndWait();
        }
    }

    /**
     * Must be called while holding trackLock: it wakes a thread waiting on that lock, then blocks
     * with resultCode STATE_ERROR until notified, and unlike the disabled wait in run it does not
     * set STATE_DECODED afterwards.
     */
    private void pauseAndWait() {
        AudioUtils.trackLock.notify();

        try {
            setResultCode(ReceiveThread.STATE_ERROR);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while (!stopRequested) {
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.getEnabled()) {
                    try {
                        setResultCode(ReceiveThread.STATE_ERROR);
                        AudioUtils.trackLock.wait();
                        setResultCode(ReceiveThread.STATE_DECODED);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                DecodeTimer.markRead();

                // The empty block only acquires and releases recordLock, so reading waits until
                // any holder of that lock lets go.
                synchronized (AudioUtils.recordLock) {
                }

                int i = reader.read(samples, 0, readSize);

                if (i > 0) {
                    ++DecodeTimer.readCount;
                    if (DecodeTimer.readCount % 2000 == 0) {
                        AudioLogger.debug(LOG_TAG, "read buffer:" + i);
                    }
                } else {
                    ++DecodeTimer.readCount;
                    if (DecodeTimer.readCount % 2000 == 0) {
                        AudioLogger.debug(LOG_TAG, "read buffer:" + i);
                    }
                }

                this.deliverSamples(i);

                // A resend (state 2) or a retransmit (status 4) pauses and skips the rest;
                // otherwise success (state 1) and timeout (status 3) are checked in that order, so
                // the timeout check also runs after a resume from the success pause.
                if (!this.handleResendFrame()
                        && !this.handleRetransmitState()) {
                    this.handleDecodeSuccess();
                    this.handleTimeout();
                }
            }
        }
    }
}
