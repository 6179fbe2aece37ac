/*
 * Pulls audio input in blocks of up to 44 samples while AudioControl reports receiving, copies
 * each non-empty block onto decodeManager.sampleQueue, and after every read checks decodeManager
 * to decide whether to hand control back. The whole loop body runs inside AudioControl.lock, so
 * pause can notify the other thread waiting on that lock and then wait itself. SendThread notifies
 * and waits on the same lock in turn, so the two threads take turns.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.audio.AudioControl;
import com.cylalix.audio.driver.core.VI.input.AudioInput;
import com.cylalix.audio.driver.core.VI.reflect.DataRecorder;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.LogUtil;
import com.cylalix.audio.driver.core.VI.util.TimeStat;

public class ReceiveThread extends Thread {

	private static final String TAG = "ReceiveThread";

	private AudioInput input = new AudioInput();

	//状态控制
	public static final int STATE_RECEIVING = 1; //接收中

	public static final int STATE_WAITING = -1; //等待
	public static final int STATE_IDLE = 0; //空闲

	private int resultCode = -1;
	private DecodeManager decodeManager = null;
	private boolean enabled = false;
	private int bufferSize = 44;
	private int receiveState = 0;
	/**
	 * Every read reuses this buffer, so dispatchSamples must copy each block out before queuing
	 * it, or later reads would overwrite data still in the queue.
	 */
	short[] readBuffer = new short[bufferSize]; //缓冲区

	private volatile boolean stopRequested = false;

	public ReceiveThread(DecodeManager dm) {
		decodeManager = dm;
	}

	private void dispatchSamples(int len) {
		// Samples go forward only while decodeManager.decodeState is 0. Otherwise, or when the
		// read returned zero or a negative code, the block is dropped and receivedLength stays
		// unchanged.
		if(decodeManager.decodeState==0 && len >0){
		decodeManager.receivedLength += len;
		short[] tmpDataBuf = new short[len]; //记录有效长度
		System.arraycopy(readBuffer, 0, tmpDataBuf, 0, len);

		if (Config.dumpMode != Config.DUMP_NONE) {
			try {
				DataRecorder.record(tmpDataBuf.clone());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TimeStat.pushSamples();

		synchronized (decodeManager.sampleQueue) {	//发数据给FindThread线程
			decodeManager.sampleQueue.add(tmpDataBuf);
			decodeManager.sampleQueue.notify();
		}
		}
	}

	//是否重发帧
	private boolean checkResendFrame() {
		if (decodeManager.decodeState == 2) {
			LogUtil.error(TAG, "处理重发帧,暂停接收线程");
			pause();
			return true;
		}

		return false;
	}

	//是否重发
	private boolean checkResend() {
		if (decodeManager.getStatus() == 4) {
			LogUtil.error(TAG, "处理重发,暂停接收线程");
			pause();
			return true;
		}

		return false;
	}

	private void checkTimeout() {
		if (decodeManager.getStatus() == 3) {
			LogUtil.debug(TAG, "do Timeout!");
			AudioControl.setReceiving(false);
			LogUtil.error(TAG, "通讯超时");
			TimeStat.receiveEnd();
			TimeStat.roundEnd();
			pause();
		}
	}

	private void checkDecodeSuccess() {
		if (decodeManager.decodeState == 1) {
			LogUtil.debug(TAG, "decode success");
			decodeManager.setStatus(1);

			TimeStat.receiveEnd();
			TimeStat.roundEnd();
			pause();
		}
	}

	//唤醒发送线程并等待（调用时已持有锁）
	private void pause() {
		// Needs AudioControl.lock held, as every caller here runs inside run's synchronized block;
		// without it, notify and wait throw IllegalMonitorStateException.
		AudioControl.lock.notify();

		try {
			setReceiveState(STATE_WAITING);
			AudioControl.lock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioInput getInput() {
		return input;
	}

	public synchronized void setReceiveState(int type) {
		receiveState = type;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public synchronized int getReceiveState() {
		return receiveState;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public int getResultCode() {
		return resultCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void run() {
		while (!stopRequested) {

			synchronized (AudioControl.lock) {
				if (!AudioControl.isReceiving()) {
					try {
						setReceiveState(STATE_WAITING);
						AudioControl.lock.wait();
						setReceiveState(STATE_RECEIVING);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				TimeStat.receiveStart();

				//等待录音对象空闲
				synchronized (AudioControl.recorder) {}

				// ret is at most bufferSize and is passed on unchanged; a non-positive value is
				// still counted as a read but queues nothing.
				int ret = input.read(readBuffer, 0, bufferSize);

				if (ret > 0) {
					TimeStat.readCount++;

					if (TimeStat.readCount % 2000 == 0) {
						LogUtil.debug(TAG, "read buffer:" + ret);
					}
				}else {
					TimeStat.readCount++;
					if(TimeStat.readCount%2000 ==0)
					{
						LogUtil.debug(TAG, "read buffer:" + ret);
					}	
					}

				dispatchSamples(ret);

				// A resend condition pauses and skips the other two checks. Otherwise success and
				// timeout are both tested, and the timeout check reads the status again after any
				// pause from the success check returns.
				if (!checkResendFrame() && !checkResend()) {
					checkDecodeSuccess();
					checkTimeout();
				}
			}
		}
	}
}
