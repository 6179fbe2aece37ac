/*
 * Carries commands and replies over a connected BluetoothSocket. The constructor starts a
 * ReceiveThread that queues raw read chunks in the static receiveCache and notifies waiters. It
 * also starts a CcidThread that assembles chunks into frames via getResponse and queues their
 * payloads in ccidCache. transCommand clears both caches, writes the command, then polls
 * Protocols.getNextCCID until it is positive or the static timeout passes. The caches and timeout
 * are static, so all instances share them; disconnect clears receive_state, which stops both loops
 * at their next check.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class CommThread extends Thread {
	private static final String TAG = "CommThread";
	private BluetoothSocket socket;
	private boolean state = true;
	private boolean receive_state = false;
	private InputStream in;
	private OutputStream out;
	public static Handler handler;
	/**
	 * Limit in ms for getResult; the four-argument transCommand overwrites it, and the new value
	 * stays for later calls.
	 */
	public static long timeout = 3000;
	private long waitS;

	public static final long TIME_UNIT_IN_SLEEP = 1000;
	public static final long TIME_UNIT_DELAY_IN_COMM = 10;
	private static LinkedList<byte[]> sendCache = new LinkedList<byte[]>();
	/**
	 * One array per socket read; code synchronizes on the queue itself both to drain whole chunks
	 * and to wait for and notify new data.
	 */
	private static LinkedBlockingQueue<byte[]> receiveCache = new LinkedBlockingQueue<byte[]>();
	/**
	 * Frame payloads produced by CcidThread, cleared at the start of each transCommand.
	 */
	public static LinkedBlockingQueue<byte[]> ccidCache = new LinkedBlockingQueue<byte[]>();

	private static long _receive_sleep_time = TIME_UNIT_DELAY_IN_COMM;

	public CommThread(BluetoothSocket socket) {
		this.socket = socket;

		// Both reader threads start only if both streams were obtained; on IOException neither
		// runs and receive_state stays false.
		try {
			in = this.socket.getInputStream();
			out = this.socket.getOutputStream();
			receive_state = true;
			new CcidThread().start();
			new ReceiveThread().start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class CcidThread extends Thread {
		CcidThread() {
			this.setName("CCIDThread");
		}

		public void run() {
			while (receive_state) {
				try {
					byte[] resp = new byte[2048];
					// Payload frames come back shifted to the start, e.g. 20 for a 30-byte frame,
					// and only that prefix is queued; -1 and -3 are dropped, while 10-byte wait or
					// stop headers are queued as they are.
					int length = getResponse(resp);
					if (length > 0) {
						ccidCache.add(arraysCopyOfRange(resp, 0, length));
					}

					try {
						Thread.sleep(TIME_UNIT_DELAY_IN_COMM);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception closes the socket, and the loop then ends because disconnect
					// cleared receive_state.
					disconnect();
				}
			}
		}
	}

	class ReceiveThread extends Thread {
		ReceiveThread() {
			this.setName("receiveThread");
		}

		public void run() {
			byte[] receivedatabuf;
			int len;

			try {
				while (receive_state) {
					receivedatabuf = new byte[2048];
					// receiveBytes returns 0 when read yields nothing or end of stream, so an
					// empty array is queued in that case.
					len = receiveBytes(receivedatabuf);

					synchronized (receiveCache) {
						receiveCache.add(arraysCopyOfRange(receivedatabuf, 0, len));
						receiveCache.notifyAll();
					}

					try {
						Thread.sleep(_receive_sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.d(TAG, "receive thread died.");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				disconnect();
			} finally {
				try {
					synchronized (receiveCache) {
						// A two-byte chunk plus notifyAll wakes a CcidThread blocked in
						// getResponse, which then sees receive_state false and returns -1.
						receiveCache.add(new byte[] { 1, 1 });
						receiveCache.notifyAll();
					}
					if (!receiveCache.isEmpty())
						receiveCache.remove();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Copies original[from, to) into a new array of length to - from, zero-padding past the end of
	 * original; from 0 to 5 on a 2048-byte buffer gives its first 5 bytes.
	 */
	private static byte[] arraysCopyOfRange(byte[] original, int from, int to) {
		if (from > to)
			throw new IllegalArgumentException();

		int originalLength = original.length;
		if (from < 0 || from > originalLength)
			throw new ArrayIndexOutOfBoundsException();

		int newLength = to - from;
		int copyLength = Math.min(newLength, originalLength - from);

		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0, copyLength);

		return copy;
	}

	/**
	 * Only the first call while receive_state is true closes the socket; later calls return at
	 * once.
	 */
	public void disconnect() {
		if (!receive_state)
			return;

		receive_state = false;

		if (null == this.socket)
			return;

		try {
			if (null != this.socket) {
				this.socket.close();
				this.socket = null;
			}

			Log.d(TAG, "bluetooth socket closed!");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Takes whole chunks from the head while they fit; chunks of 6 and 8 bytes into a 10-byte
	 * buffer return 6 and leave the 8-byte chunk queued.
	 */
	public int receive(byte[] readBuff) {
		synchronized (receiveCache) {
			int buffTotalLength = 0;
			while (receiveCache.size() > 0) {
				byte[] cacheData = receiveCache.peek();
				if (cacheData == null || cacheData.length + buffTotalLength > readBuff.length)
					break;

				System.arraycopy(cacheData, 0, readBuff, buffTotalLength, cacheData.length);
				buffTotalLength += cacheData.length;

				receiveCache.remove();
			}
			return buffTotalLength;
		}

	}

	public int receiveBytes(byte[] bs) throws IOException {
		int number = this.in.read(bs);
		if (number > 0) {
			Log.d(TAG, "receive:" + Utils.bytesToHexString(bs, number));
			return number;
		}
		return 0;
	}

	/**
	 * Appends after index and returns the new fill level, so getResponse passes the previous
	 * result back in to keep building one frame.
	 */
	public int receiveToResult(byte[] buff, int index, boolean isRecurrence) {
		synchronized (receiveCache) {
			int buffTotalLength = index;
			while (receiveCache.size() > 0) {
				byte[] cacheData = receiveCache.peek();
				if (cacheData == null || cacheData.length + buffTotalLength > buff.length)
					break;

				System.arraycopy(cacheData, 0, buff, buffTotalLength, cacheData.length);
				buffTotalLength += cacheData.length;

				receiveCache.remove();
			}
			return buffTotalLength;
		}

	}

	/**
	 * Empty, since all reading happens in the two threads the constructor starts.
	 */
	@Override
	public void run() {
	}

	/**
	 * Writes in flushed blocks of 106 bytes, e.g. 250 bytes go out as 106, 106 and 38; write
	 * errors are only logged, and the result is 0 in every case.
	 */
	public int send(byte[] data, int offset, int dataLen) {
		try {
			while (dataLen >= 106) {
				out.write(data, offset, 106);
				out.flush();
				offset += 106;
				dataLen -= 106;
			}
			if (dataLen > 0) {
				out.write(data, offset, dataLen);
				out.flush();
			}
			Log.d("CommThread", "data send over");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Synchronized so only one command per instance waits for its reply; clearing both caches
	 * first keeps leftovers of an earlier exchange from being taken as this reply.
	 */
	public synchronized int transCommand(byte[] sendBuff, int sendLen, byte[] respBuf) {
		receiveCache.clear();
		ccidCache.clear();

		Log.d("CommThread", "sendData:" + Utils.bytesToHexString(sendBuff, sendLen));

		send(sendBuff, 0, sendLen);

		return getResult(respBuf);
	}

	public synchronized int transCommand(byte[] sendBuff, int sendLen, byte[] respBuf,long timeOut) {
		CommThread.timeout = timeOut;
		return transCommand(sendBuff, sendLen, respBuf);
	}

	/**
	 * Returns the first positive value of Protocols.getNextCCID, or -3 once timeout has passed
	 * since waitS. getResponse restarts waitS on each wait frame, so wait frames also extend this
	 * deadline.
	 */
	private int getResult(byte[] respBuf) {
		waitS = SystemClock.elapsedRealtime();

		int ccid;
		do {
			// 超时判断 (-3: timeout)
			if (SystemClock.elapsedRealtime() - waitS > timeout) {
				return -3;
			}

			ccid = Protocols.getNextCCID(respBuf);
		} while (ccid <= 0);

		return ccid;
	}

	// Frames start with a 10-byte CCID header; -3 means timeout, -1 means error
	private int getResponse(byte[] respBuf) {
		byte[] tmps = new byte[1024];
		synchronized (receiveCache) {
			// Waits without a limit for ReceiveThread; at shutdown, the chunk ReceiveThread adds
			// on exit is what releases this wait.
			if (receiveCache.size() == 0)
				try {
					receiveCache.wait();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		}

		// 被关闭蓝牙
		if (!receive_state) {
			if (!receiveCache.isEmpty())
				receiveCache.remove();

			return -1;
		}

		Long time = SystemClock.elapsedRealtime();
		int len = 0;

		// 等待帧接收完全
		do {
			// The 10-byte header must be complete within 3 s of the first chunk, or -3 is
			// returned.
			if (SystemClock.elapsedRealtime() - time > 3 * TIME_UNIT_IN_SLEEP) {
				return -3;
			}

			len = receiveToResult(respBuf, len, false);

			if (len >= 10) {
				while (len >= 10) {
					// 处理等待帧
					if (respBuf[0] == (byte) 0x80 && respBuf[7] == (byte) 0x80) {
						Log.d(TAG, "处理等待帧!");
						len -= 10;
						System.arraycopy(respBuf, 10, respBuf, 0, len);
						waitS = SystemClock.elapsedRealtime();
					} else
						break;
				}
			}

		} while (len < 10);

		if (len == 10 && respBuf[0] == (byte) 0x80 && respBuf[7] == (byte) 0x80) {
			Log.d(TAG, "comeWaitData:" + Utils.bytesToHexString(respBuf, len));
			Log.d(TAG, "处理等待帧!");
			return 10;
		}

		if (len == 10 && respBuf[0] == (byte) 0x81) {
			Log.d(TAG, "comeStopData:" + Utils.bytesToHexString(respBuf, len));
			Log.d(TAG, "处理停止帧!");
			return 10;
		}

		// dataRemain counts payload bytes still missing after the header: dataLen 20 with 18 bytes
		// buffered leaves 12.
		int dataLen = CCID.calDataLen(len, tmps, respBuf);
		int dataRemain = dataLen - (len - 10);

		Log.d(TAG, "responseDL:" + dataLen + "   dataRemain:" + dataRemain + "  index:" + len);
		while (dataRemain > 0) {
			synchronized (receiveCache) {
				try {
					if (receiveCache.size() == 0)
						receiveCache.wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			len = receiveToResult(respBuf, len, true);

			dataRemain = dataLen - (len - 10);
			Log.d(TAG, "responseDL:" + dataLen + "   dataRemain:" + dataRemain + "  index:" + len);

			if (SystemClock.elapsedRealtime() - waitS >= 3 * TIME_UNIT_IN_SLEEP) {
				Log.d(TAG, "接收数据3S超时");
				return -3;
			}
		}

		// More bytes arrived than dataLen allows, which is reported as -1.
		if (dataRemain < 0) {
			Log.e(TAG, "Calculate dataRemain error!");
			return -1;
		}

		Log.d(TAG, "comeData:" + Utils.bytesToHexString(respBuf, len));

		len -= 10;

		// Drops the header so the payload starts at index 0, and returns the payload length.
		System.arraycopy(respBuf, 10, respBuf, 0, len);

		Log.d(TAG, "RecvData3: " + Utils.bytesToHexString(respBuf, len) + " Len: " + len);

		return len;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			this.disconnect();
		} finally {
			super.finalize();
		}
	}
}
