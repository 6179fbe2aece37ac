/*
 * Plays the latest queued payload through the playback source, then hands the audio lock to the
 * receiving side. run waits until the owner's state is 0 and a payload is pending, writes it in a
 * loop while the track is playing, stops the track and calls endSendCycle. endSendCycle enables
 * audio input, notifies trackLock and waits until the receiver pauses and notifies back.
 */
package com.cylalix.audio.driver.core.decode;

import java.util.LinkedList;

import android.os.Process;

import com.cylalix.audio.driver.core.internal.util.AudioLogger;
import com.cylalix.audio.driver.core.internal.util.Config;
import com.cylalix.audio.driver.core.internal.util.DecodeTimer;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.device.PlaybackSource;

/**
 * 发送线程,把待发送的采样数据写入播放通道。
 */
public class SendThread extends Thread {
	
	private LinkedList pending = new LinkedList();
	private int sendStatus = -1;
	DecodeManager owner = null;
	int loopCount = 0;
	private PlaybackSource audioTrack = AudioUtils.getTrackAccess();
	private String LOG_TAG = "SendThread";

	public SendThread(DecodeManager manager) {
		this.owner = manager;
	}

	/**
	 * Called while holding trackLock: enabling audio and notifying lets ReceiveThread read, and
	 * wait releases the lock until the receiver's pauseAndWait notifies back.
	 */
	private void endSendCycle() {
		AudioUtils.setEnabled(true);
		
		DecodeTimer.markSendEnd();
		DecodeTimer.markReceiveStart();
		
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getSendStatus() {
		return sendStatus;
	}
	
	/**
	 * Replaces any unsent payload, so only the latest is kept; there is no notify, and run picks
	 * the payload up through its 2 ms timed wait.
	 */
	public synchronized void enqueue(short[] payload) {
		synchronized (pending) {
			pending.clear();
			pending.add(payload);
			return;
		}
	}

	public void refreshTrack() {
		audioTrack = AudioUtils.getTrackAccess();
		if (null == audioTrack) {
			AudioLogger.warn(getName() , "track is null");
		}
	}
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		short[] payload = null;
		while (true) {
			++this.loopCount;
			if ((this.owner.getState() != 0)) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}

			synchronized (pending) {

				if (pending.size() == 0) {
					try {
						pending.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The track is fetched lazily; a null track, or one with status -1, skips this
				// pass before the payload is polled, so the payload stays queued.
				if (audioTrack == null) {
					audioTrack = AudioUtils.getTrackAccess();
					continue;
				}
				if (audioTrack.getStatus() == -1) {
					continue;
				}
				payload = (short[]) pending.poll();
			}


			if ((audioTrack == null) || (audioTrack.getStatus() == -1)
					|| (payload == null)) {
				continue;
			}
            int idx = 0;

            synchronized (AudioUtils.trackLock) {
                AudioLogger.debug(LOG_TAG, "send");
                DecodeTimer.markSendStart();
                DecodeTimer.markRoundStart();

                // Each send resets the manager's errorCount and communication status to 0 before
                // playback starts.
                this.owner.errorCount = 0;
                this.owner.setCommStatus(0);
                audioTrack.play();
                int length = payload.length;

                int writtenToTrack = 0;
                int writtenRet = 0;

                int totalWritten = payload.length;
                // write may accept fewer samples than asked for, so the offset advances by each
                // return value; a return of -3 or -2 ends the loop, and so does the track leaving
                // play state 3.
                while ((writtenToTrack < totalWritten)
                        && (audioTrack != null)
                        && (audioTrack.getPlayState() == 3)) {

                    writtenRet = audioTrack.write(payload, idx + writtenToTrack, totalWritten - writtenToTrack);
                    AudioLogger.debug(LOG_TAG , "writeRet:" + writtenRet);
                    if ((-3 == writtenRet) || (-2 == writtenRet)) {
                        break;
                    }
                    writtenToTrack += writtenRet;
                }
                audioTrack.flush();
                // Config.sendDelay, in milliseconds, keeps the track running after the flush
                // before it is stopped.
                if (Config.sendDelay > 0) {
                    try {
                        Thread.sleep(Config.sendDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                audioTrack.stop();

                this.endSendCycle();
            }
		}
	}

}
