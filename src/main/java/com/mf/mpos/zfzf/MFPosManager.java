/*
 * Drives a Bluetooth card terminal for a PosManagerDelegate: most operations hand their input and
 * a callback object to an ApiExecutorService, and those callbacks report results to the delegate.
 * The constructor initialises Controler in Bluetooth mode, builds a main-looper Handler, registers
 * a receiver for discovery and ACL disconnect broadcasts, and then points Controler's static
 * listener at a PosControlerListener. Scanning uses BluetoothAdapter discovery; found devices, the
 * scan timeout and firmware update progress are all posted to the main thread. sharedInstance
 * keeps one static instance.
 */
package com.mf.mpos.zfzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.IUpdatePosProc;
import com.mf.mpos.yj.ApiExecutorService;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * 蓝牙管理器总类
 */
public class MFPosManager implements PosManager {
    public static final String TAG = "MFPosManager";
    public static MFPosManager pos = null;
    private final Context mcontext;
    private final ApiExecutorService executor;
    private Handler mainhandler = null;
    /**
     * Reported as is by getCardNumber; it starts empty.
     */
    private String span = "";
    private BluetoothEventReceiver receiver;
	final PosManagerDelegate mlistener;
    public MFPosManager(final Context context, PosManagerDelegate listener) {
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
        
        this.mcontext = context;
	    this.mlistener = listener;
	    // The handler must exist before registerReceiver, because the receiver may post found
	    // devices to it as soon as it is registered.
	    mainhandler = new Handler(mcontext.getMainLooper());
	    registerReceiver();
	    
        this.executor = new ApiExecutorService(new LongTask(), context);
        Controler.listener = new PosControlerListener(this, listener);
    }
    
    
    private void registerReceiver() {
		try {
			// 注册广播接受器
			receiver = new BluetoothEventReceiver();							// 实例化广播接受器
			IntentFilter filter = new IntentFilter();									// 实例化广意图过滤器
			filter.addAction(BluetoothDevice.ACTION_FOUND);						// 添加动作，找到设备
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);			// 添加动作，蓝牙设备断开
			// Registered on the application context; unregisterReceiver removes it from that same
			// context.
			mcontext.getApplicationContext().registerReceiver(receiver, filter);	// 注册广播接受者接收广播
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static MFPosManager sharedInstance(Context context, PosManagerDelegate listener) {
	        // Only the first call's context and listener are used; later calls return the same
	        // object and ignore both arguments.
	        if (pos == null)
	            pos = new MFPosManager(context, listener);
	        return pos;
	    }

    private void showmsg(String msg)
    {
    	Log.v(TAG, msg);
    }

    /**
     * The private constructor leaves creation to the enclosing class, which builds one and gives
     * it to the executor.
     */
    class LongTask {
        private LongTask() {}

        /**
         * Feeds firmware bytes from an InputStream to the update routine and relays its progress.
         */
        public class UpdatePosProc implements IUpdatePosProc {
            InputStream stream;
            
            public UpdatePosProc(InputStream is) {
	            stream = is;
            }

	        @Override
            public void UpdateProcess(final int totalsize, final int totalpos) {
	            {
		            // Progress is posted to the main thread; the runnable takes the position
		            // before the total, the reverse of this method's parameter order.
		            mainhandler.post(new UpdateProgressRunnable(this, totalpos,
				            totalsize));
	            }
            }

            @Override
            public int read(byte[] buffer, int byteOffset,
                            int byteCount) throws IOException {
	            return stream.read(buffer, byteOffset, byteCount);
            }

            @Override
            public int totalsize() throws IOException {
	            // The size comes from available(), so it matches the whole image only when asked
	            // before any bytes are read and when the stream knows its length.
	            return stream.available();
            }
        }

    }

    @Override
    public void addAid(String data) {
        executor.run(data, new AddAidCallback(this));
    }

    @Override
    public void addRid(String data) {
        executor.run(data, new AddRidCallback(this));
    }

    @Override
    public void calculateMac(String key) {
	    executor.run(key, new CalculateMacCallback(this));
    }

    @Override
    public void cancelTrade() {
        // Cancels through Controler directly instead of going through the executor.
        Controler.CancelComm();
    }

    @Override
    public void connectBluetoothDevice(String mac) {
        // Discovery is cancelled first, since an active discovery slows Bluetooth connections.
        stopScan();
        executor.run(mac);
    }

    @Override
    public void disconnectDevice() {
        executor.run();
        
    }

    @Override
    public void displayTextOnScreen(int font_type, String text) {
    }

    @Override
    public void generateQRCode(int timeout, String message) {
        executor.run(timeout, message, new GenerateQRCodeCallback(this));
    }

    @Override
    public void getCardNumber(int timeout) {
	    // Answers straight from span without any terminal exchange.
	    mlistener.onGetCardNumber(span);
    }

    @Override
    public void getCurrentBatteryStatus() {
    }

    @Override
    public void getDeviceInfo() {
        executor.run(new DeviceInfoCallback(this));
    }

    @Override
    public void getInputInfoFromKB(InputInfoEntity input_info) {
    }

    @Override
    public void getTransactionInfo() {
    }

    @Override
    public void getTransportSessionKey(String data) {
        executor.run(data, new TransportSessionKeyCallback(this));
    }

    @Override
    public void icCardWriteback(EMVOnlineData emv) {
        executor.run(emv, new IcCardWritebackCallback(this));
    }

    @Override
    public boolean isConnected() {
	    return Controler.posConnected();
    }

    @Override
    public void readCard(CardReadEntity card) {
    	executor.run(card,new ReadCardCallback(this));
    }

    @Override
    public void scanBlueDevice(int timeout) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    if (!adapter.isEnabled()) {
		    adapter.enable();
	    }
	    
	    // Any terminal link is dropped before scanning starts.
	    Controler.disconnectPos();
	    
	    showmsg("正在搜索设备.");
        // Cancelling first restarts a discovery already running; the timeout is in seconds, so 10
        // becomes a 10000 ms delay before ScanTimeoutRunnable runs on the main thread.
        adapter.cancelDiscovery();
	    adapter.startDiscovery();
	    
	    //超时;
	    mainhandler.postDelayed(new ScanTimeoutRunnable(this),
	    		timeout * 1000);
    }

    @Override
    public void setTransactionInfo(String textin) {
    }

    @Override
    public void stopScan() {
	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
    }

    void unregisterReceiver() {
	    try {
		    // Unregistering a receiver that is not registered throws; that error is printed and
		    // otherwise ignored.
		    mcontext.getApplicationContext().unregisterReceiver(receiver);
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
    }
    @Override
    public void updateFirmware(String datain) {
        executor.run(datain, new UpdateFirmwareCallback(this));
    }

    @Override
    public void updateMasterKey(String data) {
       executor.run(data, new UpdateMasterKeyCallback(this));
    }

    @Override
    public void updateWorkingKey(String data) {
       executor.run(data, new UpdateWorkingKeyCallback(this));
    }
    /**
     * Handles discovery broadcasts: each found device is logged and passed to the main thread
     * through DeviceFoundRunnable, and any exception inside is swallowed.
     */
    class BluetoothEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice dev = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (dev != null) {
                        showmsg("找到蓝牙设备 " + dev.getName()
                                + " " + dev.getAddress());
                        mainhandler.post(new DeviceFoundRunnable(this, dev));
					}
                   } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {

				    }
			} catch (Exception e) {
			}
		}
	}


}
