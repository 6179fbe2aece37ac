package com.mf.mpos.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.api.ApiExecutorService;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.IUpdatePosProc;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

import java.io.IOException;
import java.io.InputStream;

public class MFPosManager implements PosManager {
    final PosManagerDelegate mlistener;
    public static final String TAG = "MFPosManager";
    private final Context mcontext;
    private final ApiExecutorService executor;
    private Handler mainhandler = null;
    private BluetoothScanReceiver receiver;
    private String span = "";

    /**
     * Controler is set up before anything else is used. Controler.listener is static, so each new
     * manager replaces the previous manager's listener.
     */
    public MFPosManager(Context context, PosManagerDelegate listener) {
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
        mcontext = context;
        mlistener = listener;
        mainhandler = new Handler(mcontext.getMainLooper());
        registerReceiver();
        executor=new ApiExecutorService(new LongTask(), context);
        Controler.listener=new PosControlListener(this, listener);
    }

    /**
     * Set only by sharedInstance; calling the constructor directly does not update it.
     */
    public static MFPosManager pos;

    private void registerReceiver() {
        try {
            receiver = new BluetoothScanReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registered on the application context so it does not depend on the lifetime of the
            // context passed in; unregisterReceiver removes it from the same context.
            mcontext.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call's context and listener are kept; later arguments are ignored while pos is
     * non-null.
     */
    public static MFPosManager sharedInstance(Context context, PosManagerDelegate listener){
        if(pos == null) pos = new MFPosManager(context, listener);
        return pos;
    }

    private void showmsg(String s) {
        Log.v(TAG, s);
    }

    /* 添加终端支持的应用(AID) */
    @Override
    public void addAid(String aid) {
        executor.run(aid, new AddAidReturn(this));
    }

    /* CAPK参数更新 */
    @Override
    public void addRid(String rid) {
        executor.run(rid, new AddRidReturn(this));
    }

    /* 计算MAC */
    @Override
    public void calculateMac(String args) {
        // args is not passed on; only the result handler reaches the executor.
        executor.run(new CalcMacReturn(this));
    }

    /* 直接取消交易 */
    @Override
    public void cancelTrade() {
        Controler.CancelComm();
    }

    /* 连接蓝牙设备 */
    @Override
    public void connectBluetoothDevice(String pos) {
        // Discovery is cancelled first because Bluetooth discovery slows down a new connection.
        stopScan();
        executor.run(pos);
    }

    /* 释放连接断开设备 */
    @Override
    public void disconnectDevice() {
        executor.run();
    }

    @Override
    public void displayTextOnScreen(int index, String message) {

    }

    /* 生成二维码 */
    @Override
    public void generateQRCode(int type, String content) {
        executor.run(type, content, new QRCodeReturn(this));
    }

    /* 获取卡号 */
    @Override
    public void getCardNumber(int type) {
        // Answers at once from span; type is ignored and the device is not queried.
        mlistener.onGetCardNumber(span);
    }

    @Override
    public void getCurrentBatteryStatus() {

    }

    /* 获取设备信息 */
    @Override
    public void getDeviceInfo() {
        executor.run(new DeviceInfoReturn(this));
    }

    @Override
    public void getInputInfoFromKB(InputInfoEntity paramInputInfoEntity) {

    }

    @Override
    public void getTransactionInfo() {

    }

    /* 获取传输会话密钥 */
    @Override
    public void getTransportSessionKey(String offset) {
        executor.run(offset, new SessionKeyReturn(this));
    }

    /* IC卡写脚本 */
    @Override
    public void icCardWriteback(EMVOnlineData data) {
        executor.run(data, new ICCardWritebackReturn(this));
    }

    /* 连接设备状态 */
    @Override
    public boolean isConnected() {
        return Controler.posConnected();
    }

    /* 读卡请求 启动读卡 */
    @Override
    public void readCard(CardReadEntity entity) {
        executor.run(entity, new ReadCardReturn(this));
    }

    /* 搜索蓝牙设备 */
    @Override
    public void scanBlueDevice(int timeout) {
        // Turns Bluetooth on if needed, drops any POS link, then restarts discovery. timeout is in
        // seconds, e.g. 10 schedules stopScan after 10000 ms.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.enable();
        Controler.disconnectPos();
        showmsg("正在搜索设备.");
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.startDiscovery();
        mainhandler.postDelayed(new StopScanTask(this), timeout * 1000);
    }

    @Override
    public void setTransactionInfo(String data) {

    }

    @Override
    public void stopScan() {
        // Also called on the main thread by StopScanTask once the scan timeout expires.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    void unregisterReceiver() {
        try {
            mcontext.getApplicationContext()
                    .unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 固件更新 */
    @Override
    public void updateFirmware(String path) {
        executor.run(path, new FirmwareUpdateReturn(this));
    }

    /* 更新主密钥 进行终端密钥更新 */
    @Override
    public void updateMasterKey(String data) {
        executor.run(data, new MasterKeyReturn(this));
    }

    /* 更新工作密钥 进行终端密钥更新 */
    @Override
    public void updateWorkingKey(String data) {
        executor.run(data, new WorkingKeyReturn(this));
    }

    class BluetoothScanReceiver extends BroadcastReceiver {
        final MFPosManager manager = MFPosManager.this;

        @Override
        public void onReceive(Context paramAnonymousContext,
                              Intent paramAnonymousIntent) {
            try {
                // Found devices are posted to the main handler so onScannerResult runs on the main
                // thread.
                if (BluetoothDevice.ACTION_FOUND.equals(paramAnonymousIntent
                        .getAction())) {
                    // This extra key is the value of BluetoothDevice.EXTRA_DEVICE.
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) paramAnonymousIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (bluetoothDevice != null) {
                        showmsg("找到蓝牙设备 " + bluetoothDevice.getName() + " "
                                + bluetoothDevice.getAddress());
                        mainhandler.post(new ScanResultTask(this, bluetoothDevice));
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                        .equals(paramAnonymousIntent.getAction())) {
                }
            } catch (Exception e) {

            }
        }
    }


    class LongTask {
        private LongTask() {

        }

        public class UpdatePosProc implements IUpdatePosProc {
            final MFPosManager manager = MFPosManager.this;
            InputStream stream;

            public UpdatePosProc(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public void UpdateProcess(int total, int done) {
                // Progress is posted to the main thread; note the constructor takes done before
                // total.
                mainhandler.post(new FirmwareProgressTask(this, done, total));
            }

            @Override
            public int read(byte[] buf, int pos, int size) throws IOException {
                // Returns -1 at end of stream, following the InputStream contract.
                return stream.read(buf, pos, size);
            }

            @Override
            public int totalsize() throws IOException {
                // available() counts the bytes readable without blocking, so it equals the full
                // size only before any read.
                return stream.available();
            }
        }

    }
}
