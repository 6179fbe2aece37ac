/*
 * Implements IComm over a serial-style BLE service and leaves all blocking GATT work to
 * BluetoothDeviceHelper. init must run first. connect resolves the address, connects, discovers
 * services, picks the first listed service UUID the device offers along with the two
 * characteristics from the same table row, and subscribes to notifications on one of them.
 * Notification bytes collect in the helper's queueData for recv, available and clear, while send
 * writes to the other characteristic in small acknowledged chunks.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.UUID;

public class CommBlE implements IComm {
	String TAG="CommBlE";
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDeviceHelper deviceHelper;
	private BluetoothDevice bluetoothDevice;
	
	/**
	 * The three tables are parallel: row i pairs a service UUID with its notifying characteristic
	 * in array_tx_uuid and its written characteristic in array_rx_uuid, so their orders must stay
	 * aligned.
	 */
	UUID[] array_uart_uuid= { String2UUID("FFF0")
			,String2UUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
			,String2UUID("18F0")
			,String2UUID("FF00")
			,String2UUID("0000FFF0-0000-1000-8000-00805F9B34FB") };

	String[] array_tx_uuid= { "FFF1"
			,"49535343-1E4D-4BD9-BA61-23C647249616"
			,"2AF0"
			,"FF01"
			,"0000FFF4-0000-1000-8000-00805F9B34FB" };

	String[] array_rx_uuid= { 
			 "FFF2"
			,"49535343-8841-43F4-A8D4-ECBE34729BB3"
			,"2AF1"
			,"FF02"
			, "0000FFF1-0000-1000-8000-00805F9B34FB" };
	// expands a 16-bit short UUID to the Bluetooth base UUID
	private static UUID String2UUID(String suu){
		// For example, "FFF0" becomes 0000FFF0-0000-1000-8000-00805F9B34FB, while full-length
		// strings go straight to UUID.fromString, which throws on malformed input.
		if(suu.length()==4)
			suu=String.format("0000%s-0000-1000-8000-00805F9B34FB",suu);
		UUID uu = UUID.fromString(suu);
		return uu;
	}
	boolean connected=false;
	BluetoothGattCharacteristic txCharacteristic;
	BluetoothGattCharacteristic rxCharacteristic;
	Context context;
	public CommBlE() {
		
	}
	@Override
	public void init(Context ctx) 
	{
		this.context=ctx;
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Asks the system to turn Bluetooth on; the helper is created here, so calling connect
		// before init fails.
		mBluetoothAdapter.enable();
		deviceHelper=new BluetoothDeviceHelper(context);
		
		
	}

	BluetoothGatt sgatt;
	boolean onCharacteristicWriteed;

	@Override
	public boolean isConnected() {
		// Both flags must hold, because a disconnect callback clears the helper's flag while
		// connected stays true.
		return connected && deviceHelper.isConnected();
	}

	@Override
	public boolean connect(String addr) 
	{
		if(addr==null)
			return false;
		if(addr.length()==0)
			return false;
		connected = false;

		deviceHelper.setDevice(addr);
	
		if(deviceHelper.connect())
		{
			// Makes up to three discovery attempts of up to 5000 ms each and stops at the first
			// success.
			int ntry=3;
			while( ntry>0 )
			{
					
				Log.w(TAG, "connect: discoverServices ntry = "+ntry );
				if(deviceHelper.discoverServices() )
				{
					break;
				}
				ntry--;
			}
		}
		if(deviceHelper.isConnected() )
		{
			BluetoothGattService uartsvc = null;
			int index=0;
			// Row order sets the search priority, and index stays on the matching row for the
			// characteristic lookups below.
			for(;index<array_uart_uuid.length;index++)
			{
				uartsvc  = deviceHelper.getBluetoothGatt().getService(array_uart_uuid[index]);
				if(uartsvc !=null)
					break;
			}
			if(uartsvc!=null)
			{
				
				txCharacteristic = uartsvc.getCharacteristic(String2UUID(array_tx_uuid[index]));
				rxCharacteristic = uartsvc.getCharacteristic(String2UUID(array_rx_uuid[index]));
	
				if (txCharacteristic != null && rxCharacteristic != null)
				{
					// connected depends only on finding both characteristics; failures in the
					// notification setup below are only logged and do not reset it.
					connected = true;
					Log.w(TAG, "connected");

					Log.w(TAG, "tx.getProperties()="+txCharacteristic.getProperties());
					// enable notifications on tx and write its descriptors
					if((txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 )
						{
						boolean ret=false;
						// Each step here blocks inside the helper, and every descriptor of tx
						// receives ENABLE_NOTIFICATION_VALUE with its own acknowledged write; the
						// return values go only to the log.
						ret=deviceHelper.setCharacteristicNotification(txCharacteristic, true);
						
						Log.w(TAG,"setCharacteristicNotification:  "+ret);

						
						ret=deviceHelper.readCharacteristic(txCharacteristic);

						for (BluetoothGattDescriptor desp : txCharacteristic.getDescriptors()) 
						{
							if(( txCharacteristic.getProperties()& BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0)
								desp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							else if((txCharacteristic.getProperties()& BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0)
								desp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

							ret=deviceHelper.writeDescriptor(desp);
							Log.w(TAG,"writeDescriptor :  "+desp.getUuid()+" "+ret);
						}
						}
					else
						{
						Log.w(TAG, "getCharacteristic : tx == null  || rx != null ) "    );
						}
				}
					
			}else
				{
					Log.w(TAG,"uartsvc == null ");
				}
			
		}
		return connected;
	}

	@Override
	public void disconnect() 
	{

	}

	@Override
	public void destory() {
		// Closes the GATT object only after a device has been set.
		if(deviceHelper!=null && deviceHelper.getDevice()!=null)
		{
			deviceHelper.close();
		}
		connected=false;
	}

	@Override
	public int recv(byte[] cache,int offset,int len) 
	{
		int count=0;
		// Each byte is taken under the queue's monitor, which onCharacteristicChanged also holds
		// while appending, so a poll never runs in the middle of an append.
		while(count<len&&!deviceHelper.queueData.isEmpty())
		{
			synchronized (deviceHelper.queueData) {
				cache[(count++)+offset]=deviceHelper.queueData.poll();
			}
		}

		return count;
	}


	@Override
	public int send(byte[] data,int offset,int data_len) 
	{
		int nsend=0;
		while (nsend < data_len) {
			// Chunks are at most 17 bytes, so 40 bytes go out as 17, 17 and 6; rxCharacteristic is
			// only set by a successful connect.
			int readlen = (data_len - nsend) > 17 ? 17 : (data_len - nsend);
			rxCharacteristic.setValue(Misc.getByteArray(data, offset+nsend, readlen));
			boolean ret=deviceHelper.writeCharacteristic(rxCharacteristic);
			// Stops at the first failed or timed-out write and returns only the bytes acknowledged
			// so far.
			if(ret)
				nsend += readlen;
			else
				break;
		}
		return nsend;
	}

	@Override
	public int available() {
		return deviceHelper.queueData.size();
	}

	@Override
	public void clear() {
		// Discards any received bytes not yet read.
		deviceHelper.queueData.clear();
	}

}
