/*
 * Turns filtered, quantized sample blocks into frame bytes in three layers. run moves a block from
 * sampleQueue into samples, then either looks for a sync head or measures the next same-sign run
 * through decodeNext, findNextPeek and measureInterval. Each run length becomes up to three ±1
 * symbols, or a single 0, pushed into bits; parseBits matches sync, data, check and stop patterns
 * on them, and pushDataBit packs data bits into frameBuffer. A finished frame goes to
 * decodeManager.onPushDataFinish and resets the sample window, while a pattern error returns to
 * sync head search, all under run's sampleQueue lock.
 */
package com.cylalix.audio.driver.core.VI.thread;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.VI.audio.AudioControl;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.DataUtil;
import com.cylalix.audio.driver.core.VI.util.DebugInfo;
import com.cylalix.audio.driver.core.VI.util.IntervalStruct;
import com.cylalix.audio.driver.core.VI.util.LogUtil;
import com.cylalix.audio.driver.core.VI.util.TimeStat;

public class SyncDecodeThread extends Thread {

	public LinkedList sampleQueue = null;		//待解码的采样数据块

	//当前解码位置
	protected int readIndex = 0;

	private int lastResult = -1;

	//采样缓冲区长度 8192
	private static final int SAMPLE_BLOCK = 1024*4;
	/**
	 * [readIndex, writeIndex) is the unread part; decodeManager.decodeIndex plus readIndex gives
	 * the position since the last reset, as the log lines print.
	 */
	protected short[] samples = new short[SAMPLE_BLOCK * 2];

	//采样缓冲区中有效数据的末尾
	protected int writeIndex = 0;

	//状态控制
	public static final int STATUS_RESET = -1;

	public static final int STATUS_FOUND = 1;

	public static final int STATUS_SEARCH = 0;

	//每次查找同步头后移的点数
	protected static int searchStep = 12;

	protected int state = 0;

	//当前同步点
	protected IntervalStruct current = new IntervalStruct();

	//记录同步头出现点(包含头和尾信息)
	protected IntervalStruct next = new IntervalStruct();

	//dm (句柄）
	protected DecodeManager decodeManager = null;

	private String tag = "FindThread";

	/**
	 * parseBits consumes at most one pattern per call, and processBits shifts the leftovers to
	 * index 0, so unmatched symbols wait for later pushes.
	 */
	private static final int BIT_BUFFER_SIZE = 6;;

	//待解析的码元
	private int[] bits = new int[BIT_BUFFER_SIZE];

	//码元缓冲区末尾
	protected int bitEnd = 0;

	//码元缓冲区起点
	protected int bitStart = 0;

	private static final int FRAME_BUFFER_SIZE = 2048;

	//已解出的字节
	protected byte[] frameBuffer = new byte[FRAME_BUFFER_SIZE];//buff

	//帧解析状态
	protected int syncState = 0;

	/**
	 * Sign of the last symbol consumed; 0 means none, which SYNC_DATA rejects.
	 */
	protected int lastEtuEndWith = 0;

	protected int byteCount = 0;//已解出的字节数
	protected int bitIndex = 0;//当前字节已收到的位数

	private static final int BITS_PER_BYTE = 8;
	private int[] pendingBits = new int[BITS_PER_BYTE];//当前字节的位

	private int frameCount =0;//解码成功帧计数

	protected static final int MODE_FIND = 0;//查找同步头

	protected static final int MODE_DECODE = 1;//解码

	protected static final int MODE_RESET = -1;//重置

	protected static final int SYNC_SEARCH = 0;	//查找同步帧

	protected static final int SYNC_DATA = 1;	//接收数据位

	protected static final int SYNC_CHECK = 2;	//校验同步帧/停止帧

	public SyncDecodeThread(LinkedList s,DecodeManager d){
		sampleQueue = s;
		decodeManager = d;
		decodeManager.decodeIndex = 0;
	}

