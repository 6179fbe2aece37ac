/*
 * A Bluetooth LE connection manager that sets up two notification stages before it reports a link
 * as ready, and sends data in chunks through ReliableBurstData with flow control.
 * ConnectToRemoteDevice connects with BluetoothGattCallback_Vendor. onServicesDiscovered finds the
 * characteristics and writes the read characteristic's descriptor. onDescriptorWrite then enables
 * the AIRPATCH_UUID characteristic and wakes anyone waiting on mBTConnectLock. Notifications and
 * successful writes on AIRPATCH_UUID move m_SendState from 0 to 4, which sets m_CanSendData.
 * WriteData waits for that flag, splits the buffer into chunks, and sends each chunk after waiting
 * on mBTWriteLock for the previous one. One shared instance is kept in a static field.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.landicorp.ble.flowcontrol.ReliableBurstData;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * @ClassName: LEBluetoothManager_Vendor
 * @Description: 使用私有的空中升级服务0x49535343而非0x24服务进行可靠数据传输
 */
@SuppressLint("NewApi")
public class LEBluetoothManager_Vendor extends LEBluetoothManager {

	/**
	 * Holds the shared instance. Only getInstance_3 assigns it, and only when it is given a
	 * non-null context.
	 */
	private static LEBluetoothManager_Vendor mManagerInstance_ventor;

	private static final String LOG_TAG = "LEBluetoothManager_Vendor";

	/**
	 * Characteristic in the SERVER_UUID service that carries the reliable burst traffic. Its
	 * notifications and its write callbacks drive the send state machine.
	 */
	protected static final UUID AIRPATCH_UUID = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318"); // 空中升级进程节点

	/**
	 * onServicesDiscovered resets this to 2 and clears the set below each time services are
	 * discovered.
	 */
	protected volatile int m_descriptorAmount = 2;
	protected Set<UUID> m_descriptorWritedVector = new HashSet<UUID>();

	/* Manages AirPatch operations */
	protected volatile BluetoothGattCharacteristic mBluetoothGattAirPatchCharacteristic = null; // 空中升级进程节点
	protected volatile BluetoothGattDescriptor mBluetoothGattAirPatchDescriptor = null; // 空中升级进程节点的描述

	// 可靠数据传输
	protected ReliableBurstData m_reliableBurstData = new ReliableBurstData();

	// 启用AirPatch协议时得状态数据
	private int m_SendState = 0; // 状态机的状态
	/**
	 * m_SendState moves through 0 to 4, and this flag turns true only when it reaches 4. A
	 * successful AIRPATCH descriptor write puts both back to 0 and false.
	 */
	private boolean m_CanSendData = false; // 是否可以发送数据

	/**
	 * Passed to connectGatt, so all GATT events for a connection arrive at this subclass.
	 */
	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback_Vendor();

	/**
	 * <strong>说明：</strong> 协议
	 * 第一步：搜到设备后发起连接
	 * 第二步：连接成功后，获取连接的那个服务
	 * 第三步：获得连接的特征，首先开启Descriptor: 这一步是系统Characteristic写操作，这其实是对应0x2902写CLient Characteristic Configuration。和enableNotification操作
	 * 如果成功，再开启m_AirPatchDescriptor的Descriptor，这也是一个写操作，参考enableReliableBurstTransmit
	 * 第四步：发一个数据过去，等待收一个数据回来，也就是因该回立即收到数据回包，
	 */

	public static LEBluetoothManager getInstance() {
		// Returns the instance that already exists, or null. It never creates one.
		return getInstance_2();
	}

	public static LEBluetoothManager getInstance(Context context) {
		// Creates the instance on the first call that has a non-null context.
		return getInstance_3(context);
	}

	public synchronized static LEBluetoothManager_Vendor getInstance_2() {
		if (mManagerInstance_ventor != null)
			return mManagerInstance_ventor;
		else {
			return null;
		}
	}

	/**
	 * Synchronized on the class, so two concurrent first calls still create a single instance.
	 * Once the instance exists, later contexts are ignored.
	 */
	public synchronized static LEBluetoothManager_Vendor getInstance_3(Context context) {
		if (mManagerInstance_ventor != null)
			return mManagerInstance_ventor;
		else {
			if (context != null) {
				mManagerInstance_ventor = new LEBluetoothManager_Vendor(
						context);
				return mManagerInstance_ventor;
			}

			return null;
		}
	}

	/**
	 * Protected, so callers obtain the instance through getInstance_3.
	 */
	protected LEBluetoothManager_Vendor(Context context) {
		super(context);
	}

