/*
 * Plays queued audio packets, then hands control to the receive side. run polls every 2 ms until
 * the owner's state is 0 and a packet is queued. Then, holding AudioUtils.recordLock, it resets
 * the owner's decodeIndex and result, writes the packet to the player, and stops the player.
 * Finally it calls resetAndWait, which marks audio as running, notifies the receive thread and
 * waits for it to notify back.
 */
package com.cylalix.audio.driver.core.decode2;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.III.media.AudioPlayer;
import com.cylalix.audio.driver.core.III.media.AudioUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.DecodeTiming;
import com.cylalix.audio.driver.core.III.util.Log2;

import java.util.LinkedList;

/**
 * 发送音频帧的线程
 */
public class SendThread extends Thread {

    /**
     * Holds at most one packet, because enqueue clears it before adding.
     */
    private LinkedList sendQueue = new LinkedList(); // 发送队列

    private int sendState = -1;
    DecodeManager owner = null;
    int loopCount = 0;

    private AudioPlayer audioTrack = AudioUtils.getPlayer();
    private String threadName = "SendThread";



    /**
     * Called while holding recordLock. setRunning(true) comes before notify so the woken receive
     * thread does not park again in its not-running wait; this thread then blocks until the
     * receive thread notifies in its own wait step.
     */
    private void resetAndWait() {
        AudioUtils.setRunning(true);
        DecodeTiming.endSend();
        DecodeTiming.startReceive();
        AudioUtils.recordLock.notify();// 触发录音线程
        try {
            AudioUtils.recordLock.wait();// 闭环锁
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public int getSendState() {
        return sendState;
    }

    /**
     * Replaces any unsent packet with the new one. No notify is sent, so run picks the packet up
     * after its 2 ms timed wait.
     */
    public synchronized void enqueue(short[] activePackage) {
        synchronized (sendQueue) {
            sendQueue.clear();
            sendQueue.add(activePackage);
        }
    }

    public void refreshTrack() {
        audioTrack = AudioUtils.getPlayer();
        if (audioTrack == null) {
            Log2.error(getName(), "track is null");
        }
    }

    public SendThread(DecodeManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Android's urgent audio priority level, so writes to the player are not held up by other
        // work.
        android.os.Process.setThreadPriority(-19);

        while (true) {

            loopCount++;
            if (owner.getState() != 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            short[] data;
            synchronized (sendQueue) {
                if (sendQueue.size() == 0)
                    try {
                        sendQueue.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                // With no player yet, fetch one and retry. With state -1, the packet stays queued
                // for a later pass, because poll has not run yet.
                if (audioTrack == null) {
                    audioTrack = AudioUtils.getPlayer();
                    continue;
                }
                if (audioTrack.getState() == -1) {
                    continue;
                }
                data = (short[]) sendQueue.poll();

            }

            if (audioTrack != null && audioTrack.getState() == -1) {
                continue;
            }
            if (data != null && audioTrack != null) {
                synchronized (AudioUtils.recordLock) {
                    
                    Log2.debug(threadName, "send");
                    DecodeTiming.startSend();
                    DecodeTiming.startTotal();
                    owner.decodeIndex = 0;
                    owner.setResult(0); // 初始化
                    audioTrack.play();
                    
                    int frameSize = data.length;
                    int writeRet;
                    int off = 0;
                    int length = data.length;

                    // write returns the number of samples written or an error code. The loop
                    // advances off until the packet is done, stops on either of the two error
                    // codes, and also stops if the player leaves the playing state.
                    while (off < frameSize && audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        int offset = off;
                         writeRet = audioTrack.write(data, offset, length
                                - off);
                         Log2.debug(threadName, "writeRet:" + writeRet);
                         if (AudioTrack.ERROR_INVALID_OPERATION == writeRet || AudioTrack.ERROR_BAD_VALUE == writeRet) {
                             break;
                         } 
                        off += writeRet;
                    }
                    audioTrack.flush();

                    // Waits AudioConfig.sendDelay milliseconds after flush before stopping the
                    // track.
                    if (AudioConfig.sendDelay > 0) {
                        try {
                            Thread.sleep(AudioConfig.sendDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    audioTrack.stop();

                    resetAndWait();
                }
            }

        }
    }
}
