/*
 * Reads audio in 44-sample chunks on its own thread and passes them to the decoder. Each pass
 * holds AudioUtils.trackLock; while audio is disabled, the thread waits on that lock until
 * notified. Each chunk read is copied and queued on owner.dataQueue while owner.state is 0. The
 * owner's state and status codes then decide whether to hand control back: resend (state 2),
 * retransmit (status 4), success (state 1) or timeout (status 3) notifies trackLock and waits, so
 * the thread alternates with whatever waits on the same lock.
 */
package com.cylalix.audio.driver.core.II.decode;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.record.AudioSource;
import com.cylalix.audio.driver.core.II.storage.FileUtilsReflect;
import com.cylalix.audio.driver.core.II.utils.AudioConstants;
import com.cylalix.audio.driver.core.II.utils.Logger;
import com.cylalix.audio.driver.core.II.utils.TimeStats;

public class ReceiveThread extends Thread {
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_NONE = 0;
	private static final String logTag = "ReceiveThread";
	private int readResult = RESULT_ERROR;
	private AudioSource reader = new AudioSource();
	private DecodeManager owner = null;
	private boolean paused = false;
	private int chunkSize = 44;
	private int state = 0;
	short[] chunk = new short[chunkSize];
	private volatile boolean stopRequested = false;

	public ReceiveThread(DecodeManager owner) {
		this.owner = owner;
	}

	/**
	 * Acts only while owner.state is 0 and the read returned samples. The samples are copied into
	 * a fresh array of exactly that size, because chunk is reused by the next read. The copy is
	 * queued with notify, waking a consumer waiting on the queue, and owner.errorCount grows by
	 * the number of samples queued.
	 */
	private void deliverChunk(int readSize) {
		if ((owner.state == 0) && (readSize > 0)) {
			owner.errorCount = owner.errorCount + readSize;
			short[] deliver = new short[readSize];
			System.arraycopy(chunk, 0, deliver, 0, deliver.length);
			if (AudioConstants.dumpMode != AudioConstants.DUMP_NONE) {
				try {
					FileUtilsReflect.appendData(deliver.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			TimeStats.deliverStart();
			synchronized (owner.dataQueue) {
				owner.dataQueue.add(deliver);
				owner.dataQueue.notify();
			}
		}
	}

	private boolean handleResendFrame() {
		if (owner.state == 2) {
			Logger.info(logTag, "处理重发帧,暂停接收线程");
			pauseReceive();
			return true;
		}
		return false;
	}

	private boolean handleRetransmit() {
		if (owner.getStatus() == 4) {
			Logger.info(logTag, "处理重发,暂停接收线程");
			pauseReceive();
			return true;
		}
		return false;
	}

	private void handleTimeout() {
		if (owner.getStatus() == 3) {
			Logger.debug(logTag, "do Timeout!");
			AudioUtils.setEnabled(false);
			Logger.info(logTag, "通讯超时");
			TimeStats.receiveEnd();
			TimeStats.cycleEnd();
			pauseReceive();
		}
	}

	private void handleDecodeSuccess() {
		if (owner.state == 1) {
			Logger.debug(logTag, "decode success");
			owner.setStatus(1);
			TimeStats.receiveEnd();
			TimeStats.cycleEnd();
			pauseReceive();
		}
	}

	/**
	 * Must run while holding AudioUtils.trackLock, as notify and wait require. It wakes the thread
	 * waiting on the lock and blocks, with state -1, until notified back.
	 */
	private void pauseReceive() {
		AudioUtils.trackLock.notify();
		try {
			setState(-1);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioSource getReader() {
		return reader;
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public synchronized int getRunState() {
		return state;
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	public int getReadResult() {
		return this.readResult;
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void run() {
		// stopRequested is checked only between passes, so a thread blocked on trackLock leaves
		// only after it is notified.
		while (!stopRequested) {
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isEnabled()) {
					try {
						setState(-1);
						AudioUtils.trackLock.wait();
						setState(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				TimeStats.readStart();
				// The empty block only waits until no other thread holds recordLock before the
				// read.
				synchronized (AudioUtils.recordLock) {
				}
				int readSize = reader.read(chunk, 0, chunkSize);
				if (readSize > 0) {
					TimeStats.readCount++;
					if (TimeStats.readCount % 2000 == 0) {
						Logger.debug(logTag, "read buffer:" + readSize);
					}
				} else {
					TimeStats.readCount++;
					if (TimeStats.readCount % 2000 == 0) {
						Logger.debug(logTag, "read buffer:" + readSize);
					}
				}
				deliverChunk(readSize);
				// A resend or retransmit pause skips the success and timeout checks for this pass.
				if (handleResendFrame()) {
					continue;
				}
				if (handleRetransmit()) {
					continue;
				}
				handleDecodeSuccess();
				handleTimeout();
			}
		}
	}
}