	///////////////////////////////////////////////////////////////
	// private data structure
	// Implements callback methods for GATT events that the app cares about.
	// For example,connection change and services discovered.
	protected class BluetoothGattCallback_Vendor extends BluetoothGattCallback_0 {
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			// Only logs. Completion of reliable writes is not used to signal anything.
			Log.i(LOG_TAG, "LEBluetoothManager_Vendor onReliableWriteCompleted...");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) { // 第三步
			// Every failure path in this method sets mBTConnectFlag false and mReconnectFlag true,
			// then notifies under this lock. A connecting thread waiting on mBTConnectLock sees a
			// consistent pair of flags.
			synchronized (mBTConnectLock) {
				Log.i(LOG_TAG, "onServicesDiscovered.");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mBluetoothGattService = gatt.getService(SERVER_UUID);
					if (mBluetoothGattService == null) {
						Log.e(LOG_TAG, "[XXX] no this server UUID." + SERVER_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
						return;
					} else {
						Log.i(LOG_TAG, "getService success.");
					}

					// Resets the descriptor bookkeeping so that a rediscovery does not inherit
					// state from an earlier connection.
					m_descriptorAmount = 2;
					m_descriptorWritedVector.clear();

					// The failure branches for the read characteristic notify but do not return,
					// so the AIRPATCH lookup below still runs.
					mBluetoothGattReadCharacteristic = mBluetoothGattService.getCharacteristic(READ_UUID); // 一个串口节点，不是空中升级进程节点
					if (mBluetoothGattReadCharacteristic == null) {
						Log.e(LOG_TAG, "[XXX] no this characteristic UUID:" + READ_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
					} else {
						mBluetoothGattReadDescriptor = mBluetoothGattReadCharacteristic.getDescriptor(STANDARD_DESCRIPTION_UUID); // 写0x2902
						if (mBluetoothGattReadDescriptor == null) {
							Log.e(LOG_TAG, "[XXX] no this characteristic descriptor." + STANDARD_DESCRIPTION_UUID);
							mBTConnectFlag = false;
							mReconnectFlag = true;
							mBTConnectLock.notify();
						} else {
							Log.i(LOG_TAG, "getCharacteristic success.");
							// enableNotification
							if (gatt.setCharacteristicNotification(mBluetoothGattReadCharacteristic, true)
									&& mBluetoothGattReadDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
									&& gatt.writeDescriptor(mBluetoothGattReadDescriptor)) { // 这是系统提供的一种Descriptor,格式是标准格式，可以直接write
								Log.i(LOG_TAG, "setCharacteristicNotification success...2");
							} else {
								Log.e(LOG_TAG, "[XXX] read characteristic enable failure." + READ_UUID);
								mBTConnectFlag = false;
								mReconnectFlag = true;
								mBTConnectLock.notify();
							}
						}
					}

					// 当enableNotification成功后，进入onDescriptorWrite
					// 获取空中升级进程节点
					mBluetoothGattAirPatchCharacteristic = mBluetoothGattService.getCharacteristic(AIRPATCH_UUID); // 空中升级进程节点
					if (mBluetoothGattAirPatchCharacteristic == null) {
						Log.e(LOG_TAG, "[XXX] no this airPatch characteristic UUID:" + AIRPATCH_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
						return;
					}
				} else {
					Log.e(LOG_TAG, "onServicesDiscovered failure.");
					mBTConnectFlag = false;
					mReconnectFlag = true;
					mBTConnectLock.notify();
					return;
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(AIRPATCH_UUID)) { // 8. 空中升级进程节点，收到数据
				Log.i(LOG_TAG, "onCharacteristicChanged len:" + characteristic.getValue().length);
				Log.i(LOG_TAG, "AirPatch Decoding...");
				// The decoder returns a code, and only 0x03 and 0x04 affect the state machine.
				int nRet = m_reliableBurstData.decodeReliableBurstTransmitEvent(characteristic.getValue(), 0, characteristic.getValue().length, mBleParam);

				// The state moves only in order. From state 0, a 0x03 gives state 1. A second 0x03
				// calls BurstTransmit_0x24 and gives state 2. A 0x04 then gives state 3, and a
				// further 0x04 gives state 4 and enables sending. Codes that arrive out of order
				// leave the state unchanged.
				if (nRet == 0x03) {
					if (0 == m_SendState) {
						m_SendState = 1;
					} else if (1 == m_SendState) {
						m_reliableBurstData.BurstTransmit_0x24();
						m_SendState = 2;
					}
				} else if (nRet == 0x04) {
					if (2 == m_SendState) {
						m_SendState = 3;
					} else if (3 == m_SendState) {
						m_SendState = 4;
						m_CanSendData = true;
					}
				}
			}else{
				// Notifications from every other characteristic use the base class handling.
				super.onCharacteristicChanged(gatt, characteristic);
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (mBTConnectLock) {
				// Any failed descriptor write aborts the connection attempt, whichever stage it
				// belongs to.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(LOG_TAG, "[XXX]onDescriptorWrite failure." + descriptor.getUuid());
					mBTConnectFlag = false;
					mReconnectFlag = true;
					mBTConnectLock.notify();
					return;
				}
				Log.i(LOG_TAG, "onDescriptorWrite success for one.");
				// First stage done. Enabling the AIRPATCH characteristic causes another descriptor
				// write, which returns here through the else branch.
				if (descriptor.getCharacteristic().getUuid().equals(READ_UUID)) {
					// 启用空中升级进程节点
					if (!m_reliableBurstData.initializeReliableBurstTransmit(gatt, mBluetoothGattAirPatchCharacteristic)) {
						Log.e(LOG_TAG, "[XXX] airPatch characteristic enable failure." + STANDARD_DESCRIPTION_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
						return;
					} else {
						Log.i(LOG_TAG, "setCharacteristicNotification success...1");
					}
				} else {
					// After the read stage, the only descriptor write expected here is the
					// AIRPATCH one. Any other characteristic counts as a failure.
					if (!descriptor.getCharacteristic().getUuid().equals(AIRPATCH_UUID)) {
						Log.e(LOG_TAG, "[XXX]onDescriptorWrite wrong object." + descriptor.getCharacteristic().getUuid());
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
						return;
					}
					// The connection is marked up only after enableReliableBurstTransmit succeeds.
					if (!m_reliableBurstData.enableReliableBurstTransmit()) {
						Log.e(LOG_TAG, "[XXX]enableReliableBurstTransmit failure." + descriptor.getCharacteristic().getUuid());
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
						return;
					} else {
						mBTConnectFlag = true;
						mReconnectFlag = false;
						mBTConnectLock.notify();

						//当启用空中升级节点完成时，重新初始化发送数据的状态机标志
						m_SendState = 0;
						// This reset happens after notify but inside the same synchronized block.
						// The woken thread cannot continue until the lock is released, and by then
						// the state machine is already cleared.
						m_CanSendData = false;

						Log.i(LOG_TAG, "onDescriptorWrite success for all.");
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(LOG_TAG, "LEBluetoothManager_Vendor onCharacteristicWrite...");
			// WriteData holds this lock, but it releases the lock while in wait(6000). That lets
			// this callback enter and notify it.
			synchronized (mBTWriteLock) {
				if (characteristic.getUuid().equals(WRITE_UUID)) { // @1. 串口节点，回复用
					Log.i(LOG_TAG, "onCharacteristicWrite...write operator...");
					// Byte arrays compare by reference here, so this test passes only when
					// getValue() returns the exact array held in mCurrentWriteBlock.
					if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue().equals(mCurrentWriteBlock)) {
						Log.i(LOG_TAG, "onCharacteristicWrite success... 3");
						mBTWriteFlag = true;
					} else {
						Log.e(LOG_TAG, "onCharacteristicWrite failure... 3");
						mBTWriteFlag = false;
					}
					mBTWriteLock.notify();
				} else if (characteristic.getUuid().equals(AIRPATCH_UUID)) { // 8. 空中升级进程节点
					Log.w(LOG_TAG, "onCharacteristicWrite..." + characteristic.getUuid() + ",status=" + status);

					// 8. 空中升级进程节点异步写数据//
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.i(LOG_TAG, "onCharacteristicWrite success... 4");

						// 推进发送数据的状态机
						if (0 == m_SendState) {
							m_SendState = 1;
						} else if (1 == m_SendState) {
							m_reliableBurstData.BurstTransmit_0x24();
							m_SendState = 2;
						}else if (2 == m_SendState) {
							m_SendState = 3;
						} else if (3 == m_SendState) {
							m_SendState = 4;
							m_CanSendData = true;
						}
					} else {
						Log.e(LOG_TAG, "onCharacteristicWrite failure... 4");
					}
				}
			}
		}
	}

	@Override
	protected boolean ConnectToRemoteDevice(String address) {
		try {
			// getRemoteDevice throws on an address that is not valid. The exception is caught, and
			// the method returns false.
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
			// We want to directly connect to the device, so we are setting the autoConnect
			// parameter to false.
			mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
			// connectGatt is asynchronous, so true means only that the request was issued. The
			// callbacks report the actual result.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected  int WriteData(byte[] buffer) {

		BluetoothGattCharacteristic writeChar = mBluetoothGattWriteCharacteristic;
		// Forces writes on the write characteristic to use no-response mode.
		if (writeChar != null && writeChar.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
			writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}

		//等待状态机允许发送数据后才可以发送数据
		for (int i = 0; i < 1000; i++) {
			// Polls up to 1000 times at 10 ms, which is about 10 s. If the flag never turns true,
			// the method still goes on to send.
			if(m_CanSendData==true){
				Log.w(LOG_TAG, " >>> now can send data...");
				break;
			}else{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// The chunk size comes from ReliableBurstData rather than a fixed MTU.
		int nLenWrite = m_reliableBurstData.transmitSize();
		Log.i(LOG_TAG, "MTU_SIZE = " + nLenWrite);

		int nRet = 0;

		if (buffer == null)
			return (-1);

		// Ceiling division. A 50-byte buffer with a chunk size of 20 gives (50+19)/20 = 3 chunks.
		int size = (buffer.length + nLenWrite - 1) / nLenWrite;

		BluetoothGatt gatt = this.mBluetoothGatt;
		BluetoothGattCharacteristic writeCharacteristic = this.mBluetoothGattWriteCharacteristic;
		if (gatt == null || writeCharacteristic == null) {
			Log.e(LOG_TAG, "[XXX]Write Data BluetoothGatt & BluetoothGattCharacteristic == null.");
			return (-2);
		}

			// The lock is held across the whole buffer, so writes from two threads are not
			// interleaved.
			synchronized (mBTWriteLock) { // 只有写锁打开或等待超时后，才能继续执行
				// do the actual write
				int sendDataIndex = 0;
				for (int i = 1; sendDataIndex < buffer.length; sendDataIndex += nLenWrite, i++) {
					// Continuing the example: chunks 1 and 2 take 20 bytes each, and chunk 3,
					// where i equals size, takes 50-40 = 10.
					int writeDataLen = (i == size) ? (buffer.length - sendDataIndex) : nLenWrite;

					// 检测发送流控制
					for (int temp = 0; temp < 600; temp++) {
						if(m_reliableBurstData.canSendReliableBurstTransmit()==true){
							Log.w(LOG_TAG, " >>> now can send it...");
							break;
						}else{
							Log.w(LOG_TAG, " >>> can not send reliable data...");
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// The flow-control wait lasts at most 600 × 10 ms, about 6 s. Returning -8
					// here leaves any earlier chunks already sent.
					if(m_reliableBurstData.canSendReliableBurstTransmit()==false){
						Log.e(LOG_TAG, " >>> send reliable data fail...");
						return (-8);
					}

					// AirPath 发送数据
					mCurrentWriteBlock = new byte[writeDataLen];
					// Each chunk gets a fresh array. mBTWriteFlag is then cleared, so a true value
					// left from the previous chunk cannot count as this chunk's confirmation.
					System.arraycopy(buffer, sendDataIndex, mCurrentWriteBlock, 0, writeDataLen);
					mBTWriteFlag = false;
					Log.i(LOG_TAG, ">>> Ready to writeCharacteristic...size = " + mCurrentWriteBlock.length);
					// notify onCharacteristicWrite, when finished.
					if (!m_reliableBurstData.reliableBurstTransmit(mCurrentWriteBlock, writeCharacteristic)) { // 收到数据后会回调onCharacteristicWrite
						Log.e(LOG_TAG, "[XXX]WriteData writeCharacteristic failure.");
						nRet = -3;
						break;
					}

					try {
						// wait releases mBTWriteLock for onCharacteristicWrite. It returns on
						// notify or after 6 s. A timeout leaves mBTWriteFlag false and gives -5.
						mBTWriteLock.wait(6000L);
					} catch (Exception e) {
						nRet = -4;
						Log.e(LOG_TAG, "mBTWriteLock wait interrupt 3: " + e.toString());
						e.printStackTrace();
						break;
					}

					if (!mBTWriteFlag) {
						Log.e(LOG_TAG, "mBTWriteLock wait failure 3: ");
						nRet = -5;
						break;
					}
				}

				// Returns 0 when every chunk is confirmed. Otherwise it returns -1 for a null
				// buffer, -2 when the GATT or its characteristic is missing, -3 when the transmit
				// is refused, -4 when the wait is interrupted, -5 when no confirmation arrives,
				// and -8 when flow control blocks.
				return nRet;
			}
	}

	@Override
	public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		// Reports this manager as the vendor Bluetooth LE channel, separate from the base
		// manager's channel.
		return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY_VENDOR;
	}


}
