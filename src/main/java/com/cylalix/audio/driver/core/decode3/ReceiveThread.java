/*
 * Sends each frame read from the audio source on to the decoder and parks itself whenever the
 * owning DecodeManager reaches a pause point. Each loop iteration holds AudioUtils.recordLock from
 * start to finish. The thread takes turns with SendThread on that monitor: it waits while playback
 * is disabled, and otherwise it reads up to 44 samples and queues a copy on owner.sampleQueue
 * while the owner's phase is 0. After each read, phase 2, status 4, phase 1 or status 3 makes it
 * notify recordLock and wait there until woken. requestStop ends the loop, but only at the top of
 * the next iteration.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.audio.AudioUtils;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.Logger;
import com.cylalix.audio.driver.core.common.Stats;
import com.cylalix.audio.driver.core.input2.AudioSource;
import com.cylalix.audio.driver.core.reflect3.FileUtilsReflector;

public class ReceiveThread extends Thread {

    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_STOPPED = -1;
    public static final int STATUS_IDLE = 0;

    private static final String THREAD_NAME = "ReceiveThread";
    private int lastStatus = STATUS_STOPPED;
    private AudioSource reader = new AudioSource();
    private DecodeManager owner = null;
    private boolean stopped = false;

    private int frameSize;
    /**
     * Written and read under this object's monitor. run sets it to STATUS_STOPPED before every
     * wait on recordLock and to STATUS_RUNNING after the playback wait, so another thread can tell
     * whether the loop is parked.
     */
    private int timeoutState;
    /**
     * Volatile so that a requestStop call from another thread is seen by the loop in run without
     * taking a lock.
     */
    private volatile boolean stopRequested;

    public AudioSource getReader() {
        return this.reader;
    }

    public synchronized void setTimeoutState(int state) {
        timeoutState = state;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public synchronized int getTimeoutState() {
        return timeoutState;
    }

    public ReceiveThread(DecodeManager manager) {
        super();

        // Samples per read; pcmBuffer is sized from this value just below, so any change must come
        // before that allocation.
        this.frameSize = 44;
        this.timeoutState = STATUS_IDLE;

        pcmBuffer = new short[frameSize];
        stopRequested = false;

        owner = manager;
    }

    /**
     * Reused by every read in run. deliverFrame copies out of it because the next read overwrites
     * it.
     */
    short[] pcmBuffer;

    /**
     * 同步数据
     */
    private void deliverFrame(int count) {
        // Only phase 0 forwards audio. A read result of zero or less is dropped here, so sentCount
        // grows only by real sample counts.
        if ((owner.phase == 0) && count > 0) {
            owner.sentCount += count;
            short[] frame = new short[count];
            System.arraycopy(pcmBuffer, 0, frame, 0, count);
            if (AudioConfig.recordMode != AudioConfig.recordModeNone) {
                try {
                    // The clone gives the recorder its own array, separate from the one queued
                    // below. A recording failure is only printed, and delivery continues.
                    FileUtilsReflector.appendAudio(frame.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Stats.deliver();
            // Adding and notifying under the queue's monitor wakes a consumer that is waiting on
            // sampleQueue.
            synchronized (owner.sampleQueue) {
                owner.sampleQueue.add(frame);
                owner.sampleQueue.notify();
            }
        }
    }

    /**
     * Returns true after parking, so run skips the success and timeout checks for this iteration.
     * handleRetransmit follows the same pattern for owner status 4.
     */
    private boolean handleResend() {
        if (owner.phase == 2) {
            Logger.info(THREAD_NAME, "处理重发帧,暂停接收线程");
            pauseUntilNotified();
            return true;
        }
        return false;
    }

    private boolean handleRetransmit() {
        if (owner.getStatus() == 4) {
            Logger.info(THREAD_NAME, "处理重发,暂停接收线程");
            pauseUntilNotified();
            return true;
        }
        return false;
    }

    /**
     * Phase 1 sets the owner's status to 1, closes the receive statistics and parks. run calls
     * handleTimeout right after this, so once the thread is woken, the status at that moment is
     * checked for 3.
     */
    private void handleDecodeSuccess() {
        if (owner.phase == 1) {
            Logger.debug(THREAD_NAME, "decode success");
            owner.setStatus(1);
            Stats.receiveEnd();
            Stats.report();
            pauseUntilNotified();
        }
    }

    private void handleTimeout() {
        if (owner.getStatus() == 3) {
            Logger.debug(THREAD_NAME, "do Timeout!");

            // With playback disabled, the next iteration blocks at the playback wait in run until
            // something re-enables it, as SendThread's releaseAndWait does.
            AudioUtils.setPlaybackEnabled(false);
            Logger.info(THREAD_NAME, "通讯超时");
            Stats.receiveEnd();
            Stats.report();
            pauseUntilNotified();
        }
    }

    /**
     * Must be called while holding recordLock; every caller runs inside run's synchronized block,
     * otherwise notify and wait would throw IllegalMonitorStateException. Notifying first lets a
     * thread blocked on recordLock, such as SendThread after a send, proceed once wait releases
     * the monitor. An interrupt is only printed, and the method returns as if woken.
     */
    private void pauseUntilNotified() {
        AudioUtils.recordLock.notify();
        try {
            setTimeoutState(STATUS_STOPPED);
            AudioUtils.recordLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLastStatus() {
        return this.lastStatus;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * 开启通讯后的接收线程 判断通讯是否超时
     */
    @Override
    public void run() {

        while (!stopRequested) {

            // Holding recordLock for the whole iteration keeps SendThread's transmit block, which
            // synchronizes on the same lock, from overlapping a read.
            synchronized (AudioUtils.recordLock) {

                // 暂停录制
                if (!AudioUtils.isPlaybackEnabled()) {
                    // An if rather than a while: after a single wake-up the read goes ahead even
                    // if playback is still disabled.
                    try {
                        setTimeoutState(STATUS_STOPPED);
                        AudioUtils.recordLock.wait();
                        setTimeoutState(STATUS_RUNNING);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Stats.readBegin();
                // The empty block only acquires and releases trackLock, so the read below waits
                // until any current holder of trackLock lets go.
                synchronized (AudioUtils.trackLock) {

                }

                // Fills pcmBuffer from index 0 with at most frameSize samples; len can be zero or
                // negative, and deliverFrame filters that out.
                int len = reader.read(pcmBuffer, 0, frameSize);

                if (len > 0) {
                    // Both branches count the read, so every 2000th read is logged whatever its
                    // length.
                    Stats.readCount++;
                    if ((Stats.readCount % 2000) == 0) {
                        Logger.debug("ReceiveThread", "read buffer:" + len);
                    }
                } else {

                    Stats.readCount++;
                    if ((Stats.readCount % 2000) == 0) {
                        Logger.debug("ReceiveThread", "read buffer:" + len);
                    }
                }

                // 同步数据
                deliverFrame(len);
                // Order matters: phase 2 is checked first, then status 4, and only when neither
                // parks are the success and timeout checks run.
                if (!handleResend() && !handleRetransmit()) {
                    handleDecodeSuccess();
                    handleTimeout();
                }
            }
        }
    }
}
