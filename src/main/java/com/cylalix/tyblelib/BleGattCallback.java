/*
 * Receives GATT events for one DeviceBLEApi and writes their outcome straight into its fields,
 * which are the state shared between this callback and the api. A connection starts service
 * discovery. Discovery picks the read and write characteristics and enables notifications.
 * Notified chunks are stripped of wait and stop frames and assembled into a frame whose payload
 * becomes responseData. Write and descriptor callbacks clear the busy flags, and a disconnection
 * resets the connection flags and closes the gatt.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.configs.BleUuids;
import com.cylalix.tyblelib.utils.FrameParser;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.List;
import java.util.UUID;

/**
 * GATT回调，将连接、通知和收到的数据写入DeviceBLEApi的状态
 */
class BleGattCallback extends BluetoothGattCallback{

	final DeviceBLEApi api;
	
	BleGattCallback(DeviceBLEApi api){
		this.api = api;
	}

	//发现服务
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(this.api.tag, "onServicesDiscovered method involked.");
		List<BluetoothGattService> serviceList = gatt.getServices();
		//遍历所有服务
		for (BluetoothGattService svc : serviceList) {
			//遍历服务下所有特征
			if (svc.getUuid().toString().equalsIgnoreCase(BleUuids.getServiceUuid())
					|| svc.getUuid().toString().equalsIgnoreCase(BleUuids.getAlternateServiceUuid())) {
				List<BluetoothGattCharacteristic> charList = svc.getCharacteristics();
				//找到读写特征
				for (BluetoothGattCharacteristic chara : charList) {
					if (chara.getUuid().toString().equalsIgnoreCase(BleUuids.getReadCharacteristicUuid())) {
						this.api.readCharacteristic = chara;
					}else if (chara.getUuid().toString().equalsIgnoreCase(BleUuids.getWriteCharacteristicUuid())) {
						this.api.writeCharacteristic = chara;
					}
				}
			}
		}
		if (this.api.readCharacteristic != null && this.api.writeCharacteristic != null) {
			System.out.println("找到的readCharacteristic:" + this.api.readCharacteristic.getUuid().toString());
			System.out.println("找到的writeCharacteristic:" + this.api.writeCharacteristic.getUuid().toString());
			this.api.bluetoothGatt.setCharacteristicNotification(this.api.readCharacteristic, true);// 设置本地通知打开
			//向蓝牙设备写入描述符以打开通知
			try {
				BluetoothGattDescriptor descriptor = this.api.readCharacteristic
						.getDescriptor(UUID.fromString(BleUuids.getNotifyDescriptorUuid()));
				// Without the notify descriptor nothing is written to the device, and
				// notifications are marked enabled at once.
				if (descriptor == null) {
					Log.e(this.api.tag, "descriptor is null");
					this.api.notificationEnabled = true;
				} else {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// In this branch notificationEnabled is only set later, by onDescriptorWrite
					// on success.
					new NotificationEnableThread(this, descriptor).start();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}else {
			Log.e(this.api.tag, "未找到符合要求的读写特征");
			// Discovery failure is reported only through this flag.
			this.api.characteristicNotFound = true;
		}
	}
	
	/**
	 * 缓存读取到的数据
	 */
	/*异步读数据*/
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		byte[] recevTemp = characteristic.getValue();
		handleReceivedData(recevTemp, recevTemp.length);
	}

