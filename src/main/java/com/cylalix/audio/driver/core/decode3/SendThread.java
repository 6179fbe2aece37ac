/*
 * Plays the newest queued frame through the shared audio output, then hands AudioUtils.recordLock
 * to the receiving side. enqueueFrame replaces whatever frame is waiting. run polls that frame
 * only while the owner's phase is 0, and under recordLock it resets the owner's buffered count and
 * status, plays and writes the frame, then stops and flushes the track. releaseAndWait then
 * re-enables playback, notifies and waits on recordLock, so the next send starts only after
 * another thread notifies that monitor. Each frame is played once and then dropped.
 */
package com.cylalix.audio.driver.core.decode3;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.V.audio.AudioOutput;
import com.cylalix.audio.driver.core.V.audio.AudioUtils;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.Logger;
import com.cylalix.audio.driver.core.common.Stats;

import java.util.LinkedList;

public class SendThread extends Thread {

    /**
     * Raw list of short[] frames, touched only under its own monitor by run and enqueueFrame.
     */
    private LinkedList pendingFrames = new LinkedList();
    private int lastTrackState = -1;
    DecodeManager owner = null;
    int loopCount = 0;
    /**
     * Fetched at construction and possibly null; run and refreshTrack fetch it again.
     */
    private AudioOutput audioTrack = AudioUtils.getPlayer();
    private String threadName = "SendThread";

    /**
     * 开启通讯后的发送线程
     */
    @Override
    public void run() {

        // 设置优先级
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (true) {
            loopCount++;
            // Outside phase 0 the thread sleeps 2 ms and polls again without touching the queue.
            if (owner.getPhase() != 0) {
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            short[] frame;
            synchronized (pendingFrames) {

                // A timed wait of 2 ms, because enqueueFrame does not notify; a new frame is
                // picked up at the latest when this wait times out.
                if (pendingFrames.size() == 0) {
                    try {
                        pendingFrames.wait(2L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // continue releases pendingFrames and restarts the loop. The frame stays queued
                // until a usable output is found.
                if (audioTrack == null) {
                    audioTrack = AudioUtils.getPlayer();
                    continue;
                }
                if (audioTrack.getState() == -1) {
                    continue;
                }

                // poll returns null when the list is empty; the check below then skips the send.
                frame = (short[]) pendingFrames.poll();
            }

            if ((audioTrack == null || audioTrack.getState() == -1) || (frame == null || audioTrack == null)) {
                continue;
            }

            // Holding recordLock while sending keeps ReceiveThread's read loop, which needs the
            // same lock, from running during playback.
            synchronized (AudioUtils.recordLock) {

                Logger.debug(threadName, "send");

                Stats.sendBegin();
                Stats.sendTimerBegin();

                owner.bufferedCount = 0;
                owner.setStatus(0);

                audioTrack.play();
                int dataRemains = frame.length;
                int bytesWriten = 0;
                int writeRet = 0;
                int writtenOffset = 0;
                // Writes until the whole frame is written or the track leaves the playing state.
                // Each call starts at writtenOffset (bytesWriten stays 0) and asks for the rest.
                // Example: a 1000-sample frame whose first write returns 600 is followed by a
                // write of 400 samples from offset 600.
                while (writtenOffset < dataRemains
                        && audioTrack != null
                        && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    writeRet = audioTrack.write(frame,
                            writtenOffset + bytesWriten,
                            dataRemains - writtenOffset);
                    Logger.debug(threadName, "writeRet:" + writeRet);

                    // Either error code abandons the rest of the frame; the track is still stopped
                    // and flushed below.
                    if (AudioTrack.ERROR_INVALID_OPERATION == writeRet ||
                            AudioTrack.ERROR_BAD_VALUE == writeRet) {
                        break;
                    }
                    writtenOffset += writeRet;
                }

                // Stop, then an optional sleep of AudioConfig.stopDelay milliseconds, then flush
                // to drop anything still queued in the track.
                audioTrack.stop();
                if (AudioConfig.stopDelay > 0)
                    try {
                        Thread.sleep(AudioConfig.stopDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                audioTrack.flush();
                releaseAndWait();
            }
        }
    }

    public SendThread(DecodeManager owner) {
        this.owner = owner;
    }

    /**
     * Runs while holding recordLock, called from run's synchronized block. Enabling playback
     * releases ReceiveThread from its playback wait, notify wakes a waiter, and wait gives up the
     * lock so the receiver can run. Sending resumes only after some thread notifies recordLock.
     */
    private void releaseAndWait() {
        AudioUtils.setPlaybackEnabled(true);

        Stats.sendEnd();
        Stats.receiveBegin();

        AudioUtils.recordLock.notify();
        try {
            AudioUtils.recordLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getLastTrackState() {
        return lastTrackState;
    }

    /**
     * Clearing before adding keeps at most one pending frame, so an unsent earlier frame is
     * replaced by the new one.
     */
    public synchronized void enqueueFrame(short[] frame) {
        synchronized (pendingFrames) {
            pendingFrames.clear();
            pendingFrames.add(frame);
        }
    }

    /**
     * Fetches the output again. A null result is only logged, and run keeps fetching until it gets
     * one.
     */
    public void refreshTrack() {
        audioTrack = AudioUtils.getPlayer();
        if (audioTrack == null) {
            Logger.info(getName(), "track is null");
        }
    }

}
