/*
 * Plays the newest queued sample buffer through the AudioPlayer from AudioUtils, then hands
 * control to the receiving side. The loop idles in 2 ms steps while the session is busy or the
 * queue is empty, and in 20 ms steps while the player's write status is -1. Playback runs under
 * AudioUtils.trackLock: it resets the session index and result, writes the buffer, and releases
 * the player. It then sets AudioUtils running and waits on trackLock until the receiver's pause
 * notifies it.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.dovila.audio.AudioPlayer;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.decoder.util.Profiler;

import java.util.LinkedList;

public class SendThread extends Thread {
    private LinkedList sendQueue = new LinkedList();
    private int status = -1;
    DecodeSession session = null;
    int loopCount = 0;
    private AudioPlayer track;
    private String logTag;

    {
        this.track = null;
        this.logTag = "SendThread";
    }

    public SendThread(DecodeSession decodeSession) {
        this.track = AudioUtils.getPlayer();
        this.session = decodeSession;
    }

    /**
     * Called while holding trackLock. Setting running before notify lets the receiver leave its
     * wait with isRunning true. The following wait releases the lock so the receiver can read, and
     * this thread resumes only when notified again.
     */
    private void finishSend() {
        AudioUtils.setRunning(true);
        Profiler.markSendEnd();
        Profiler.markWaitEnd();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Clears the queue first, so only the newest buffer waits and an unsent older buffer is
     * dropped. No notify is sent; run finds the buffer within its 2 ms timed wait.
     */
    public synchronized void enqueue(short[] samples) {
        synchronized (this.sendQueue) {
            this.sendQueue.clear();
            this.sendQueue.add(samples);
        }
    }

    public void refreshTrack() {
        this.track = AudioUtils.getPlayer();
        if (this.track == null) {
            Logger.info(getName(), "track is null");
        }
    }

    @Override
    public void run() {
        while (true) {
            this.loopCount++;
            if (this.session.getBusy() != 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                short[] samples = null;
                synchronized (this.sendQueue) {
                    if (this.sendQueue.size() == 0) {
                        try {
                            this.sendQueue.wait(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A missing player is fetched again and the pass restarts; continue also
                    // leaves the queue's monitor.
                    if (this.track == null) {
                        this.track = AudioUtils.getPlayer();
                        continue;
                    }
                    // While the write status is -1, the buffer stays queued for a later pass.
                    samples = this.track.getWriteStatus() != -1 ? (short[]) this.sendQueue.poll() : null;
                }
                if (this.track == null || this.track.getWriteStatus() != -1) {
                    if (samples != null && this.track != null) {
                        synchronized (AudioUtils.trackLock) {
                            Logger.debug(this.logTag, "send");
                            Profiler.markWriteStart();

                            Profiler.markWriteEnd();
                            this.session.index = 0;
                            this.session.setResult(0);
                            this.track.beginWrite();
                            int length = samples.length;
                            int offset = 0;
                            int written;
                            // offset advances by each write's return value while getState()
                            // returns 3. A return of -2 or -3 ends the loop early, leaving the
                            // rest of the buffer unwritten.
                            for (; offset < length && this.track != null && this.track.getState() == 3;
                                    offset += written) {
                                written = this.track.write(samples, offset, length - offset);
                                Logger.debug(this.logTag, "writeRet:" + written);
                                if (-3 == written || -2 == written) {
                                    break;
                                }
                            }
                            this.track.endWrite();

                            if (AudioConfig.playDelay > 0) {
                                try {
                                    Thread.sleep((long) AudioConfig.playDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            this.track.release();
                            finishSend();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
