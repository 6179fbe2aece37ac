/*
 * Implements the PosManager API for a Bluetooth card reader driven through Controler. Most API
 * methods hand their arguments to an ApiExecutorService together with a *Return object, which
 * turns the LongTask method's result into a PosManagerDelegate callback, usually only on success.
 * Scanning uses Android discovery directly: a receiver registered at construction posts each found
 * device to the main thread, and a delayed StopScanTask ends discovery after the timeout. The
 * constructor sets up Controler in Bluetooth mode and installs a PosControlListener, so it must
 * run before any reader call. The PAN of the last successful readCard is kept in span for
 * getCardNumber.
 */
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
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.IUpdatePosProc;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MFPosManager implements PosManager {
    /**
     * Package-visible so the *Return, task and listener classes can raise delegate callbacks.
     */
    final PosManagerDelegate mlistener;
    public static final String TAG = "MFPosManager";
    private final Context mcontext;
    private final ApiExecutorService executor;
    /**
     * Bound to the main looper; scan results, firmware progress and the scan stop task are all
     * posted here, so those delegate calls run on the main thread.
     */
    private Handler mainhandler = null;
    /**
     * Kept so unregisterReceiver can remove the same receiver that registerReceiver added.
     */
    private BluetoothScanReceiver receiver;
    /**
     * PAN of the last successful readCard, written by LongTask.readCard and read by getCardNumber;
     * empty until a card is read and left unchanged by a failed read.
     */
    private String span = "";

    /**
     * Order matters: Controler is initialised before the executor or listener can reach it, and
     * Controler.listener is set last, replacing any listener installed earlier.
     */
    public MFPosManager(Context context, PosManagerDelegate listener) {
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
        mcontext = context;
        mlistener = listener;
        mainhandler = new Handler(mcontext.getMainLooper());
        registerReceiver();
        // The executor gets one LongTask instance that every call through it shares.
        executor=new ApiExecutorService(new LongTask(), context);
        Controler.listener=new PosControlListener(this, listener);
    }

    /**
     * Set by sharedInstance on its first call.
     */
    public static MFPosManager pos;

    /**
     * Registers with the application context rather than the given one; a failure is only logged,
     * after which found devices are never reported to the delegate.
     */
    private void registerReceiver() {
        try {
            receiver = new BluetoothScanReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mcontext.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore both arguments and return
     * the first instance, still bound to its first listener.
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
        // aid is the hex TLV that LongTask.addAid decodes; the delegate hears only of success,
        // through AddAidReturn.
        executor.run(aid, new AddAidReturn(this));
    }

    /* CAPK参数更新 */
    @Override
    public void addRid(String rid) {
        // rid is the hex TLV of CA public key parameters; only success is reported, through
        // AddRidReturn.
        executor.run(rid, new AddRidReturn(this));
    }

    /* 计算MAC */
    @Override
    public void calculateMac(String args) {
        executor.run(args, new CalcMacReturn(this));
    }

    /* 直接取消交易 */
    @Override
    public void cancelTrade() {
        // Calls Controler directly instead of queueing through the executor like the other reader
        // commands.
        Controler.CancelComm();
    }

    /* 连接蓝牙设备 */
    @Override
    public void connectBluetoothDevice(String pos) {
        // Discovery is stopped first; pos here is the device MAC, shadowing the static field of
        // the same name, and no *Return is passed.
        stopScan();
        executor.run(pos);
    }

    /* 释放连接断开设备 */
    @Override
    public void disconnectDevice() {
        // Runs LongTask.disconnectDevice with no arguments and no result handler.
        executor.run();
    }

    @Override
    public void displayTextOnScreen(int index, String message) {

    }

    /* 生成二维码 */
    @Override
    public void generateQRCode(int type, String content) {
        // Only success is reported, through QRCodeReturn.
        executor.run(type, content, new QRCodeReturn(this));
    }

    /* 获取卡号 */
    @Override
    public void getCardNumber(int type) {
        // Answers at once from span without touching the reader; type is ignored, and before any
        // successful readCard the delegate gets an empty string.
        mlistener.onGetCardNumber(span);
    }

    @Override
    public void getCurrentBatteryStatus() {

    }

    /* 获取设备信息 */
    @Override
    public void getDeviceInfo() {
        // DeviceInfoReturn receives null, and reports nothing, when reading the reader info fails.
        executor.run(new DeviceInfoReturn(this));
    }

    @Override
    public void getInputInfoFromKB(InputInfoEntity entity) {

    }

    @Override
    public void getTransactionInfo() {

    }

    /* 获取传输会话密钥 */
    @Override
    public void getTransportSessionKey(String offset) {
        // offset is a decimal string that LongTask.getTransportSessionKey parses into one byte.
        executor.run(offset, new SessionKeyReturn(this));
    }

    /* IC卡写脚本 */
    @Override
    public void icCardWriteback(EMVOnlineData data) {
        // Both approval and failure are reported, through ICCardWritebackReturn.
        executor.run(data, new ICCardWritebackReturn(this));
    }

    /* 连接设备状态 */
    @Override
    public boolean isConnected() {
        // Asks Controler directly, without going through the executor.
        return Controler.posConnected();
    }

    /* 读卡请求 启动读卡 */
    @Override
    public void readCard(CardReadEntity entity) {
        // On success LongTask.readCard also stores the PAN for getCardNumber.
        executor.run(entity, new ReadCardReturn(this));
    }

    /* 搜索蓝牙设备 */
    @Override
    public void scanBlueDevice(int timeout) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.enable();
        // Drops any current reader link before discovery starts.
        Controler.disconnectPos();
        showmsg("正在搜索设备.");
        // Cancels a running discovery first so startDiscovery begins a fresh one.
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.startDiscovery();
        // timeout is in seconds: 10 gives a 10000 ms delay before StopScanTask cancels discovery.
        mainhandler.postDelayed(new StopScanTask(this), timeout * 1000);
    }

    @Override
    public void setTransactionInfo(String data) {

    }

    @Override
    public void stopScan() {
        // Also run by StopScanTask when the scan timeout expires and before each connect.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    /**
     * Counterpart of registerReceiver; a failure, such as unregistering a receiver that is not
     * registered, is only logged.
     */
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
        // path is a local file path; progress arrives through onUpdateFirmwareProcess while the
        // update runs.
        executor.run(path, new FirmwareUpdateReturn(this));
    }

    /* 更新主密钥 进行终端密钥更新 */
    @Override
    public void updateMasterKey(String data) {
        // data is hex as LongTask.updateMasterKey expects; only success is reported.
        executor.run(data, new MasterKeyReturn(this));
    }

    /* 更新工作密钥 进行终端密钥更新 */
    @Override
    public void updateWorkingKey(String data) {
        // data is hex blocks as LongTask.updateWorkingKey expects; only success is reported.
        executor.run(data, new WorkingKeyReturn(this));
    }

    /**
     * Turns discovery broadcasts into delegate callbacks on the main thread; manager gives
     * ScanResultTask its way back to the delegate.
     */
    class BluetoothScanReceiver extends BroadcastReceiver {
        final MFPosManager manager = MFPosManager.this;

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // Any exception is caught and dropped, so a bad broadcast ends only that one callback.
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent
                        .getAction())) {
                    // The key is the value of BluetoothDevice.EXTRA_DEVICE.
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (bluetoothDevice != null) {
                        showmsg("找到蓝牙设备 " + bluetoothDevice.getName() + " "
                                + bluetoothDevice.getAddress());
                        // this is the receiver, not the manager; ScanResultTask reaches the
                        // delegate through its manager field.
                        mainhandler.post(new ScanResultTask(this, bluetoothDevice));
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                        .equals(intent.getAction())) {
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * What the executor runs, each method for the PosManager method of its name. Keys, AID and CA
     * key parameters and MAC data come as hex; each result is what the *Return class of the call
     * takes.
     */
    class LongTask {
        private LongTask() {

        }

        /**
         * Blocks until Controler.connectPos finishes; true only when bConnected is set.
         */
        public boolean connectBluetoothDevice(String mac) {
            return Controler.connectPos(mac).bConnected;
        }

        public void disconnectDevice() {
            Controler.disconnectPos();
        }

        /**
         * Returns null on any communication error; otherwise copies the reader's fields, with
         * battery taken from btype as is.
         */
        public DeviceInfoEntity getDeviceInfo() {
            ReadPosInfoResult r = Controler.ReadPosInfo2();
            if (r.commResult != CommEnum.COMMRET.NOERROR)
                return null;
            DeviceInfoEntity e = new DeviceInfoEntity();
            e.sn = r.sn;
            e.model = r.model;
            e.firmwareVersion = r.posVer;
            e.battery = r.btype;
            return e;
        }

        /** Keeps the PAN for getCardNumber; null when no card was read. */
        public CardInfoEntity readCard(CardReadEntity entity) {
            // Copies the request into the reader parameters; serialNo goes into the Lsh field.
            ReadCardParam p = new ReadCardParam();
            p.setAmount(entity.amount);
            p.setTransType(entity.transType);
            p.setPinInput(entity.pinInput);
            p.setLsh(entity.serialNo);
            ReadCardResult r = Controler.ReadCard(p);
            // On failure span keeps the PAN of the earlier card.
            if (!r.isSucc())
                return null;
            // Stored before the entity is built, for getCardNumber.
            span = r.pan;
            CardInfoEntity c = new CardInfoEntity();
            c.cardType = r.cardType;
            c.pan = r.pan;
            c.expDate = r.expData;
            c.serviceCode = r.serviceCode;
            c.track2 = r.track2;
            c.track3 = r.track3;
            c.randomData = r.randomdata;
            c.icData = r.icData;
            c.panSn = r.pansn;
            c.pinBlock = r.pinblock;
            c.ksn = r.ksn;
            return c;
        }

        /** The issuer's answer to the chip card, then the end of its EMV session; true when it approved. */
        public boolean icCardWriteback(EMVOnlineData data) {
            // issuerData is hex; its decoded length is passed along with the bytes.
            byte[] tlv = hex(data.issuerData);
            // true is passed only when authRespCode is "00"; any other code, "05" for example,
            // passes false.
            EmvDealOnlineRspResult r = Controler.EmvDealOnlineRsp("00".equals(data.authRespCode), tlv, tlv.length);
            // EndEmv runs whatever the response result was, closing the EMV session even after a
            // communication error.
            Controler.EndEmv();
            // Needs both a clean exchange and an authResult of SUCC, so a good link with a
            // declined card still gives false.
            return r.commResult == CommEnum.COMMRET.NOERROR && r.authResult == CommEnum.EMVDEALONLINERSP.SUCC;
        }

        /** The AID parameters as TLV. */
        public boolean addAid(String aid) {
            return Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, hex(aid)).commResult == CommEnum.COMMRET.NOERROR;
        }

        /** The CA public key parameters as TLV. */
        public boolean addRid(String rid) {
            return Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, hex(rid)).commResult == CommEnum.COMMRET.NOERROR;
        }

        /** The main key under the transport key (16 bytes), then its check value (4 bytes). */
        public boolean updateMasterKey(String data) {
            // Needs 20 bytes (40 hex characters): bytes 0-7 and 8-15 are the two key halves, 16-19
            // the check value.
            byte[] k = hex(data);
            // Loaded as a double-length key at index 0, encrypted under the KEK.
            LoadMainKeyResult r = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0,
                    CommEnum.MAINKEYTYPE.DOUBLE, Misc.getByteArray(k, 0, 8), Misc.getByteArray(k, 8, 8), Misc.getByteArray(k, 16, 4));
            return r.commResult == CommEnum.COMMRET.NOERROR && r.loadResult;
        }

        /** The PIN, MAC and (optionally) track keys in turn, each under the main key (16 bytes) with its check value (4 bytes). */
        public boolean updateWorkingKey(String data) {
            byte[] k = hex(data);
            // At least two 20-byte blocks are required; shorter input returns false without
            // contacting the reader.
            boolean ok = k.length >= 40;
            // Each 20-byte block is loaded as key type 1, 2, 3 in turn: for 60 bytes, off 0 is
            // type 1, off 20 type 2, off 40 type 3; with 50 bytes the last 10 are ignored.
            for (int off = 0, type = 1; ok && off + 20 <= k.length; off += 20, type++) {
                LoadWorkKeyResult r = Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLE, (byte) type,
                        Misc.getByteArray(k, off, 8), Misc.getByteArray(k, off + 8, 8), Misc.getByteArray(k, off + 16, 4));
                // A false result ends the loop, so later keys are not loaded.
                ok = r.commResult == CommEnum.COMMRET.NOERROR && r.loadResult;
            }
            return ok;
        }

        /**
         * offset is the index of the main key the session key comes under; the result is the new
         * session key under it and its check value, as hex, or "" when the reader gave none.
         */
        public String getTransportSessionKey(String offset) {
            // Built by hand with MessageSend rather than through a Controler method.
            MessageSend s = new MessageSend(MessageSend.CMD_SESSIONKEY);
            // Parsed as decimal and cut to one byte: "3" sends 0x03; a non-number throws
            // NumberFormatException.
            s.Add((byte) Integer.parseInt(offset));
            MessageRecv m = MessageComm.blue_comm_prc(s);
            // The first reply byte is a status; anything but 0, or a failed exchange, yields "".
            if (m.getCommRet() != CommEnum.COMMRET.NOERROR || m.readByte() != 0)
                return "";
            // The 20 reply bytes become 40 hex characters.
            return Misc.hex2asc(m.readBytes(20));
        }

        /** The reader's UCB MAC of the data, as Lefu's Api asks it, as hex; null when the reader gave none. */
        public String calculateMac(String data) {
            byte[] d = hex(data);
            // The MAC covers every decoded byte.
            CalMacResult r = Controler.CalMac(CommEnum.MACALG.UCB, d, d.length);
            return r.commResult == CommEnum.COMMRET.NOERROR ? Misc.hex2asc(r.macvalue) : null;
        }

        public boolean generateQRCode(int type, String content) {
            // Sends CMD_SHOWQRCODE with type as one byte, then content through AddLL.
            MessageSend s = new MessageSend(MessageSend.CMD_SHOWQRCODE);
            s.Add((byte) type);
            s.AddLL(content);
            MessageRecv m = MessageComm.blue_comm_prc(s);
            // True only when the exchange works and the status byte is 0.
            return m.getCommRet() == CommEnum.COMMRET.NOERROR && m.readByte() == 0;
        }

        /** Sends the firmware file at path, its progress going to the delegate. */
        public boolean updateFirmware(String path) {
            try {
                // A missing file throws FileNotFoundException, an IOException, so it ends in the
                // catch and returns false.
                InputStream in = new FileInputStream(path);
                try {
                    // Controler.UpdatePos gets the file through UpdatePosProc, which reads from
                    // in.
                    UpdatePosResult r = Controler.UpdatePos(new UpdatePosProc(in));
                    return r.commResult == CommEnum.COMMRET.NOERROR && r.bUpdateSucc;
                } finally {
                    // Closed in finally so the file is released whether the update succeeds, fails
                    // or throws.
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "updateFirmware " + e);
                return false;
            }
        }

        /**
         * Decodes the hex text with Misc.asc2hex over its full length.
         */
        byte[] hex(String s) {
            return Misc.asc2hex(s, s.length(), 0);
        }

        /**
         * Bridges the firmware stream to Controler.UpdatePos: reads come from the stream and
         * progress is posted to the main thread.
         */
        public class UpdatePosProc implements IUpdatePosProc {
            final MFPosManager manager = MFPosManager.this;
            InputStream stream;

            public UpdatePosProc(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public void UpdateProcess(int total, int done) {
                // Posted rather than called, so onUpdateFirmwareProcess runs on the main thread;
                // the arguments change order to done, total.
                mainhandler.post(new FirmwareProgressTask(this, done, total));
            }

            @Override
            public int read(byte[] buf, int pos, int size) throws IOException {
                // Returns what InputStream.read returns, -1 at the end of the file.
                return stream.read(buf, pos, size);
            }

            @Override
            public int totalsize() throws IOException {
                // On a FileInputStream, available() gives the bytes not yet read, so it is the
                // whole file size only before reading starts.
                return stream.available();
            }
        }

    }
}