	//量化为 -1/0/1
	public static void quantize(short[] buf) {
		for (int i = 0; i < buf.length; i++) {
			try {
				// With a threshold of 1000, 1500 becomes 1, -2000 becomes -1, and 300 or exactly
				// 1000 becomes 0.
				if (Math.abs(buf[i]) > Config.amplitudeThreshold) {
					buf[i] = (short) ((buf[i] > 0) ? (1) : (-1));
				} else {
					buf[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}
	
	private void dumpBuffer(short[] buffer)
	{
		LogUtil.debug(tag, "*********buf************");
		for(int i=0;i<buffer.length;i++)
		{
			System.out.print(buffer[i]);
		}
		LogUtil.debug(tag, "*********end************");
		LogUtil.debug(tag, "");
	}

	//添加1bit数据，满8位存成一个字节
	private void pushDataBit(int i)
	{
		pendingBits[bitIndex++] = i;

		// The first bit received becomes the lowest bit: arrivals 1,0,0,0,0,0,0,0 give 0x01 and
		// 0,0,0,0,0,0,0,1 give 0x80.
		if(bitIndex >= 8)
		{
			int data=0;
			for(int i2=0;i2<8;i2++)
			{
				data = (data<<1) | pendingBits[7-i2];
			}
			frameBuffer[byteCount++] = (byte)data;
			bitIndex = 0;
		}
		if(byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0) //每4个字节后校验同步帧/停止帧
		{
			syncState = SYNC_CHECK;
		}
	}

	//解析码元并把未处理的码元移到缓冲区开头
	private void processBits()
	{
		parseBits();
		int offset = 0;
		for(int i=bitStart;i< bitEnd;i++)
		{
			bits[offset++] = bits[i];
		}
		bitEnd -= bitStart;
		bitStart = 0;
	}

	private void parseBits()
	{
		switch (syncState) {
		case SYNC_SEARCH:
			if (bitEnd - bitStart < 4)
				return;
			else {
				int rq = bitStart;
				// A sync pattern is x, x, -x, x with x nonzero, for example 1, 1, -1, 1;
				// lastEtuEndWith takes the final x.
				while (rq <= bitEnd - 4) {
					if (bits[rq] == 0 || bits[rq] != bits[rq + 1] || bits[rq + 2] == 0
							|| bits[rq + 2] + bits[rq + 3] != 0 || bits[rq + 1] == bits[rq + 2]) {
						rq++;
						continue;
					} else {
						bitStart = rq + 4;
						lastEtuEndWith = bits[rq + 3];
						LogUtil.debug("tag", "发现同步帧 dm.decodeIndex:"+ (decodeManager.decodeIndex + readIndex) +" current->"+ readIndex);
						syncState = SYNC_DATA;
						break;
					}
				}

				// With no match, rq ends at bitEnd - 3, so the last three symbols stay in case a
				// pattern spans the next push; leading zeros among them are dropped.
				if (syncState != SYNC_DATA) {
					//跳过开头的0
					for (bitStart = rq; bitStart < bitEnd; bitStart++) {
						if (bits[bitStart] != 0) {
							break;
						}
					}
				}
			}
			break;

		case SYNC_DATA:
			if (lastEtuEndWith == 0) {
				onError("lastETUEndWith == NONE");
				break;
			}

			if (bitEnd - bitStart < 2) {
				return;
			}

			// A data bit is a pair s, -s, read as 1 when s equals lastEtuEndWith and 0 otherwise.
			// Starting from 1, the pairs (1,-1) then (1,-1) give 1 then 0, since the first pair
			// leaves lastEtuEndWith at -1.
			if (bits[bitStart] != 0 && ((bits[bitStart] + bits[bitStart + 1]) == 0))	//数据位
			{
				if (bits[bitStart] == lastEtuEndWith)
					pushDataBit(1);
				else
					pushDataBit(0);
				lastEtuEndWith = bits[bitStart + 1];
				bitStart += 2;
			} else	//停止
			{
				// Any other pair starting with a nonzero s must open a stop pattern s, s, s, -s,
				// which needs four symbols before it is judged.
				if (bits[bitStart] != 0) {
					if (bitEnd < bitStart + 4) {
						return;
					}

					if (bits[bitStart + 2] == 0
							|| ((bits[bitStart + 2] + bits[bitStart + 3] != 0))) {
						onError("等待停止帧出错 3和4不相反");
						break;
					}

					if (bits[bitStart + 2] == bits[bitStart + 1])	//停止帧
					{
						finishFrame();
						LogUtil.debug("tag", "发现停止帧 dm.decodeIndex:"+ (decodeManager.decodeIndex + readIndex) +" current->"+ readIndex);
						bitStart += 4;

						syncState = SYNC_SEARCH;
					} else {
						onError("等待停止帧出错 2和3不相等");
						break;
					}
				} else {
					onError("buff none");
					break;
				}
			}
			break;

		case SYNC_CHECK:
			if(bitEnd - bitStart < 4)
			{
				return;
			}

			// The check pattern must start with the sign opposite lastEtuEndWith: s, s, -s, s
			// continues with data, and s, s, s, -s ends the frame.
			if (bits[bitStart] == 0 || bits[bitStart] + lastEtuEndWith != 0 || bits[bitStart + 1] != bits[bitStart]
					|| bits[bitStart + 2] == 0 || bits[bitStart + 2] + bits[bitStart + 3] != 0) {
				LogUtil.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (decodeManager.decodeIndex + readIndex));
				onError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
						+ String.valueOf(lastEtuEndWith)
						+ " " + String.valueOf(bits[bitStart])
						+ " " + String.valueOf(bits[bitStart + 1])
						+ " " + String.valueOf(bits[bitStart + 2])
						+ " " + String.valueOf(bits[bitStart + 3])
				);
				break;
			}

			if (bits[bitStart + 1] == bits[bitStart + 2])	//停止
			{
				LogUtil.debug("tag", "发现停止帧 dm.decodeIndex:"+ (decodeManager.decodeIndex + readIndex) +" current->"+ readIndex);
				finishFrame();
			} else {
				syncState = SYNC_DATA;
				LogUtil.debug("tag", "发现同步帧 dm.decodeIndex:"+ (decodeManager.decodeIndex + readIndex) +" current->"+ readIndex);
			}
			lastEtuEndWith = bits[bitStart + 3];
			bitStart += 4;
			break;

		default:
			break;
		}
	}

	private void finishFrame()
	{
		// Without a complete byte, a single pending 0 bit triggers AudioControl.onWaitFrame, and
		// the thread returns to sync head search.
		if(byteCount==0)
		{
			if(bitIndex==1)
			{
				if(pendingBits[0]==0)
				{
					waitFrame();
				}
				else
				{
					int data = pendingBits[0];
				}
			}
			setDecodeState(MODE_FIND);
		}
		else
		{
			LogUtil.debug("tag", "onPushDataFinish->>>buff:"+DataUtil.toHexString(frameBuffer,byteCount));

			decodeManager.onPushDataFinish(frameBuffer,byteCount);
			LogUtil.error(getName(), DebugInfo.current());

			frameCount++;
			// Runs under the sampleQueue lock taken in run; queued blocks are dropped, and
			// MODE_RESET empties the sample window on the next pass.
			sampleQueue.clear();
			setDecodeState(MODE_RESET);
		}

		byteCount = 0;
		bitIndex = 0;
		lastEtuEndWith = 0;
		syncState = SYNC_SEARCH;
	}

	private void waitFrame()
	{
		String name = getName();

		LogUtil.debug(name, "等待帧");

		AudioControl.onWaitFrame();
	}

	protected int decodeNext() {
		TimeStat.decodeStart();
		if (next == null) {
			setDecodeState(0);
			return 0;
		}
		// findNextPeek fills next. measureInterval turns its length into symbols, and a length
		// under 9 or over 40 samples sends the thread back to MODE_FIND.
		int nextPeekIndex = findNextPeek();
		if (nextPeekIndex == -1) {
			LogUtil.debug("FindThread", "nextPeekIndex is -1!");
			setDecodeState(0);
			return 0;
		}

		int peekNum = measureInterval(next);
		if (peekNum == 0) {
			setDecodeState(0);
			return 0;
		}

		next.valid = true;
		// current and next swap objects, so the old current is reused as the next search target;
		// readIndex moves to the old current's end, so the new current, which starts after it,
		// survives compaction.
		IntervalStruct tmpIntervalStruct = current;
		current = next;
		next = tmpIntervalStruct;
		readIndex = next.endIndex;

		TimeStat.decodeEnd();

		return 0;
	}

	//按间隔长度换算出码元个数
	protected int measureInterval(IntervalStruct mpi) {
		// Lengths of 9–17 give one symbol, 18–30 two and 31–40 three, each carrying the interval's
		// sign. For example, start 100 and end 120 give 20, so two are pushed. Shorter or longer
		// runs push one 0 and return 0.
		int size = mpi.endIndex - mpi.startIndex;
		int bitNum = 0;

		if (size < 9) {
			pushBit(0);
			return 0;
		} else if ((size >= 9) && (size <= 17)) {
			bitNum = 1;
			mpi.bitCount = 1;

			pushBit((mpi.positive) ? (1) : (-1));
		} else if ((size >= 18) && (size <= 30)) {
			bitNum = 2;
			mpi.bitCount = 2;

			pushBit((mpi.positive) ? (1) : (-1));
			pushBit((mpi.positive) ? (1) : (-1));
		} else if ((size >= 31) && (size <= 40)) {
			bitNum = 3;
			mpi.bitCount = 3;

			pushBit((mpi.positive) ? (1) : (-1));
			pushBit((mpi.positive) ? (1) : (-1));
			pushBit((mpi.positive) ? (1) : (-1));
		} else {
			pushBit(0);
			mpi.bitCount = 0;
			bitNum = 0;
		}

		return bitNum;
	}

	protected synchronized void setDecodeState(int status) {
		state = status;
	}

	protected void onError(String log) {
		LogUtil.error(getName(), log);
		LogUtil.error(getName(),DebugInfo.current());
		LogUtil.debug("tag", "onPushDataError->>>>>" + (decodeManager.decodeIndex + readIndex)
				+ "--------->");
		LogUtil.debug("tag", "has receive " + byteCount + " byte, " + bitIndex
				+ " bit");
		LogUtil.debug("tag", "buff " + DataUtil.toHexString(frameBuffer,byteCount));
		LogUtil.debug("tag", "CRC " + DataUtil.crc(frameBuffer,frameBuffer.length));
		LogUtil.debug("tag", "------------------------------------------------------------->");

		// State 0 is MODE_FIND, so an error restarts the sync head search; symbols still in bits
		// are kept.
		setDecodeState(0);

		byteCount = 0;
		bitIndex = 0;
		lastEtuEndWith = 0;
		syncState = SYNC_SEARCH;
	}

	public int getLastResult() {
		return lastResult;
	}

	protected void pushBit(int bit) {
		bits[bitEnd++] = bit;
		processBits();
	}

	public synchronized int getDecodeState() {
		return state;
	}

	//从当前同步点之后查找下一个同步点
	protected int findNextPeek() {
		if (current == null) {
			return -1;
		}
		if (!current.valid) {
			return -1;
		}
		// The window covers 3 * (3 + searchStep) samples after current.endIndex: with searchStep
		// 12 and endIndex 100 it scans 101 to 144.
		int findPoint = current.endIndex;
		int findSize = 3 + searchStep;
		findSize = findPoint + findSize * 3;
		int nextPeekIndex = -1;

		int count = findPoint + 1;
		boolean staus = true;    //尚未找到起点

		int firstZeroPoint = findPoint;
		int oldData = 0;   //正负
		while (count < findSize) {
			int eTUData = samples[count];
			int fixData = Math.abs(eTUData);

			// The run starts at the first nonzero sample whose sign matches current.positive and
			// ends just before the first nonzero sample of the other sign; zeros inside it count
			// toward its length.
			if (fixData == 1) {
				if (staus && ((eTUData > 0) == current.positive)) {
					staus = false;
					firstZeroPoint = count;
					oldData = (eTUData > 0) ? (1) : (0);
				} else if (!staus && ((eTUData > 0) ? (1) : (0)) != oldData) {	//符号变化
					nextPeekIndex = count - 1;
					break;
				}
			}
			count++;
		}

		// Returns -1 when the window holds no sign change, otherwise current.endIndex rather than
		// the run's position.
		if (count >= findSize) {
			return -1;
		}

		next.startIndex = firstZeroPoint;
		next.endIndex = nextPeekIndex;
		next.peekIndex = findPoint;
		next.peekValue = samples[findPoint];
		next.positive = !current.positive;

		return findPoint;
	}

	//同步头检测
	protected boolean findSyncHead() {
		TimeStat.findStart();
		int findPoint = readIndex;
		int findSize = 3 + searchStep;
		findSize = findPoint + findSize * 3;
		boolean findFlag = false;	//同步头标志
		// Stops five short of writeIndex because the pattern reads up to count + 5; from readIndex
		// 0 it checks at most positions 0 to 44.
		for (int count = findPoint; (count < findSize) && (count < writeIndex - 5); count++) {
			// A head is two equal nonzero samples with the opposite sign at offset 3, 4 or 5. It
			// enters the symbol layer as two opposite symbols, and current spans count + 3 to
			// count + 5.
			if (samples[count] == 1	&& samples[count + 1] == 1 && (samples[count + 3] == -1 || samples[count + 4] == -1 || samples[count + 5] == -1)) {
				current.peekIndex = count + 4;
				current.peekValue = samples[current.peekIndex];
				current.startIndex = count + 3;
				current.endIndex = count + 5;
				current.bitCount = 1;
				current.valid = true;
				current.positive = false;
				pushBit(1);
				pushBit(-1);
				findFlag = true;
				readIndex = count + 5;
				break;
			}

			if (samples[count] == -1 && samples[count + 1] == -1 && (samples[count + 3] == 1 || samples[count + 4] == 1 || samples[count + 5] == 1)) {
				current.peekIndex = count + 4;
				current.peekValue = samples[current.peekIndex];
				current.startIndex = count + 3;
				current.endIndex = count + 5;
				current.bitCount = 1;
				current.valid = true;
				current.positive = true;
				pushBit(-1);
				pushBit(1);
				findFlag = true;
				readIndex = count + 5;
				break;
			}
		}

		if (!findFlag) {
			pushBit(0);
			readIndex = readIndex + searchStep;
		}

		TimeStat.findEnd();
		return findFlag;
	}

	//收到数据
	@Override
	public void run() {
		while (decodeManager.running) {
			synchronized (sampleQueue) {
				try {
					// Waits only while the queue is empty; each pass then moves at most one block
					// in and runs one decoding step.
					if (sampleQueue.isEmpty())
						sampleQueue.wait();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// Fewer than 100 unread samples trigger compaction and a refill. With readIndex
				// 4000 and writeIndex 4050, decodeIndex grows by 4000, the 50 unread samples move
				// to index 0, writeIndex becomes 50, and a 44-sample block raises it to 94.
				if ((writeIndex - readIndex) < 100) {
					TimeStat.fillStart();

					decodeManager.decodeIndex += readIndex;	//游标偏移
					int index = 0;
					for (int i = readIndex; i < writeIndex; i++) {
						samples[index++] = samples[i];
					}//移动游标
					// Only current is rebased; next is rewritten by findNextPeek before it is
					// read.
					current.peekIndex -= readIndex;
					current.startIndex -= readIndex;
					current.endIndex -= readIndex;
					writeIndex -= readIndex;
					readIndex = 0;

					try {
							if (!sampleQueue.isEmpty()) {
								int deviationIndex = writeIndex;
								short[] buf = (short[]) sampleQueue.poll();
								DataUtil.filter(buf, 0, buf.length);
								quantize(buf);
								System.arraycopy(buf, 0, samples, deviationIndex, buf.length);
								writeIndex += buf.length;
							}
					} catch (Exception e1){
						e1.printStackTrace();
						continue;
					}

					TimeStat.fillEnd();
				}

				switch (state) {
				case MODE_RESET:
					LogUtil.debug(getName(), "解码开始,重置index");
					readIndex = 0;
					writeIndex = 0;
					decodeManager.decodeIndex = 0;
					
					setDecodeState(MODE_FIND);
					break;

				case MODE_FIND:
					if (findSyncHead()) {
						setDecodeState(MODE_DECODE);	//发现同步头点
					}
					break;

				case MODE_DECODE:		//解码
					decodeNext();
					break;
				}
			}
		}
		LogUtil.error("findThread", "findThread exit!");
	}
}