	private void handleReceivedData(byte[] recevData, int recevLen) {
		Log.d(this.api.tag, "收到数据:" + HexBytesUtils.bytesToHexString(recevData));
		//回复为 等待帧时
		while (recevLen > 10 && recevData[0] == (byte) 0x80
				&& recevData[7] == (byte) 0x80) {//第0个和第7个字节为80
			Log.d(this.api.tag, "收到等待帧!");
			this.api.lastWaitFrameTime = SystemClock.elapsedRealtime();//记录当前时间
			recevLen -= 10;//等待帧长度为10个字节，去掉后把剩余数据前移
			System.arraycopy(recevData, 10, recevData, 0, recevLen);
		}
		// A chunk that is exactly one wait frame, or a 10-byte stop frame starting with 0x81,
		// carries no data and leaves the frame state untouched.
		if (recevLen == 10 && recevData[0] == (byte) 0x80 //同上
				&& recevData[7] == (byte) 0x80) {
			Log.d(this.api.tag, "收到等待帧!");
			this.api.lastWaitFrameTime = SystemClock.elapsedRealtime();
			return;
		} else if (recevLen == 10 && recevData[0] == (byte) 0x81) {//停止帧
			Log.d(this.api.tag, "收到停止帧!");
			return;
		} else {
			// A zero frameDataLength means a new frame starts here. Its payload length is read
			// from this first chunk, and a buffer for the 10 header bytes plus the payload is
			// allocated; the upper bound keeps that +10 from overflowing int.
			if (0 == this.api.frameDataLength) {
				this.api.frameDataLength= FrameParser
						.getFrameLength(recevData);
				if (this.api.frameDataLength < 0 || this.api.frameDataLength > Integer.MAX_VALUE - 10) {
					Log.e(this.api.tag, "数据长度无效:" + this.api.frameDataLength);
					this.api.frameDataLength = 0;
					return;
				}
				//掐头去尾后的不定长数据部分，并加上帧头
				this.api.frameBuffer = new byte[this.api.frameDataLength + 10];
				Log.d(this.api.tag, "收到的回复数据长度:" + (this.api.frameDataLength + 10));
			}
			// The bound is written as a subtraction so it cannot overflow. A chunk that would run
			// past the buffer drops the partial frame and resets both counters.
			if (this.api.frameBuffer == null || this.api.receivedLength < 0
					|| recevLen > this.api.frameBuffer.length - this.api.receivedLength) {
				Log.e(this.api.tag, "收到的数据超出帧长度");
				this.api.frameDataLength = 0;
				this.api.receivedLength = 0;
				return;
			}
			System.arraycopy(recevData, 0, this.api.frameBuffer,this.api.receivedLength,
					recevLen);
			this.api.receivedLength +=recevLen;//记录收到的数据,经过多次调用frameBuffer中的数据最终会等于实体帧的所有数据
			// For example, a payload of 20 gives a 30-byte buffer; chunks of 20 and 10 bytes bring
			// receivedLength to 30, and 30 - 10 == 20.
			if (this.api.receivedLength - 10 == this.api.frameDataLength) {
				Log.d(this.api.tag, "recevData:" + HexBytesUtils.bytesToHexString(this.api.frameBuffer));
				// responseData keeps only the payload after the 10-byte header; with a zero
				// payload it is not replaced. frameDataLength and receivedLength are not reset
				// here.
				if (this.api.frameDataLength > 0) {
					this.api.responseData = new byte[this.api.frameDataLength];
					System.arraycopy(this.api.frameBuffer, 10,
							this.api.responseData, 0, this.api.frameDataLength);
					Log.d(
							this.api.tag,
							"接收到设备返回:"
									+ HexBytesUtils
											.bytesToHexString(this.api.responseData));
				}
				Log.d(this.api.tag, "数据接收完成");
				this.api.receiveComplete = true;//接收完成
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		Log.i(this.api.tag, "onConnectionStateChange : " + status
				+ "  newState : " + newState);
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(this.api.tag, "device connected.");
				// gattConnected is set after discovery is requested; the discovery result arrives
				// later in onServicesDiscovered.
				this.api.bluetoothGatt.discoverServices();
				this.api.gattConnected = true;// 设置成功连接标志
			} else {
				Log.d(this.api.tag, "operation completed failed.");
				Log.d(this.api.tag, "status:" + status);
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A link lost with any status (link loss, timeout) clears the state and closes the gatt
			// too.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(this.api.tag, "operation completed failed.");
			}
			Log.i(this.api.tag, "device disconnected.");
			this.api.deviceConnected = false;// 断开连接
			this.api.gattConnected = false;
			this.api.notificationEnabled = false;
			this.api.bluetoothGatt.close();
			// From here on the api holds no gatt, so further operations need a new connection.
			this.api.bluetoothGatt = null;
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Only a successful write clears writing; a failed one leaves it as it was.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d(this.api.tag, "数据发送失败");
		} else {
			this.api.writing = false;// 设置异步写操作结束
			Log.d(this.api.tag,
					"成功发送数据段:" + HexBytesUtils.bytesToHexString(characteristic.getValue()));
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {// 需要调用gatt.writeDescriptor(descriptor)方才生效
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d(this.api.tag, "descriptor write failed.");
		} else {
			this.api.notificationEnabled = true;// 设置成功打开通知标志
			Log.i(this.api.tag, "DescriptorWrite successfully");
		}
		// This is cleared on both outcomes, so a waiter can then check notificationEnabled to tell
		// success from failure.
		this.api.descriptorWriting = false;// 此异步操作结束
	}
	
}
