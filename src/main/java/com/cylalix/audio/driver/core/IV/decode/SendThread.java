/*
 * Plays queued sample buffers through the shared audio track, then hands control to the receiving
 * side. enqueue keeps only the newest buffer. run() idles while the manager's state is not 0,
 * takes the pending buffer and writes it under AudioUtils.trackLock. finishWrite then marks audio
 * running and waits on trackLock until notified, such as by ReceiveThread's pause, so each send is
 * followed by a receive round.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.media.AudioTrack;
import android.os.Process;

import com.cylalix.audio.driver.core.IV.audio.AudioOutput;
import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.SyncLock;

import java.util.LinkedList;

public class SendThread extends Thread {

    /**
     * Holds at most one buffer, since enqueue clears the list before adding.
     */
    private LinkedList pendingSamples = new LinkedList();

    private int lastResult = -1;

    DecodeManager owner = null;

    public SendThread(DecodeManager dm) {
        super();
        this.owner = dm;
    }

    private AudioOutput track = AudioUtils.getTrackPlayer();

    private String TAG = "SendThread";

    /**
     * 获取最新结果
     * @return lastResult
     */
    public int getLastResult() {
        return lastResult;
    }

    /**
     * 发送等待
     * @param s 声音
     */
    public synchronized void enqueue(short[] s) {
        // Clearing first means a buffer not yet sent is replaced by the newer one.
        synchronized (pendingSamples) {
            pendingSamples.clear();
            pendingSamples.add(s);
        }
    }

    public void refreshTrack(){
        track = AudioUtils.getTrackPlayer();
        if(track==null) Logger.error(getName(), "track is null");
    }

    int loopCount = 0;
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (true) {
            loopCount++;
            // Polls every 2 ms while the manager's state is not 0.
            if(owner.getState()!=0){
                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            short[] samples;
            synchronized (pendingSamples) {

                // The wait lasts at most 2 ms, so the null and state checks repeat even without
                // new samples; continue leaves the synchronized block and releases the lock.
                if (pendingSamples.size() == 0) {
                    try {
                        pendingSamples.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                                if (track == null) {
                                    track = AudioUtils.getTrackPlayer();
                                    continue;
                                }
                if (track.getState() == -1) {
                    continue;
                }

                samples = (short[]) pendingSamples.poll();

            }
            if((track!=null&&track.getState()==-1)
                    ||samples==null||track==null) continue;
            synchronized (AudioUtils.trackLock) {
                Logger.debug(TAG, "send");
                SyncLock.beginSend();
                SyncLock.beginRound();
                // Each send starts a new round: pending and status go back to 0 before any audio
                // is written.
                owner.pending = 0;
                owner.setStatus(0);

                track.beginWrite();

                final int _LENGTH = samples.length;
                int rtn;
                int count = 0;
                // write may take fewer samples than asked, so the loop advances by each return
                // until the buffer is done or the track stops playing; e.g. 4410 samples might go
                // as 2048, 2048 and 314.
                while (count < _LENGTH&&track!=null&&track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
                    int delta = _LENGTH - count;
                    rtn = track.write(samples, 0 + count,
                            delta);
                    Logger.debug(TAG,"writeRet:"+rtn);
                    // 如果返回错误码则停止写入
                    if (AudioTrack.ERROR_INVALID_OPERATION == rtn || AudioTrack.ERROR_BAD_VALUE == rtn) {
                        break;
                    }
                    count = count + rtn;
                }
                track.endWrite();

                if (Config.sendDelay > 0) {
                    try {
                        sleep(Config.sendDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                track.finishPlayback();
                finishWrite();
            }


        }
    }

    /**
     * Must hold trackLock. setRunning(true) keeps ReceiveThread from waiting at the top of its
     * loop, notify wakes it if it is waiting, and wait releases trackLock so it can read until it
     * pauses and notifies back.
     */
    private void finishWrite() {
        AudioUtils.setRunning(true);
        SyncLock.endSend();
        SyncLock.beginReceive();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
