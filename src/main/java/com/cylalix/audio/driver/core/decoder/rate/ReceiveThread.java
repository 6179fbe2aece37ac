/*
 * Reads audio sample blocks in a loop and passes each block to the decode session. It pauses when
 * the session reports success, a resend, a retry status or a timeout. Each pass holds
 * AudioUtils.trackLock, and pausing is a notify-then-wait handshake on that lock. While
 * AudioUtils.isRunning is false the thread waits; SendThread sets it true before notifying after
 * playing a buffer. Brief entries into recordLock and session.stateLock make a pass wait while
 * another thread holds them.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.D.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.D.source.AudioSource;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.decoder.util.Profiler;

public class ReceiveThread extends Thread {
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;

    private static final String logTag = "ReceiveThread";
    /**
     * Sets the block size of each read. readBuffer is sized from it when an instance is created,
     * so a later change affects only new instances.
     */
    public static int chunkSize = 4096;

    private int frameIndex = -1;
    private AudioSource frameReader = new AudioSource();
    private DecodeSession session = null;
    private boolean paused = false;
    private int state = STATE_IDLE;
    short[] readBuffer = new short[chunkSize];
    private volatile boolean stopped = false;

    public ReceiveThread(DecodeSession session) {
        this.session = session;
    }

    /**
     * Copies the first count samples into a new array, since the next read reuses readBuffer. The
     * copy is fed to the session under dataLock only while resultState is 0, and zero or negative
     * counts are dropped. Outside file mode, another copy is appended through FileUtilsReflector.
     */
    private void deliverSamples(int count) {
        DecodeSession dm = this.session;

        if (dm.resultState == 0 && count > 0) {
            dm.receivedCount += count;
            short[] samples = new short[count];
            System.arraycopy(readBuffer, 0, samples, 0, count);

            if (AudioSource.getSourceMode() != AudioSource.SOURCE_FILE) {
                try {
                    FileUtilsReflector.appendData((short[]) samples.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Profiler.markReceive();

            synchronized (dm.dataLock) {
                dm.feedSamples(samples);
            }
        }
    }

    private void syncBarrier() {
        synchronized (session.stateLock) {
            // only waits until the state lock is free
        }
    }

    private boolean handleResend() {
        if (session.resultState == 2) {
            Logger.info(logTag, "处理重发帧,暂停接收线程");
            pauseAndWait();
            return true;
        }
        return false;
    }

    private boolean handleRetry() {
        if (session.getStatus() == 4) {
            Logger.info(logTag, "处理重发,暂停接收线程");
            pauseAndWait();
            return true;
        }
        return false;
    }

    private void handleTimeout() {
        if (session.getStatus() == 3) {
            Logger.debug(logTag, "do Timeout!");
            AudioUtils.setRunning(false);
            Logger.info(logTag, "通讯超时");
            Profiler.markTimeout();
            Profiler.markTimeoutEnd();
            pauseAndWait();
        }
    }

    private void handleSuccess() {
        if (session.resultState == 1) {
            Logger.debug(logTag, "decode success");
            session.setResult(1);
            Profiler.markTimeout();
            Profiler.markTimeoutEnd();
            pauseAndWait();
        }
    }

    /**
     * Must be called while holding AudioUtils.trackLock, as run does. It wakes one thread waiting
     * on the lock, then releases the lock by waiting, so the woken thread can proceed.
     */
    private void pauseAndWait() {
        AudioUtils.trackLock.notify();
        try {
            setState(STATE_NONE);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSource getFrameReader() {
        return this.frameReader;
    }

    public synchronized void setState(int i) {
        this.state = i;
    }

    public void setPaused(boolean z) {
        this.paused = z;
    }

    public synchronized int getReceiveState() {
        return this.state;
    }

    public void requestStop() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public int getFrameIndex() {
        return this.frameIndex;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public void run() {
        while (!this.stopped) {
            // wait releases trackLock until another thread notifies it. state reads STATE_NONE
            // during the wait and STATE_ACTIVE after it.
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.isRunning()) {
                    try {
                        setState(STATE_NONE);
                        AudioUtils.trackLock.wait();
                        setState(STATE_ACTIVE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Profiler.markLoop();

                synchronized (AudioUtils.recordLock) {
                    // only waits until the record lock is free
                }

                // The returned value is used as a sample count by deliverSamples.
                int bytesRead = frameReader.readSamples(readBuffer, 0, chunkSize);

                deliverSamples(bytesRead);

                syncBarrier();

                // Resend and retry pauses restart the loop. Otherwise the success check and the
                // timeout check both run in the same pass.
                if (handleResend()) {
                    continue;
                }
                if (handleRetry()) {
                    continue;
                }
                handleSuccess();
                handleTimeout();
            }
        }
    }
}
