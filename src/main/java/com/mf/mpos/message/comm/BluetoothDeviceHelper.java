/*
 * Turns the asynchronous Android GATT API into blocking calls for one remote BLE device chosen
 * with setDevice. Each blocking method calls beginwaitret to clear objret and record its own name,
 * starts a GATT request, then waitret polls objret until a GattCallback handler stores a status or
 * a timeout or cancel code lands. A callback stores its value only when its flag string contains
 * the waiting method's name, so unrelated callbacks are logged and dropped. Notification bytes go
 * into queueData, and the caller drains them.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mf.mpos.message.MessageComm;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public 	class BluetoothDeviceHelper {
	private final String TAG = "BluetoothDeviceHelper";
	private BluetoothDevice bledevice =null;
	private Context context;
	private GattCallback callback=new GattCallback();
	private BluetoothGatt bluetoothGatt=null;
	private Handler mMainHandler=null;
	private final Handler handler;
	 /**
	  * Set to true only by connect on STATE_CONNECTED and set back to false by the disconnect
	  * callback.
	  */
	 boolean m_isConnected=false;
	 /**
	  * Result slot shared between the calling thread and the GATT callback thread. It is null
	  * while waiting and otherwise holds a callback status or connection state, or -1 for cancel,
	  * -2 for disconnect or -3 for timeout.
	  */
	 volatile Object objret=null;
	 /**
	  * Name of the method now waiting for its callback; callbacks store their result only when
	  * their flag contains this name.
	  */
	 volatile String  waitfuncname;
	/**
	 * Holds the bytes of every characteristic notification in arrival order; the writer holds its
	 * monitor so that one notification is appended as a block.
	 */
	public ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
	public BluetoothDeviceHelper(final Context context) 
	{
		bledevice =null;
		this.context = context;
		mMainHandler=new Handler(context.getMainLooper());
		HandlerThread ht = new HandlerThread(TAG);
		ht.start();
		handler = new Handler(ht.getLooper());
	}
	private void appendLine(final String text) {
	    Log.v(TAG, text);
	}
	boolean isMainThread()
	{
		// Compares thread ids so that waitret can avoid blocking the UI thread.
		return Thread.currentThread().getId()==context.getMainLooper().getThread().getId();
	}

	void setdisconnect() 
	{
		objret=-2;
	}
	void setwaittimeout() 
	{
		objret =-3;
	}
	void setwaitcancel() 
	{
		objret=-1;
	}
	// stores the callback result only if the flag names the method currently waiting
	private void setwaitret2(String flag,int newState) 
	{
		// Matching is by substring. The flag "connect|disconnect" accepts a waiter named connect
		// or disconnect, while a write callback that arrives while readCharacteristic waits leaves
		// objret unchanged.
		if( (waitfuncname!=null) && (flag.indexOf(waitfuncname)!=-1))
			objret =newState;
		else
			appendLine("setwaitret2 error !!! newState="+newState+" waitfuncname="+waitfuncname+" flag="+flag);
	}
	private  void sleep(int time) {

		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private Object waitret()
	{
		return waitret(1000);
	}
	// polls for the callback result; the calling method's name is taken from the stack trace
	private Object waitret(int ntimeout)
	{
		StackTraceElement[] ste1 = new Exception().getStackTrace();
		// Frame 1 is the caller, but when the call comes through waitret() that frame is the other
		// overload, so frame 2 is used instead. For example, readCharacteristic -> waitret() ->
		// waitret(1000) gives "readCharacteristic", and connect -> waitret(5000) gives "connect".
		waitfuncname= new Exception().getStackTrace()[1].getMethodName();
		if(waitfuncname.compareTo("waitret")==0)
			waitfuncname=ste1[2].getMethodName();
		
		appendLine("waitret begin " + waitfuncname );
		// On the main thread it does not wait; it returns whatever objret holds at that moment,
		// which may be null.
		if(isMainThread())
		{
			appendLine("waitret not end (MainThread!!!)"+waitfuncname );
		}
		else 
		{
			long t = System.currentTimeMillis();
			
			// Polls every 100 ms, so waitret(5000) checks about 50 times. It stops early once a
			// callback fills objret or MessageComm.iscancel becomes true.
			while(System.currentTimeMillis()-t<ntimeout && objret==null && !MessageComm.iscancel ) 
			{
				sleep(100);
			}
			// Cancel wins over timeout when both hold, and either one writes a negative code into
			// objret, so the caller always gets a non-null value.
			if(objret==null)
			{
				if(MessageComm.iscancel)
				{
					appendLine("waitret end " + waitfuncname +" cancel" );
					setwaitcancel();
				}else
				{
					appendLine("waitret end " + waitfuncname +" timeout" );
					setwaittimeout();
				}
			}else
				appendLine("waitret end " + waitfuncname +" "+ objret);
		}
		return objret;
	}
	/**
	 * Must run before the operation starts; a reset after it would wipe a callback that arrived
	 * quickly. It names the waiting method (its caller) for the same reason.
	 */
	void beginwaitret()
	{
		waitfuncname = new Exception().getStackTrace()[1].getMethodName();
		objret=null;
	}
	String bytes2String(byte[] b) 
	{
		if(b==null)
			return "null";
		return bytes2String(b,0,b.length);
	}
	String bytes2String(byte[] b,int Offset,int Length) 
	{
		StringBuffer sb=new StringBuffer();
		sb.append("[");
		for(int i=Offset;i<Length-Offset;i++)sb.append(String.format("%02X",b[i]));
		sb.append("]");
		return sb.toString();
	}
	/**
	 * Each handler logs its event and passes its status to setwaitret2 under the flag of the
	 * blocking method that started the matching request.
	 */
	class GattCallback extends BluetoothGattCallback {  

		public GattCallback() {
			super();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			appendLine("onCharacteristicChanged:" + bytes2String(characteristic.getValue()));
			// Notifications are copied byte by byte into queueData and never touch objret, so they
			// never complete a blocking call.
			byte[] data=characteristic.getValue();
			synchronized (queueData) {
				for(int i=0;i<data.length;i++)
					queueData.add(data[i]);
			}
			appendLine("onCharacteristicChanged: queueData size = "+queueData.size());
		}
	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			super.onCharacteristicRead(gatt, characteristic, status);
			
			appendLine("onCharacteristicRead status = " + status );
			if (status == 0) 
				appendLine(bytes2String(characteristic.getValue()));
			setwaitret2("readCharacteristic",status);
		}

		@Override	
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			appendLine("onCharacteristicWrite status=" + status);
			setwaitret2("writeCharacteristic",status);
		}
	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
			super.onConnectionStateChange(gatt, status, newState);
			appendLine("onConnectionStateChange status="+status+" newState=" + newState);
			switch (newState) 
			{
				case 0 			:appendLine("STATE_DISCONNECTED");break;
				case 1			:appendLine("STATE_CONNECTING");break;
				case 2 			:appendLine("STATE_CONNECTED");break;
				case 3 			:appendLine("STATE_DISCONNECTING");break;
			}
			// A disconnect first sets -2 for whichever call is waiting. setwaitret2 then replaces
			// it with 0 only when connect or disconnect is the waiter, so a waiting write ends
			// with -2 and returns false.
			if (newState == 0)
			{
				setdisconnect();
				m_isConnected=false;
			}
			setwaitret2 ("connect|disconnect",newState);
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
		{
			super.onDescriptorRead(gatt, descriptor, status);
			appendLine("onDescriptorRead status=" + status + ":");
			if (status == 0) 
				appendLine(bytes2String(descriptor.getValue()));
			setwaitret2 ("readDescriptor",status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
		{
			super.onDescriptorWrite(gatt, descriptor, status);
			appendLine("onDescriptorWrite status=" + status);

			if (status == 0) 
				appendLine(bytes2String(descriptor.getValue()));
			setwaitret2 ("writeDescriptor",status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
		{
			super.onReadRemoteRssi(gatt, rssi, status);
			appendLine("onReadRemoteRssi rssi="+ rssi+ " status="+ status);
			setwaitret2 ("readRemoteRssi",status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) 
		{
			super.onReliableWriteCompleted(gatt, status);
			appendLine("onReliableWriteCompleted status=" + status);
			setwaitret2 ("executeReliableWrite",status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			super.onServicesDiscovered(gatt, status);
			appendLine("onServicesDiscovered status=" + status);
			setwaitret2 ("discoverServices",status);
		}
	}
	public void close() 
	{
		appendLine("close " + getBluetoothGatt().getDevice().getAddress());
		getBluetoothGatt().close();
	}
	public boolean connect() 
	{
		beginwaitret();
		// Only STATE_CONNECTED (2) within 5000 ms sets the flag, and a disconnect clears it.
		// Timeout or cancel leave m_isConnected as it was.
		if (bluetoothGatt != null)
			bluetoothGatt.close();
		// With autoConnect set to true, the system connects whenever the device becomes available
		// instead of failing at once; the wait below still gives up after 5000 ms.
		bluetoothGatt = getDevice().connectGatt(context, true, callback);
		if (bluetoothGatt != null) 
		{
			appendLine("connectGatt "  + getDevice().getAddress());
			Object ret=waitret(5000);
			if(ret!=null&& (int)ret==BluetoothProfile.STATE_CONNECTED)
				m_isConnected=true;
		}
		return isConnected();
	}
	public boolean disconnect() 
	{
		beginwaitret();
		getBluetoothGatt().disconnect();
		appendLine("disconnect " + getBluetoothGatt().getDevice().getAddress());
		// The result is true only if the disconnect callback cleared m_isConnected within 1000 ms;
		// on timeout the method reports the flag unchanged.
		waitret(1000);
		return !isConnected();
	}
	public boolean discoverServices() 
	{
		beginwaitret();
		boolean ret=getBluetoothGatt().discoverServices();
		Object status=null;
		if(ret) 
		{
			status=waitret(5000);
			// Success needs the request to be accepted and the callback to report GATT_SUCCESS (0)
			// within 5000 ms; a timeout (-3) or cancel (-1) gives false.
			if(status!=null && (int)status ==BluetoothGatt.GATT_SUCCESS)
				ret=true;
			else
				ret=false;
		}
		appendLine("discoverServices " + ret);
		return ret;
	}
	public BluetoothGatt getBluetoothGatt() {

		// Opens a GATT connection with a fresh callback when none exists, so every operation that
		// goes through here needs setDevice to have been called first.
		if (bluetoothGatt == null) {
			callback = new GattCallback();
			bluetoothGatt = getDevice().connectGatt(context, true, callback);
		}

		return bluetoothGatt;
	}
	public int getConnectionState() 
	{
		// Asks the system BluetoothManager rather than reading m_isConnected, so the result can
		// differ from isConnected.
		int ret = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE))
				.getConnectionState(getDevice(), BluetoothProfile.GATT);
		appendLine("getConnectionState " + ret);
		return ret;
	}
	public BluetoothDevice getDevice() {
		return this.bledevice;
	}
	public Handler getHandler() {
		return handler;
	}
	public BluetoothDevice getRemoteDevice(String devaddress) {
		BluetoothDevice ret=null;
		BluetoothManager bluetoothManager_new = (BluetoothManager) this.context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager_new.getAdapter();
		ret = mBluetoothAdapter.getRemoteDevice(devaddress);
		return ret;
	}
	public BluetoothGattService getService(UUID uuid) 
	{
		BluetoothGattService ret = getBluetoothGatt().getService(uuid);
		int nretry = 3;
		// Makes at most three more lookups and runs a full discoverServices of up to 5000 ms after
		// each miss, so a missing service can block for about 15 s.
		while (ret == null && nretry > 0) {

			ret = getBluetoothGatt().getService(uuid);
			if (ret == null) 
			{
				discoverServices();
			}
			nretry--;
		}
		appendLine("getService " + uuid.toString() +" "+ (ret!=null));
		return ret;
	}
	public boolean isConnected() 
	{
		appendLine("isConnected " + m_isConnected);
		return m_isConnected;
	}
	public boolean isItem(BluetoothDevice device) 
	{
		// Compares the addresses as strings; getDevice() must already be set.
		return this.getDevice().getAddress().compareTo(device.getAddress()) == 0;
	}
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) 
	{
		beginwaitret();
		boolean ret = getBluetoothGatt().readCharacteristic(characteristic);
		appendLine("readCharacteristic "+ ret);
		if(ret)
		{
			Object status=waitret();
			if(status!=null && (int)status ==BluetoothGatt.GATT_SUCCESS)
				ret=true;
			else
				ret=false;
		}
		return ret;
	}
	public boolean readDescriptor(BluetoothGattDescriptor descriptor)
	{
		beginwaitret();
		boolean ret = getBluetoothGatt().readDescriptor(descriptor);
		appendLine("readDescriptor "+ ret);
		if(ret)
		{
			 // Unlike readCharacteristic, the result only says whether the request was accepted;
			 // the callback status is awaited for up to 1000 ms and then ignored.
			 waitret();
		}
		return ret;
	}
	public boolean readRemoteRssi() {
		beginwaitret();
		boolean ret = getBluetoothGatt().readRemoteRssi();
		appendLine("readRemoteRssi "+ ret);
		if(ret)
		{
			 // Works like readDescriptor: it waits but ignores the status, and the RSSI value
			 // itself is only logged by the callback.
			 waitret();
		}
		return ret;
	}
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) 
	{
		// Does not wait, because this local setting has no GATT callback; the remote side also
		// needs its descriptor written, as CommBlE does.
		boolean ret = getBluetoothGatt().setCharacteristicNotification(characteristic, enabled);
		appendLine("setCharacteristicNotification enable " + enabled + " ret = " + ret);
		return ret;
	}
	public void setDevice(String devaddress) 
	{
		// Only resolves the address through the adapter; no connection is made until connect or
		// getBluetoothGatt runs.
		bledevice = getRemoteDevice(devaddress);
	}
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) 
	{
		beginwaitret();
		boolean ret = getBluetoothGatt().writeCharacteristic(characteristic);
		appendLine("writeCharacteristic value="+ bytes2String(characteristic.getValue()) + " ret=" + ret);
		if(ret)
		{
			// Each write waits for onCharacteristicWrite, so one write is outstanding at a time;
			// GATT_SUCCESS within 1000 ms gives true.
			Object status=waitret();
			if(status!=null && (int)status ==BluetoothGatt.GATT_SUCCESS)
				ret=true;
			else
				ret=false;
		}
		return ret;
	}
	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) 
	{
		beginwaitret();
		boolean ret = getBluetoothGatt().writeDescriptor(descriptor);
		appendLine("writeDescriptor " + ret);
		if(ret)
		{
			 Object status=waitret();
			 // Applies the same success rule as writeCharacteristic in a single expression.
			 ret = status!=null && (int)status ==BluetoothGatt.GATT_SUCCESS;
		}
		return ret;
	}

}
