/*
 * Implements a Bluetooth LE link that adds vendor reliable-burst flow control on top of
 * LEBluetoothManager_Raw and is held as a single shared instance. After service discovery, the
 * GATT callback enables notifications in a fixed chain: read characteristic, then reliable burst
 * on the AirPatch characteristic, then health notifications if the health service and
 * characteristic exist. Only when that chain ends does it set the connect flags and wake the
 * thread waiting on mBTConnectLock. A handshake counter, m_SendState, moves from 0 to 4 on
 * AirPatch write confirmations or decoded notifications, and at 4 it sets m_CanSendData. WriteData
 * waits for that flag and then sends the payload in chunks, waiting for ReliableBurstData to allow
 * each send and for onCharacteristicWrite to confirm it under mBTWriteLock.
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

@SuppressLint("NewApi")
public class LEBluetoothManager_VendorRaw extends
		LEBluetoothManager_Raw {

	/**
	 * Sole instance, created lazily by getInstance(Context) and returned by every getInstance
	 * variant.
	 */
	private static LEBluetoothManager_VendorRaw mManagerInstance_ventorRaw;

	protected static final UUID AIRPATCH_UUID = UUID
			.fromString("49535343-aca3-481c-91ec-d85e28a60318");

	/**
	 * Reset to 2 on every successful service discovery.
	 */
	protected volatile int m_descriptorAmount = 2;

	/**
	 * Cleared on every successful service discovery so nothing carries over from an earlier
	 * connection.
	 */
	protected Set<UUID> m_descriptorWritedVector = new HashSet<UUID>();

	/**
	 * Looked up in onServicesDiscovered and handed to ReliableBurstData once the read descriptor
	 * write completes.
	 */
	protected volatile BluetoothGattCharacteristic mBluetoothGattAirPatchCharacteristic = null;
	protected volatile BluetoothGattDescriptor mBluetoothGattAirPatchDescriptor = null;

	protected ReliableBurstData m_reliableBurstData = new ReliableBurstData();

	/**
	 * Handshake step from 0 to 4; it is reset to 0 when the connection completes and advanced by
	 * both onCharacteristicWrite and onCharacteristicChanged.
	 */
	private int m_SendState = 0;
	/**
	 * Set to true only at handshake step 4; WriteData polls it before sending anything.
	 */
	private boolean m_CanSendData = false;

	private static final String LOG_TAG = "LEBluetoothManager_VendorRaw";

	/**
	 * Protected so that instances come from getInstance(Context), which keeps a single shared
	 * manager.
	 */
	protected LEBluetoothManager_VendorRaw(Context context) {
		super(context);
	}

	/**
	 * Returns the same instance as getInstance(), typed as the parent class so callers can use it
	 * through the base API.
	 */
	public static LEBluetoothManager_Raw getInstance_2() {
		return getInstance();
	}
	
	public static LEBluetoothManager_Raw getInstance_3(Context context) {
		return getInstance(context);
	}

	/**
	 * Never creates the instance: it returns null until getInstance(Context) has been called with
	 * a non-null context.
	 */
	public synchronized static LEBluetoothManager_VendorRaw getInstance() {
		if (mManagerInstance_ventorRaw != null) {
			return mManagerInstance_ventorRaw;
		}
		return null;
	}

	/**
	 * Creates the instance on the first call with a non-null context; later calls return it and
	 * ignore their argument, and a null context before creation returns null.
	 */
	public synchronized static LEBluetoothManager_VendorRaw getInstance(
			Context context) {
		if (mManagerInstance_ventorRaw != null) {
			return mManagerInstance_ventorRaw;
		}
		if (context != null) {
			mManagerInstance_ventorRaw = new LEBluetoothManager_VendorRaw(
					context);
			return mManagerInstance_ventorRaw;
		}
		return null;
	}

	/**
	 * GATT callback for this manager; being an inner class, it reads and writes the outer
	 * manager's connection, write and handshake state.
	 */
	protected class BluetoothGattCallback_Vendor extends
			BluetoothGattCallback_0 {

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Each failure branch below sets mBTConnectFlag false and mReconnectFlag true, then
			// notifies, so the waiting connect thread wakes and sees a failed connection.
			synchronized (mBTConnectLock) {
				Log.i(LOG_TAG, "onServicesDiscovered.");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mBluetoothGattService = gatt.getService(SERVER_UUID);
					if (mBluetoothGattService == null) {
						Log.e(LOG_TAG,
								"[XXX] no this server UUID." + SERVER_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
					} else {
						Log.i(LOG_TAG, "getService success.");
						// Clears per-connection bookkeeping before the characteristics are looked
						// up again.
						m_descriptorAmount = 2;
						m_descriptorWritedVector.clear();
						mBluetoothGattReadCharacteristic = mBluetoothGattService
								.getCharacteristic(READ_UUID);
						if (mBluetoothGattReadCharacteristic == null) {
							Log.e(LOG_TAG, "[XXX] no this characteristic UUID:"
									+ READ_UUID);
							mBTConnectFlag = false;
							mReconnectFlag = true;
							mBTConnectLock.notify();
						} else {
							mBluetoothGattReadDescriptor = mBluetoothGattReadCharacteristic.getDescriptor(STANDARD_DESCRIPTION_UUID);
							if (mBluetoothGattReadDescriptor == null) {
							   Log.e(LOG_TAG, "[XXX] no this characteristic descriptor." + STANDARD_DESCRIPTION_UUID);
							   mBTConnectFlag = false;
							   mReconnectFlag = true;
							   mBTConnectLock.notify();
							} else {
							   Log.i(LOG_TAG, "getCharacteristic success.");
							   // The && chain stops at the first step that fails, so the
							   // descriptor is written only if notification was enabled and the
							   // value was set; completion arrives in onDescriptorWrite.
							   boolean enableResult = gatt.setCharacteristicNotification(mBluetoothGattReadCharacteristic, true)
									   && mBluetoothGattReadDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
									   && gatt.writeDescriptor(mBluetoothGattReadDescriptor);
							   if (!enableResult) {
							      Log.e(LOG_TAG, "[XXX] read characteristic enable failure." + READ_UUID);
							      mBTConnectFlag = false;
							      mReconnectFlag = true;
							      mBTConnectLock.notify();
							   } else {
							      Log.i(LOG_TAG, "setCharacteristicNotification success...2");
							   }
							}
						}


						mBluetoothGattAirPatchCharacteristic = mBluetoothGattService
								.getCharacteristic(AIRPATCH_UUID);
						if (mBluetoothGattAirPatchCharacteristic == null) {
							Log.e(LOG_TAG,
									"[XXX] no this airPatch characteristic UUID:"
											+ AIRPATCH_UUID);
							mBTConnectFlag = false;
							mReconnectFlag = true;
							mBTConnectLock.notify();
						}
					}
					// Health references are cleared first, so a missing health service leaves them
					// null and initHealth later fails instead of using objects from an earlier
					// connection.
					mHealthGattService = null;
					mHealthGattReadCharacteristic = null;
					mHealthGattReadDescriptor = null;

					mHealthGattService = gatt.getService(HEALTH_SERVER_UUID);
					if (mHealthGattService == null) {
						Log.e(LOG_TAG,
								"[XXX] no this health server UUID."
										+ HEALTH_SERVER_UUID);
						// A missing health service or characteristic only returns without touching
						// the connect flags, so the connection can still finish through the path
						// that skips health.
						return;
					}
					Log.i(LOG_TAG, "get health Service success.");
					mHealthGattReadCharacteristic = mHealthGattService
							.getCharacteristic(HEALTH_UUID);
					if (mHealthGattReadCharacteristic == null) {
						Log.e(LOG_TAG,
								"[XXX] no this health characteristic UUID:"
										+ HEALTH_UUID);
						return;
					}
					Log.i(LOG_TAG, "get health Characteristic success.");
				} else {
					Log.e(LOG_TAG, "onServicesDiscovered failure.");
					mBTConnectFlag = false;
					mReconnectFlag = true;
					mBTConnectLock.notify();
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			synchronized (mBTConnectLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.i(LOG_TAG, "onDescriptorWrite success for one.");

					// The characteristic that owns the descriptor selects the next link of the
					// enable chain: READ starts reliable burst on AirPatch, AirPatch tries health,
					// and health finishes the connection.
					if (descriptor.getCharacteristic().getUuid()
							.equals(READ_UUID)) {

						boolean bInitializeReliableBurstTransmitResult = m_reliableBurstData
								.initializeReliableBurstTransmit(gatt,
										mBluetoothGattAirPatchCharacteristic);
						if (bInitializeReliableBurstTransmitResult == false) 
						{
							Log.e(LOG_TAG,
									"[XXX] airPatch characteristic enable failure."
											+ STANDARD_DESCRIPTION_UUID);
							mBTConnectFlag = false;
							mReconnectFlag = true;
							mBTConnectLock.notify();
						} else {
							Log.i(LOG_TAG,
									"setCharacteristicNotification success...1");
						}
					} else if (descriptor.getCharacteristic().getUuid()
							.equals(HEALTH_UUID)) {
						Log.i(LOG_TAG, "set health CharacteristicNotification success");

						boolean bEnableReliableBurstTransmitResult = m_reliableBurstData
								.enableReliableBurstTransmit();
						if (bEnableReliableBurstTransmitResult == false) {
							Log.e(LOG_TAG,
									"[XXX]enableReliableBurstTransmit failure."
											+ descriptor.getCharacteristic()
													.getUuid());
							mBTConnectFlag = false;
							mReconnectFlag = true;
							mBTConnectLock.notify();
						} else {
							// Success: the connect thread wakes with the connected flag set, and
							// the send handshake starts again from step 0 for this connection.
							mBTConnectFlag = true;
							mReconnectFlag = false;
							mBTConnectLock.notify();

							m_SendState = 0;
							m_CanSendData = false;
							Log.i(LOG_TAG, "onDescriptorWrite success for all.");
						}

					} else if (descriptor.getCharacteristic().getUuid()
							.equals(AIRPATCH_UUID)) {
						// initHealth returning true means a health descriptor write is queued, so
						// completion waits for the HEALTH branch; returning false finishes the
						// connection here without health data.
						boolean initHealthResult = initHealth(gatt);
						if (!initHealthResult) {
							Log.e(LOG_TAG,
									"[XXX] healthPatch characteristic enable failure."
											+ STANDARD_DESCRIPTION_UUID);
							boolean bEnableReliableBurstTransmitResult = m_reliableBurstData
									.enableReliableBurstTransmit();
							if (bEnableReliableBurstTransmitResult == false) {
								Log.e(LOG_TAG,
										"[XXX]enableReliableBurstTransmit failure."
												+ descriptor
														.getCharacteristic()
														.getUuid());
								mBTConnectFlag = false;
								mReconnectFlag = true;
								mBTConnectLock.notify();
							} else {
								mBTConnectFlag = true;
								mReconnectFlag = false;
								mBTConnectLock.notify();

								m_SendState = 0;
								m_CanSendData = false;
								Log.i(LOG_TAG,
										"onDescriptorWrite success for all.");
							}
						} else {
							Log.i(LOG_TAG, "initHealth success.");
						}

					} else {
						Log.e(LOG_TAG, "[XXX]onDescriptorWrite wrong object."
								+ descriptor.getCharacteristic().getUuid());
						mBTConnectFlag = false;
						mReconnectFlag = true;
						mBTConnectLock.notify();
					}
				} else {
					Log.e(LOG_TAG, "[XXX]onDescriptorWrite failure."
							+ descriptor.getUuid());
					mBTConnectFlag = false;
					mReconnectFlag = true;
					mBTConnectLock.notify();
				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.i(LOG_TAG, "LEBluetoothManager_VendorRaw onReliableWriteCompleted...");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(LOG_TAG, "LEBluetoothManager_VendorRaw onCharacteristicWrite...");
			// Runs under the same lock WriteData holds while it waits, so mBTWriteFlag is set
			// before WriteData resumes from its wait.
			synchronized (mBTWriteLock) {
				if (characteristic.getUuid().equals(WRITE_UUID)) 
				{ //常规写蓝牙特征数据								
					Log.i(LOG_TAG, "onCharacteristicWrite...write operator...");
					// Success needs both GATT_SUCCESS and a characteristic value that is the same
					// array object as mCurrentWriteBlock, because equals on arrays compares
					// identity, not contents.
					if (status == BluetoothGatt.GATT_SUCCESS
							&& characteristic.getValue()
									.equals(mCurrentWriteBlock)) 
					{//写数据成功
						Log.i(LOG_TAG, "onCharacteristicWrite success... 5");
						mBTWriteFlag = true;
					} else 
					{
						Log.e(LOG_TAG, "onCharacteristicWrite failure... 5");
						mBTWriteFlag = false;
					}
					mBTWriteLock.notify();
				} else if (characteristic.getUuid().equals(AIRPATCH_UUID)) {//AirPatch characteristic
					Log.w(LOG_TAG, "onCharacteristicWrite..." + characteristic.getUuid() + ",status=" + status);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.i(LOG_TAG, "onCharacteristicWrite success... 6");
						// Each confirmed AirPatch write moves the handshake one step; moving from
						// 1 to 2 also sends BurstTransmit_0x24, and reaching 4 allows data to be
						// sent. A failed write leaves the step unchanged.
						if (m_SendState == 0)
						{
							m_SendState = 1;
						} else if (m_SendState == 1) 
						{
							m_reliableBurstData.BurstTransmit_0x24();
							m_SendState = 2;
						} else if (m_SendState == 2) 
						{
							m_SendState = 3;
						} else if (m_SendState == 3) 
						{
							m_SendState = 4;
							m_CanSendData = true;
						}
					} else 
					{
						Log.e(LOG_TAG, "onCharacteristicWrite failure... 6");
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(AIRPATCH_UUID)) {
				Log.i(LOG_TAG, "onCharacteristicChanged len:"
						+ characteristic.getValue().length);
				Log.i(LOG_TAG, "AirPatch Decoding...");

				// The decoder reads the whole notification value and may update mBleParam; its
				// result drives the same steps as write confirmations, with event 3 covering steps
				// 0 to 2 and event 4 covering steps 2 to 4.
				int reliableBurstTransmitEventResult = m_reliableBurstData
						.decodeReliableBurstTransmitEvent(
								characteristic.getValue(), 0,
								characteristic.getValue().length, mBleParam);
				// 3 and 4 are the handshake events reported by the decoder
				if (reliableBurstTransmitEventResult == 3) {
					if (m_SendState == 0) {
						m_SendState = 1;
					} else if (m_SendState == 1) {
						m_reliableBurstData.BurstTransmit_0x24();
						m_SendState = 2;
					}
				} else if (reliableBurstTransmitEventResult == 4) {
					if (m_SendState == 2) {
						m_SendState = 3;
					} else if (m_SendState == 3) {
						m_SendState = 4;
						m_CanSendData = true;
					}
				}
			} else if (characteristic.getUuid().equals(HEALTH_UUID)) {
				Log.i(LOG_TAG, "health " + "onCharacteristicChanged len:"
						+ characteristic.getValue().length);
				/** 消息的快速透传 */
				if (mCallBackHandler != null) {
					// Health data goes straight to the handler without passing the handshake or
					// the parent's decoding; the callback is read from a weak reference, so it may
					// be null by then.
					mCallBackHandler.PostMessageForHealthData(
							characteristic.getValue(),
							mWeakRefCommCallback.get());
				}
			} else {
				// Notifications from any other characteristic are handled by the parent callback.
				super.onCharacteristicChanged(gatt, characteristic);
			}
		}
	}

	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback_Vendor();
	/**
	 * Needs mHealthGattReadCharacteristic from onServicesDiscovered. Returns true only when
	 * notification is enabled and the descriptor write is queued; the result of that write arrives
	 * later in onDescriptorWrite.
	 */
	public boolean initHealth(BluetoothGatt gatt){
		if(mHealthGattReadCharacteristic==null){
			Log.e(LOG_TAG, "mHealthGattReadCharacteristic is null.");
			return false;
		}
		mHealthGattReadDescriptor = mHealthGattReadCharacteristic.getDescriptor(STANDARD_DESCRIPTION_UUID);
		if (mHealthGattReadDescriptor == null) {
			Log.e(LOG_TAG, "[XXX] no this health characteristic descriptor." + STANDARD_DESCRIPTION_UUID);
				return false;
		}
		
		Log.i(LOG_TAG, "get health Descriptor success.");
		
	    boolean setNotificationResult = gatt.setCharacteristicNotification(mHealthGattReadCharacteristic, true);
		if(setNotificationResult){
		   mHealthGattReadDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		   if (gatt.writeDescriptor(mHealthGattReadDescriptor)) {
			  return true;
		   }
		}
		Log.e(LOG_TAG, "set health CharacteristicNotification failure...");
		return false;
		}
	@Override
	protected boolean ConnectToRemoteDevice(String address) {
		try {
			mBluetoothDevice = mBluetoothAdapter
					.getRemoteDevice(address);
			mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false,
					mGattCallback);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected int WriteData(byte[] data) {
		BluetoothGattCharacteristic writeChar = mBluetoothGattWriteCharacteristic;
		// Chunks are sent with write-without-response; WriteData still waits for
		// onCharacteristicWrite to confirm each chunk.
		if (writeChar != null && writeChar.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
			writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		// wait for the reliable burst handshake to complete
		int i = 0;
		// Polls for up to 1000 × 10 ms, about 10 s; the loop ends either way, so sending goes on
		// even if the handshake never reached step 4.
		for (i = 0; i < 1000; i++) {
			if (m_CanSendData == true) {
				Log.w(LOG_TAG, " >>> now can send data...");
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Chunk size comes from ReliableBurstData rather than a fixed MTU.
		int MTU_SIZE = m_reliableBurstData.transmitSize();
		Log.i(LOG_TAG, "MTU_SIZE = " + MTU_SIZE);
		if (data == null) {
			return -1;
		}
		// Ceiling division: for 45 bytes and a size of 20, transmit_times is 3, giving chunks of
		// 20, 20 and 5 bytes.
		int transmit_times = (data.length + MTU_SIZE - 1) / MTU_SIZE;
		int write_data_current_times = 1;
		BluetoothGatt mLocalBluetoothGatt = mBluetoothGatt;
		BluetoothGattCharacteristic mLocalBluetoothGattCharacteristic = mBluetoothGattWriteCharacteristic;
		if ((mLocalBluetoothGatt == null)
				|| (mLocalBluetoothGattCharacteristic == null)) {
			Log.e(LOG_TAG,
					"[XXX]Write Data BluetoothGatt & BluetoothGattCharacteristic == null.");
			return -2;
		}
		// The lock is held for the whole payload; wait() releases it, which lets
		// onCharacteristicWrite set mBTWriteFlag and notify.
		synchronized (mBTWriteLock) {
			for (int j = 0; j < data.length;) {

				int tempLen = 0;
				// Only the last chunk uses the remaining length; every other chunk is exactly
				// MTU_SIZE bytes.
				if (write_data_current_times == transmit_times) {
					tempLen = data.length - j;
				} else {
					tempLen = MTU_SIZE;
				}

				// 1000 * 60 / 100 is 600 polls of 10 ms, about 6 s, for flow control to allow the
				// next send; the check after the loop returns -8 if it never does.
				for (i = 0; i < 1000 * 60 / 100; i++) {
					if (m_reliableBurstData.canSendReliableBurstTransmit()) {
						Log.w(LOG_TAG, " >>> now can send it...");
						break;
					} else {
						Log.w(LOG_TAG,
								" >>> can not send reliable data...");
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (m_reliableBurstData.canSendReliableBurstTransmit() == false) {
					Log.e(LOG_TAG, " >>> send reliable data fail...");
					return -8;
				}

				final byte[] temp = new byte[tempLen];
				System.arraycopy(data, j, temp, 0, tempLen);
				// Stored so onCharacteristicWrite can match the confirmation to this chunk; the
				// flag is cleared so a timed-out wait reads as failure.
				mCurrentWriteBlock = temp;
				mBTWriteFlag = false;
				Log.i(LOG_TAG,
						">>> Ready to writeCharacteristic...size = "
								+ mCurrentWriteBlock.length);
				boolean result = m_reliableBurstData.reliableBurstTransmit(
						mCurrentWriteBlock, mLocalBluetoothGattCharacteristic);

				if (result == false) {
					Log.e(LOG_TAG,
							"[XXX]WriteData writeCharacteristic failure.");
					return -3;
				}
				try {
					// A timeout of 6 s without a notify leaves mBTWriteFlag false, so it ends in
					// -5; an interrupted wait returns -4.
					mBTWriteLock.wait(6000L);
				} catch (Exception ie) {
					Log.e(LOG_TAG, "mBTWriteLock wait interrupt 3: "
							+ ie.toString());
					ie.printStackTrace();
					return -4;
				}

				if (!mBTWriteFlag) {
					Log.e(LOG_TAG, "mBTWriteLock wait failure 3: ");
					return -5;
				}
				// Moves by a full MTU_SIZE; after the shorter last chunk this goes past
				// data.length and ends the loop.
				j += MTU_SIZE;
				write_data_current_times++;
			}
		}
		// Return codes: 0 success, -1 null data, -2 no GATT or write characteristic, -3 transmit
		// refused, -4 interrupted wait, -5 unconfirmed chunk, -8 flow control never ready.
		return 0;
	}

	@Override
	public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY_VENDOR_RAW; 
	}
}
