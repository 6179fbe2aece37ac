/*
 * Wraps a bound DeviceService, reached through the IDeviceCommand binder, and turns its broadcasts
 * into DcBle events for one DcBleListener, each tagged with an action code and a message. The
 * usual path is StartScan, which reports each address once, then Connect. A connection state of 2
 * starts service discovery, and finding the SPP service sets ISInitOk, stops the scan and turns on
 * notifications for the read characteristic. WriteCharacteristic then sends a request in 20-byte
 * chunks and blocks until handleData has built a full reply frame, a timeout thread fires, or an
 * error broadcast arrives. The listener must be set before the bind completes, because
 * onServiceConnected reports to it.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.zaldalia.p27.lib.model.UUIDUtils;
import com.zaldalia.p27.lib.util.DCCharUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BlueService extends Service {
    private static final String TAG = "BlueService";
    private DcBleListener listener;

    /**
     * Binding starts at once, so mService stays null until onServiceConnected runs; StartScan
     * checks for that case, while the other calls use mService directly.
     */
    public BlueService(Context context) {
        mContext=context;
        initializeDeviceService();
    }

    /**
     * Capacity of readBuffer. Each WriteCharacteristic resets it to 3072 bytes, and handleData
     * raises it by 1024 when a reply outgrows it; it is static, so all instances share it.
     */
    private static int iBUF_TOTAL = 1024 * 3;
    /**
     * Static context set by the constructor; the bind and every receiver registration go through
     * it.
     */
    public static Context mContext;
    /**
     * Set true when service discovery finds the SPP service and false when the current device
     * reports state 0; Connect and disConnect ask for a disconnect only while it is true.
     */
    public static boolean ISInitOk = false;
    /**
     * Binder proxy to DeviceService; null until the bind completes, and null again after the
     * service disconnects.
     */
    public IDeviceCommand mService;
    /**
     * Device whose services were last discovered; writes, RSSI reads and the filtering of incoming
     * notifications all use its address.
     */
    public BluetoothDevice mDevice;
    public BTServiceProfile mServiceProfile;
    public BTCharacteristicProfile mCharacteristicProfile;
    public boolean mNotificationEnabled = false;
    /**
     * Devices seen in the current scan, keyed by address. StartScan clears it; it is used to
     * report each address once and to resolve the device after service discovery.
     */
    public static Map<String, BluetoothDevice> bluetoothDeviceMap = new HashMap<String, BluetoothDevice>();
    /**
     * Reply frame for the pending write; it stays null until handleData completes one, so a
     * timeout or an error leaves it null.
     */
    private byte[] revBytes = null;
    /**
     * Monitor that WriteCharacteristic waits on for the reply; handleData, the timeout thread and
     * the error receiver notify it.
     */
    private Object revLock = new Object();
    /**
     * True while a write waits for its reply; it keeps the timeout thread looping and tells the
     * error receiver to wake the writer.
     */
    private boolean isWait = false;
    /**
     * Start time of the current write in milliseconds, compared against the clock by the timeout
     * thread.
     */
    private long sendTime = 0;
    private long currentTimt = 0;
    /**
     * Reply timeout for the current write, in seconds.
     */
    private int outTime;
    private boolean isBindSer = false;
   
    /**
     * True from StartScan until either StopScan or the scan-stop broadcast.
     */
    public boolean mfScanning = false;

    /**
     * Checks the device's state first. If it is already 2 and the address is mDevice's, the InitOk
     * event (action 6) is sent again at once, with no reconnect. A state of 1 leaves things alone;
     * any other state drops the current device when ISInitOk is set, then asks for a connection
     * with 30000L as the timeout argument.
     */
    public void Connect(String deviceAddress) {
        try {
            int connectionState = mService
                    .getConnectionState(deviceAddress);
            if (connectionState == 2
                    && deviceAddress.equals(mDevice.getAddress())) {
                DcBle DcBle = new DcBle();
                DcBle.setAction(6);
                DcBle.setMsg("InitOk");
                DcBleDevice bleDevice=new DcBleDevice();
                bleDevice.setAddress(mDevice.getAddress());
                bleDevice.setDeviceName(mDevice.getName());
                DcBle.setBiz(bleDevice);
                listener.onComplete(DcBle);
                return;
                
            } else if (connectionState != 1) {
                DCCharUtils.showLogD(TAG, "mService.connectDevice...");
                if(ISInitOk)mService.disconnectDevice(mDevice.getAddress());
                mService.connectDevice(deviceAddress, 30000L);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * True only for state 2; a remote failure is logged and reported as not connected.
     */
    public boolean IsConnected(String deviceAddress) {
        try {
            int connectionState = mService
                    .getConnectionState(deviceAddress);
            return connectionState == 2;
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        return false;
    }
    
    public boolean IsServiceInitOk(){
        return mService!=null;
    }
    
	/**
	 * The result comes back later, through RssiReadReceiver, as action 7.
	 */
	public void ReadRemoteRSSI(){
		try {
            mService.readRemoteRSSI(mDevice.getAddress());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
    /**
     * Does nothing while a scan is running. Otherwise it clears the device map; if the service is
     * not bound yet, it reports action 10 with status 124 and does not mark a scan as running. A
     * null or empty filter list is passed on as a null array, and the timeout is cast to int.
     */
    public void StartScan(List<String> filter,long scanTimeOut) {
        try {
            if(!mfScanning){
            	bluetoothDeviceMap.clear();
                if(mService==null){
                    DCCharUtils.showLogE(TAG, "mService is null...");
                    DcBle DcBle=new DcBle();
                    DcBle.setAction(10);
                    DcBle.setMsg("绑定服务失败");
                    DcBle.setStatus(124);
                    listener.onComplete(DcBle);
                    return;
                }
            	mfScanning = true;      
                String[] filter_temp = null;
                if (filter != null && !filter.isEmpty()) {
                	int l = filter.size();
                	filter_temp = new String[l];
                	for (int i = 0; i < l; i++) {
                		filter_temp[i] = filter.get(i);
                	} 
                }
                mService.scanDevices(filter_temp, (int) scanTimeOut);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * mfScanning is cleared before the stop call, so ScanStopReceiver ignores the stop broadcast
     * that follows; only scans that end on their own produce action 9.
     */
    public void StopScan() {
        try {
            if(mfScanning){
                mfScanning = false;
                mService.stopDeviceScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends sendbuff and blocks until a full reply frame arrives, outTime seconds pass, or a
     * device error is broadcast. It returns the frame, or null in the last two cases or after a
     * remote or interrupt failure. Each chunk waits for its write broadcast before the next goes
     * out, so this must not run on the thread that delivers those broadcasts.
     */
    public byte[] WriteCharacteristic(byte[] sendbuff,int outTime) {
        revBytes = null;
        try {
        	this.outTime = outTime;
            synchronized (revLock) {
                sendTime = System.currentTimeMillis();
                // The receive buffer is reset before the first chunk is sent, so reply bytes
                // that arrive early are kept.
                readcount = 0;
                dataLen = 0;
                writeIndex = 0;
            	iBUF_TOTAL = 1024 * 3;
                readBuffer = new byte[iBUF_TOTAL];
                int len = sendbuff.length;
                // Chunks are at most 20 bytes. For 45 bytes, count is 45/20 = 2 plus 1 for the
                // remainder, which gives chunks of 20, 20 and 5.
                int max = 20;
                int count = len/max;
                if(len%max != 0){
                	count = count + 1;
                }
                byte[] value = null;
                int off = 0;
                for (int i = 0; i < count; i++) {
                	// The last chunk takes whatever remains; that is a full 20 bytes when len is a
                	// multiple of 20.
                	if(i == count - 1){
                		int lastLen = len - off;
                		value = new byte[lastLen];
                		System.arraycopy(sendbuff, off, value, 0, lastLen);
                	}else{
                		value = new byte[max];
                    	System.arraycopy(sendbuff, off, value, 0, max);
                    	off = off + max;
                	}
                	// The write is issued while sendLock is held, so CharacteristicWriteReceiver
                	// cannot notify until wait has released the lock; a fast acknowledgement is
                	// therefore not lost.
                	synchronized (sendLock) {
                		mService.writeCharacteristicByteArray(mDevice.getAddress(), BleUuid.SPP_SERVICE, BleUuid.SPP_WRITE_SERVICE,  value);
                		sendLock.wait();
                	}
                }
                // The timeout thread starts only after all chunks are sent, but it measures from
                // sendTime, so the time spent sending counts toward outTime.
                if(!isWait){
            		isWait = true;
            		new Thread(timeRun).start();
            	}
                // Waiting releases revLock, so handleData and the other notifiers can wake this
                // thread.
                revLock.wait();
                // Clearing the flag ends the timeout thread's loop at its next check.
                isWait = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return revBytes;
    }
    
    private Object sendLock = new Object();
    
    /**
     * Polls once a second while a write waits. When more than outTime*1000 ms have passed since
     * sendTime, it wakes the writer, which then returns without a frame. With outTime 5, the wake
     * comes at the first check past 5000 ms, so it can be up to about a second late.
     */
    private Runnable timeRun = new Runnable() {
    	@Override
    	public void run() {
        	while((isWait)){
        		currentTimt = System.currentTimeMillis();
        		if((currentTimt - sendTime) > (outTime * 1000)){
        			DCCharUtils.showLogE(TAG, "receive data outTime...");
        			synchronized (revLock) {
        				revLock.notifyAll();
        			}
        			break;
        		}
        		SystemClock.sleep(1000);
        	}
		};
    };

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it; older versions use the plain call.
     */
    protected void addReceiver(BroadcastReceiver receiver, String filterAction) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(filterAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, intentFilter);
        }
    }
    
    /**
     * Stops any running scan, asks for a disconnect only when ISInitOk is set, and resets
     * isBindSer; the service binding and the registered receivers stay in place.
     */
    public void disConnect(String deviceAddress){
        try {
            if(mfScanning){
                mfScanning = false;
                mService.stopDeviceScan();
            }
            if(ISInitOk){
                mService.disconnectDevice(deviceAddress);
            }
            if(mConnection!=null&&isBindSer){
                isBindSer=false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Number of bytes in the latest notification.
     */
    private int readcount = 0;
	/**
	 * Payload length read from the frame header; 0 means the header has not been read yet.
	 */
	private int dataLen = 0;
	/**
	 * Number of bytes gathered in readBuffer for the current frame.
	 */
	private int writeIndex = 0;
	private byte[] readBuffer = new byte[iBUF_TOTAL];
	
    /**
     * Appends one notification to readBuffer. Once a whole frame is in, it copies the frame to
     * revBytes and wakes the writer. A frame starts with 'L','K' and two length bytes, and dataLen
     * = (high<<8)+low; the frame is complete at dataLen+6 bytes, so 0x00 and 0x0A give 10 and need
     * 16 bytes. If the first two bytes are not 'L','K', everything gathered is dropped.
     */
    public void handleData(byte[] value){
			DCCharUtils.showLogD(TAG, "handleData>>>value::" + DCCharUtils.showResult16Str(value));
			readcount = value.length;
			if (readcount > 0) {
				// if readBuffer overflow
				writeIndex += readcount;
				// The buffer grows by 1024 bytes and keeps its contents. With a capacity of 3072,
				// 3060 bytes gathered and 20 more arriving, writeIndex becomes 3080 and the buffer
				// grows to 4096.
				if (writeIndex > iBUF_TOTAL) {
					byte[] vdata = new byte[iBUF_TOTAL];
					System.arraycopy(readBuffer, 0, vdata, 0, iBUF_TOTAL);
					iBUF_TOTAL += 1024;
					readBuffer = new byte[iBUF_TOTAL];
					System.arraycopy(vdata, 0, readBuffer, 0, vdata.length);
				}
				// writeIndex already counts this chunk, so writeIndex - readcount is where the
				// chunk starts.
				System.arraycopy(value, 0, readBuffer, writeIndex - readcount, readcount);
				// The header is read only once at least 5 bytes are in.
				if (writeIndex >= 5) {
					// The header is parsed once per frame; later chunks skip this step because
					// dataLen is already set.
					if (dataLen == 0) {
						int lengthch0 = readBuffer[0];
						int lengthch1 = readBuffer[1];
						if (DCCharUtils.byte2char((byte) lengthch0) == 'L' && DCCharUtils.byte2char((byte) lengthch1) == 'K') {
							int lengthch = readBuffer[2];
							int lengthscl = readBuffer[3];
							DCCharUtils.showLogD(TAG,	"lenH::" + (int) DCCharUtils.byte2char(((byte) lengthch))
									+ ">>>lenL::"+ (int) DCCharUtils.byte2char(((byte) lengthscl)));
							dataLen = (DCCharUtils.byte2char(((byte) lengthch)) << 8)
									+ DCCharUtils.byte2char(((byte) lengthscl));
							DCCharUtils.showLogD(TAG, "dataLen::" + dataLen);
						} else {
							dataLen = 0;
							writeIndex = 0;
						}
					}
					// Resetting dataLen and writeIndex after the copy lets the next frame start at
					// index 0.
					if (writeIndex >= (dataLen + 6)) {
						revBytes = new byte[writeIndex];
						System.arraycopy(readBuffer, 0, revBytes, 0, writeIndex);
						dataLen = 0;
						writeIndex = 0;
						synchronized (revLock) {
							revLock.notifyAll();
						}
					}
				}
			}
    }
	

    /**
     * Binds to DeviceService with BIND_AUTO_CREATE and registers the nine receivers on mContext;
     * isBindSer is set whatever bindService returns.
     */
    public void initializeDeviceService() {
        DCCharUtils.showLogD(TAG, "initializeDeviceService...");
        mConnection = new DeviceServiceConnection();
        Intent bindIntent = new Intent(mContext, DeviceService.class);
        boolean ret = mContext.bindService(bindIntent, mConnection,
                Context.BIND_AUTO_CREATE);
        isBindSer = true;
        DCCharUtils.showLogD(TAG, "bindService ret::" + ret);
        mDeviceDiscoveredReceiver = new DeviceDiscoveredHandler();
        addReceiver(mDeviceDiscoveredReceiver,
                DeviceService.ACTION_DEVICE_DISCOVERED);
        mScanStopReceiver = new ScanStopReceiver();
        addReceiver(mScanStopReceiver, DeviceService.ACTION_STOP_DEVICE_SCAN);
        mServicesDiscoveredReceiver = new GattServicesDiscoveredHandler();
        addReceiver(mServicesDiscoveredReceiver,
                DeviceService.ACTION_SERVICES_DISCOVERED);
        mConnectionStateReceiver = new ConnectionStateHandler();
        addReceiver(mConnectionStateReceiver,
                DeviceService.ACTION_CONNECTION_STATE);
        mRSSIReceiver = new RssiReadReceiver();
        addReceiver(mRSSIReceiver, DeviceService.ACTION_READ_RSSI);
        mCharacteristicChangedReceiver = new CharacteristicChangedReceiver();
        addReceiver(mCharacteristicChangedReceiver,
                DeviceService.ACTION_CHARACTERISTIC_CHANGED);
        mCharacteristicReadReceiver = new CharacteristicReadReceiver();
        addReceiver(mCharacteristicReadReceiver,
                DeviceService.ACTION_CHARACTERISTIC_READ);
        mCharacteristicWriteReceiver = new CharacteristicWriteReceiver();
        addReceiver(mCharacteristicWriteReceiver,
                DeviceService.ACTION_CHARACTERISTIC_WRITE);
        mDeviceErrorRecevier = new DeviceErrorHandler();
        addReceiver(mDeviceErrorRecevier, DeviceService.ACTION_ERROR);
    }

    public static boolean ISInitOk() {
        return ISInitOk;
    }

    /**
     * Reports action 9 only while a scan is still marked as running, so it stays silent after
     * StopScan or disConnect.
     */
    private class ScanStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mfScanning)
                return;
            mfScanning = false;
            DcBle DcBle=new DcBle();
            DcBle.setMsg("StopScan");
            DcBle.setAction(9);
            listener.onComplete(DcBle);
            return;
        }
    }

    /**
     * Sends action 0 with name, address and RSSI the first time an address is seen in a scan;
     * later sightings of that address are dropped.
     */
    private class DeviceDiscoveredHandler extends DeviceDiscoveredRecevier {
        @Override
        public void onDeviceDiscovered(BluetoothDevice device,
                int rssi) {
            DCCharUtils.showLogD(TAG, "onDeviceDiscovered...");
            DCCharUtils.showLogD(TAG, "device address()::" + device.getAddress());
            if (bluetoothDeviceMap.containsKey(device.getAddress())) {
                return;
            }
            bluetoothDeviceMap.put(device.getAddress(), device);
            DcBle DcBle=new DcBle();
            DcBle.setAction(0);
            DcBleDevice bleDevice=new DcBleDevice();
            bleDevice.setAddress(device.getAddress());
            bleDevice.setDeviceName(device.getName());
            bleDevice.setmRssi(rssi+"");
            DcBle.setBiz(bleDevice);
            
            DcBle.setMsg("AddOk...");
            listener.onComplete(DcBle);
        }
    }

    /**
     * Stores the proxy and reports action 8; from this point StartScan and Connect can reach the
     * service.
     */
    private class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            DCCharUtils.showLogD(TAG, "onServiceConnected...");
            mService = IDeviceCommand.Stub.asInterface(binder);
            DcBle DcBle=new DcBle();
            DcBle.setMsg("BleServiceOk");
            DcBle.setAction(8);
            listener.onComplete(DcBle);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// Later calls see null here; only StartScan checks for it.
        	mService = null;
        }
    }

    /**
     * Resolves mDevice, logs every service, characteristic and descriptor, and looks for the
     * service whose UUID matches SPP_SERVICE, ignoring case.
     */
    private class GattServicesDiscoveredHandler extends ServicesDiscoveredReceiver {
        @Override
        public void onServicesDiscovered(String address,
                List<BluetoothGattService> services) {
            // The device is taken from the current scan, or else looked up from the adapter by
            // its address.
            mDevice = bluetoothDeviceMap.get(address);
            if (mDevice == null) {
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            }
        	BluetoothGattService spp = null;
            for (BluetoothGattService bluetoothGattService : services) {
            	int serviceType = bluetoothGattService.getType();
                Log.e(TAG, "-->service type:" + UUIDUtils.getServiceType(serviceType));
                Log.e(TAG, "-->includedServices size:" + bluetoothGattService.getIncludedServices().size());
                Log.e(TAG, "-->service uuid:" + bluetoothGattService.getUuid());
                List<BluetoothGattCharacteristic> gattCharacteristics = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
                    Log.e(TAG, "---->char uuid:" + bluetoothGattCharacteristic.getUuid());
                    int permission = bluetoothGattCharacteristic.getPermissions();
                    Log.e(TAG, "---->char permission:" + UUIDUtils.getCharPermission(permission));
                    int property = bluetoothGattCharacteristic.getProperties();
                    Log.e(TAG, "---->char property:" + UUIDUtils.getCharPropertie(property));
                    byte[] data = bluetoothGattCharacteristic.getValue();
                    if (data != null && data.length > 0) {
                        Log.e(TAG, "---->char value:" + new String(data));
                    }
                    List<BluetoothGattDescriptor> bluetoothGattDescriptors = bluetoothGattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor bluetoothGattDescriptor : bluetoothGattDescriptors) {
                        Log.e(TAG, "-------->desc uuid:"
                                        + bluetoothGattDescriptor.getUuid());
                        int descPermission = bluetoothGattDescriptor.getPermissions();
                        Log.e(TAG, "-------->desc permission:" + UUIDUtils.getDescPermission(descPermission));
                        byte[] desData = bluetoothGattDescriptor.getValue();
                        if (desData != null && desData.length > 0) {
                            Log.e(TAG, "-------->desc value:" + new String(desData));
                        }
                    }
                }
                // A match counts only while ISInitOk is false, so it is claimed once. If ISInitOk
                // is already true when discovery runs again, spp stays null and action 10 with
                // status 105 is reported.
                if(BleUuid.SPP_SERVICE.equalsIgnoreCase(bluetoothGattService.getUuid().toString())){
                	if(!ISInitOk){
                		ISInitOk = true;
                		spp = bluetoothGattService;
                    }
                }
            }
            if(spp==null){
            	DcBle DcBle=new DcBle();
                DcBle.setAction(10);
                DcBle.setMsg("蓝牙服务启动失败");
                DcBle.setStatus(105);
                listener.onComplete(DcBle);
            }else{
                DcBle DcBle=new DcBle();
                DcBle.setAction(6);
                DcBle.setMsg("InitOk");
                
                DcBleDevice bleDevice=new DcBleDevice();
                bleDevice.setAddress(mDevice.getAddress());
                bleDevice.setDeviceName(mDevice.getName());
                DcBle.setBiz(bleDevice);
                listener.onComplete(DcBle);
                // The scan stops once the link is ready; StopScan clears mfScanning first, so no
                // action 9 follows.
                StopScan();
                try {
                	// Turning on notifications for SPP_READ_SERVICE is what lets reply bytes reach
                	// CharacteristicChangedReceiver and handleData.
                	mService.setCharacteristicNotification(address, spp
                            .getUuid().toString(),
                            BleUuid.SPP_READ_SERVICE, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }           
        }
    }

    /**
     * Reports action 7, with the RSSI as biz and the status extra; both default to 0 when absent.
     */
    private class RssiReadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rssi = intent.getIntExtra(DeviceService.EXTRA_RSSI, 0);
            int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);
            DcBle DcBle=new DcBle();
            DcBle.setAction(7);
            DcBle.setMsg("RssiOk");
            DcBle.setStatus(status);
            DcBle.setBiz(rssi);
            listener.onComplete(DcBle);
        }
    }
    
    /**
     * State 2 starts service discovery, which leads on to GattServicesDiscoveredHandler. State 0
     * for mDevice clears ISInitOk and reports action 5 with the address. Other states, and other
     * devices, are ignored.
     */
    private class ConnectionStateHandler extends ConnectionStateReceiver {
        @Override
        public void onConnectionState(String deviceAddress, int state) {
            if (state == 2) {
                try {
                    mService.discoverServices(deviceAddress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (state == 0) {
                DCCharUtils.showLogD(TAG, "onConnectionState>>>deviceAdress::"+ deviceAddress);
                if (mDevice!= null&& deviceAddress.equals(mDevice.getAddress())) {
                	 Log.i(TAG, "蓝牙丢失:"+deviceAddress);
                    ISInitOk = false;
                    DcBle DcBle=new DcBle();
                    DcBle.setMsg("DisConnect");
                    DcBle.setAction(5);
                    DcBle.setBiz(deviceAddress);
                    listener.onComplete(DcBle);
                }
            }
        }
    }
    
    /**
     * Lets clients bound to this service reach the instance itself.
     */
    public class LocalBinder extends Binder {
		/**
		 * Returns this {@link BlueService} instance.
		 */
		public BlueService getService() {
			return BlueService.this;
		}
	}
    
    public DeviceServiceConnection mConnection;
    public ScanStopReceiver mScanStopReceiver;
    public DeviceDiscoveredHandler mDeviceDiscoveredReceiver;
    public GattServicesDiscoveredHandler mServicesDiscoveredReceiver;
    public ConnectionStateHandler mConnectionStateReceiver;
    public DeviceErrorRecevier mDeviceErrorRecevier;
    public RssiReadReceiver mRSSIReceiver;
    
    public CharacteristicChangedReceiver mCharacteristicChangedReceiver;
    public CharacteristicReadReceiver mCharacteristicReadReceiver;
    public CharacteristicWriteReceiver mCharacteristicWriteReceiver;
    
    /**
     * Wakes a pending WriteCharacteristic, which then returns without a frame, and reports action
     * 10 with the error code as status and the address as biz.
     */
    private class DeviceErrorHandler extends DeviceErrorRecevier {
        @Override
        public void onDeviceError(int errorCode, String errorMsg,
                String deviceAddress) {
            Log.e(TAG, "------------LocalDeviceErrorRecevier-----------");
            DCCharUtils.showLogD(TAG, "errorCode::" + errorCode + ">>>errorMsg::"
                    + errorMsg + ">>>deviceAddress::" + deviceAddress);
            if(isWait){
                synchronized (revLock) {
                    revLock.notifyAll();
                }
            }
            DcBle DcBle=new DcBle();
            DcBle.setAction(10);
            DcBle.setMsg(errorMsg);
            DcBle.setStatus(errorCode);
            DcBle.setBiz(deviceAddress);
            listener.onComplete(DcBle);
        }
    }

    /**
     * Only notifications from mDevice go to handleData; others are logged and dropped.
     */
    private class CharacteristicChangedReceiver extends CharacteristicReceiver {
        @Override
        public void onCharacteristic(String deviceAddress,
                BluetoothGattService service,
                BluetoothGattCharacteristic chara, byte[] value, int status) {
            DCCharUtils.showLogD(TAG, "------------CharacteristicChangedReceiver-----------");
            DCCharUtils.showLogD(TAG, "chValue::" + DCCharUtils.showResult16Str(value));
            if (mDevice!= null&& deviceAddress.equals(mDevice.getAddress())) {
            	handleData(value);
            }
            
        }

    }
    
    /**
     * Read results are only logged.
     */
    private class CharacteristicReadReceiver extends CharacteristicReceiver {
        @Override
        public void onCharacteristic(String deviceAddress,
                BluetoothGattService service,
                BluetoothGattCharacteristic chara, byte[] value, int status) {
            Log.e(TAG, "------------CharacteristicReadReceiver-----------");
            Log.e(TAG, "chValue::" + DCCharUtils.showResult16Str(value));
        }
    }

    /**
     * Each write broadcast releases one waiting chunk in WriteCharacteristic, so the next chunk
     * can go out.
     */
    private class CharacteristicWriteReceiver extends CharacteristicReceiver {
        @Override
        public void onCharacteristic(String deviceAddress,
                BluetoothGattService service,
                BluetoothGattCharacteristic chara, byte[] value, int status) {
            Log.e(TAG, "------------CharacteristicWriteReceiver-----------");
            Log.e(TAG, "chValue::" + DCCharUtils.showResult16Str(value));
            synchronized (sendLock) {
            	sendLock.notify();
			}
        }

    }

	/**
	 * Returns the LocalBinder, so a client binding to this service gets this instance.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		 return mBinder;
	}
	private final IBinder mBinder = new LocalBinder();

	public void setDcBleListener(DcBleListener listener) {
		this.listener = listener;
	}
}
