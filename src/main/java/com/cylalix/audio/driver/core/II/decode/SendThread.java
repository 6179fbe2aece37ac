/*
 * Plays queued audio buffers through the PlaybackThread on a high-priority thread. It sends only
 * while the owner's decode state is 0, and it takes only the newest buffer passed to enqueue.
 * Under AudioUtils.trackLock, it resets the owner's counters, plays the whole buffer, and then, in
 * waitAfterWrite, enables receiving, notifies the lock and waits. The receiving side must notify
 * back before the next send can start.
 */
package com.cylalix.audio.driver.core.II.decode;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.audio.PlaybackThread;
import com.cylalix.audio.driver.core.II.utils.AudioConstants;
import com.cylalix.audio.driver.core.II.utils.Logger;
import com.cylalix.audio.driver.core.II.utils.TimeStats;

public class SendThread extends Thread {
	private LinkedList pendingChunks = new LinkedList();
	private int state = -1;
	DecodeManager owner = null;
	int loopCount = 0;
	private PlaybackThread track = AudioUtils.getDecodeThread();
	private String logTag = "SendThread";

	public SendThread(DecodeManager t) {
		owner = t;
	}

	/**
	 * Must be called holding AudioUtils.trackLock. It wakes the thread waiting on the lock and
	 * blocks until that thread notifies back, so sending and receiving take turns.
	 */
	private void waitAfterWrite() {
		AudioUtils.setEnabled(true);
		TimeStats.writeEnd();
		TimeStats.receiveStart();
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getSendState() {
		return state;
	}

	/**
	 * Clears the queue before adding, so only the newest buffer is kept and any unsent one is
	 * replaced.
	 */
	public synchronized void enqueue(short[] buffer) {
		synchronized (pendingChunks) {
			pendingChunks.clear();
			pendingChunks.add(buffer);
		}
	}

	public void refreshTrack() {
		track = AudioUtils.getDecodeThread();
		if (track == null) {
			Logger.info(getName(), "track is null");
		}
	}

	public void run() {
		android.os.Process.setThreadPriority(-19);
		while (true) {
			loopCount++;
			// While the decode state is not 0, the thread polls every 2 ms.
			if (owner.getDecodeState() != 0) {
				try {
					sleep(2L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			short[] sendBuff = null;
			synchronized (pendingChunks) {
				if (pendingChunks.size() == 0) {
					try {
						// Nothing in this class notifies pendingChunks, so this wait lasts up to 2
						// ms.
						pendingChunks.wait(2L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (track == null) {
					track = AudioUtils.getDecodeThread();
					continue;
				}
				if (track.getTrackState() == -1) {
					continue;
				}
				sendBuff = (short[]) pendingChunks.poll();
			}
			if (((track != null && track.getTrackState() == -1))
					|| sendBuff == null
					|| track == null)
				continue;
			synchronized (AudioUtils.trackLock) {
				Logger.debug(logTag, "send");
				TimeStats.sendStart();
				TimeStats.writeStart();
				owner.pendingCount = 0;
				owner.setStatus(0);
				track.startPlayback();
				int bytesToSend = sendBuff.length;
				int transferLen;
				int offset = 0;
				int len = sendBuff.length;
				// 3: 正在播放
				while ((offset < len) && (track != null)
						&& (3 == track.getPlayState())) {
					transferLen = track.write(sendBuff,
							offset + 0, len - offset);
					Logger.debug(logTag, "writeRet:" + transferLen);
					if (-3 == transferLen) {

						break;
					}
					if (-2 == transferLen) {
						break;
					}
					offset += transferLen;
				}
				track.stopPlayback();
				if (AudioConstants.sendDelay > 0) {
					try {
						sleep(AudioConstants.sendDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				track.finishPlayback();
				waitAfterWrite();
			}
		}
	}
}
