/*
 * Plays the most recently submitted sample buffer through the shared track, then hands
 * AudioControl.lock to the receiver and waits. submit keeps one pending buffer. run polls it,
 * writes it to the track while holding the lock, sets the receiving flag, notifies, and blocks
 * until ReceiveThread's pause notifies back.
 */
package com.cylalix.audio.driver.core.VI.thread;

import java.util.LinkedList;

import android.media.AudioTrack;
import android.os.Process;

import com.cylalix.audio.driver.core.VI.audio.AudioControl;
import com.cylalix.audio.driver.core.VI.audio.TrackPlayer;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.LogUtil;
import com.cylalix.audio.driver.core.VI.util.TimeStat;

public class SendThread extends Thread {
	private LinkedList pending = new LinkedList();
	private int status = -1;
	private TrackPlayer track = AudioControl.getTrack();
	private String tag = "SendThread";
	DecodeManager decodeManager = null;
	int loopCount = 0;

	public SendThread(DecodeManager dm) {
		decodeManager = dm;
	}
	
	//发送完成后唤醒接收线程并等待（调用时已持有锁）
	private void waitForReply() {
		// Set before notify, so the woken ReceiveThread skips its own wait and starts reading at
		// once.
		AudioControl.setReceiving(true);
		TimeStat.sendEnd();
		TimeStat.waitReplyStart();
		AudioControl.lock.notify();

		try {
			AudioControl.lock.wait();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	public int getStatus() {
		return this.status;
	}

	/**
	 * Replaces instead of queuing: submitting A then B before run polls leaves only B. No notify
	 * is sent; run picks up the buffer within its 2 ms timed wait.
	 */
	public synchronized void submit(short[] buffer) {
		synchronized (pending) {
			pending.clear();
			pending.add(buffer);
		}
	}
	
	public void refreshTrack() {
		track = AudioControl.getTrack();

		if (track == null) {
			LogUtil.error(getName(), "track is null");
		}
	}

	@Override
	public void run() {
		// -19 is Android's urgent-audio thread priority.
		Process.setThreadPriority(-19);
		short[] sendData = null;
		while (true) {
			loopCount++;
			// Any nonzero send state from decodeManager holds sending off, rechecked every 2 ms.
			if (decodeManager.getSendState() != 0) {
				try {
					sleep(2);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				continue;
			}
			synchronized (pending) {
				if (pending.size() == 0) {
					try {
						pending.wait(2);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				if (track == null) {
					track = AudioControl.getTrack();

					continue;
				}
				if (track.getState() == -1) {
					// Nothing is polled while the track state is -1, so the buffer stays pending.
					continue;
				}

				sendData = (short[]) pending.poll();

				if ((track != null && track.getState() == -1) || sendData == null || track == null) {
					continue;
				}
			}
			
			synchronized (AudioControl.lock) {
				LogUtil.debug(tag, "send");
				TimeStat.sendStart();
				TimeStat.playStart();
				decodeManager.decodeIndex = 0;
				decodeManager.setStatus(0);

				track.play();

				int sendLen = sendData.length;

				int dataPointer = 0 + 0;

				int dataLen = sendData.length;

				// write may take only part of the buffer, so dataPointer advances by its return
				// value: 1000 shorts with a first return of 600 leave 400 for the next write. The
				// loop also ends once playback stops.
				while (dataPointer < dataLen && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					
					int ret = track.write(sendData, 
							dataPointer + 0, dataLen - dataPointer);
					
					LogUtil.debug(tag, "writeRet:" + ret);

					if (AudioTrack.ERROR_INVALID_OPERATION == ret || AudioTrack.ERROR_BAD_VALUE == ret) {
						break;
					}
					
					dataPointer += ret;
				}
					
				track.flush();

				if(Config.sendDelay>0)
				{
					try{
						Thread.sleep(Config.sendDelay);
					}catch(InterruptedException e1){
						e1.printStackTrace();
					}	
				}		
					
				track.stop();
				waitForReply();
			}
		}
	}
}
