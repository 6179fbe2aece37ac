/*
 * Gives the app one shared object for driving a card reader, and nearly every call is handed
 * straight to a single BasicReader. getInstance creates that object and the reader on first use,
 * and closeDevice discards both, so the next getInstance starts afresh. Results never come back as
 * return values; each command reports through the listener passed in. Some listeners are wrapped
 * in adapter classes together with this instance first. The track and key-loading calls also fill
 * in fixed key-index and manufacturer values before forwarding.
 */
package com.landicorp.mpos.reader;

import android.content.Context;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.commonClass.EncryptPinData;
import com.landicorp.mpos.commonClass.M1CardAuthModel;
import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ActiveM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AddDataToM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AuthM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ClearScreenListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CopyDataFromM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CreateQrCodeImageListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.DisplayLinesListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetDateTimeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetRandomCodeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetSignImageListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTusnInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadMacKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadPinKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadSessionKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadTrackKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.PowerDownICCardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.PowerOffW1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.PowerUpICCardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ReadM1CardDataListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.SendAPDUListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.SetDateTimeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.SubDataFromM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WriteM1CardDataListener;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * 读卡器操作的单例入口
 *
 */
public class LandiMPos {

    /**
     * Key index used by all four load*Key methods and as the track key index in
     * getTrackDataCipher, so changing it moves every one of these together.
     */
    private static final byte LOAD_KEY_INDEX = (byte) 0;

    /**
     * The shared instance: getInstance fills it and closeDevice sets it back to null, so a later
     * getInstance builds a new BasicReader with the context given at that time.
     */
    private static LandiMPos mBasicSimpleReader;
    /**
     * Every device command goes through this reader; it is created once per instance in the
     * constructor and is not replaced by any method here.
     */
    protected BasicReader basicReader;

    private LandiMPos(final Context context) {
        basicReader = new BasicReader(context);
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance. Once an
     * instance exists, the context argument is ignored. If constructing the reader throws, null is
     * returned and the field stays null, so callers must check for null and a later call tries
     * again.
     */
    public static synchronized LandiMPos getInstance(final Context context) {

        if (mBasicSimpleReader != null) {
            return mBasicSimpleReader;
        }

        try {
            mBasicSimpleReader = new LandiMPos(context);
        } catch (Exception e) {
            mBasicSimpleReader = null;
        }

        return mBasicSimpleReader;
    }

    /*激活MI卡*/
    public void activeM1Card(final ActiveM1CardListener listener) {
        // Forwards the request unchanged; the outcome reaches the caller only through the
        // listener.
        basicReader.activeM1Card(listener);
    }


    /*向MI卡扇区追加数据*/
    public void addDataToM1Card(int sectorNO, int modeNO, AddDataToM1CardListener listener) {
        basicReader.addDataToM1Card(sectorNO, modeNO, listener);
    }

    /*MI卡验证*/
    public void authM1Card(M1CardAuthModel m1CardAuth, AuthM1CardListener listener) {
        basicReader.authM1Card(m1CardAuth, listener);
    }

    /**
     * 设备操作撤消
     *
     */
    public void cancelOperation() {

        // Cancelling maps to the reader's cancelExchange, which is given no listener, so nothing
        // is reported back from here.
        basicReader.cancelExchange();

    }

    /**
     * 清屏：在第一行显示空白内容
     */
    public void clearScreen(final ClearScreenListener listener) {
        // Clearing reuses the display command that displayLines sends, writing four spaces at row
        // 1, column 1 with true and 120 as the isNeedBl and delayS arguments. The caller's
        // ClearScreenListener is wrapped in ClearScreenDisplayListener together with this
        // instance, so the result reaches it through that adapter and not directly.
        basicReader.displayLines(1, 1, "    ", true, 120, new ClearScreenDisplayListener(this, listener));
    }

    /**
     * 关闭设备连接
     */
    public void closeDevice() {
        // The connection is closed before the singleton is dropped, so a later getInstance does
        // not hand back the instance whose reader was just closed.
        basicReader.closeDevice();

        LandiMPos.mBasicSimpleReader = null;
    }

    /**
     * 从MI卡读取数据到内部缓冲区中（copy）
     */
    public void copyDataFromM1Card(int sector, int index, CopyDataFromM1CardListener listener) {
        basicReader.copyDataFromM1Card(sector, index, listener);
    }

    public void craeteQrcodImage(String formatedHexStringData, byte byPixelBetweenDots, CreateQrCodeImageListener listener) {
    }


    /**
     * 终端显示文字
     *
     * @param row      行坐标
     * @param col      列坐标
     * @param msg      显示消息
     * @param isNeedBl
     * @param delayS   延迟时间
     * @param listener 指令返回监听器
     */
    public void displayLines(int row, int col, String msg, boolean isNeedBl, int delayS, DisplayLinesListener listener) {
        // All six arguments pass through unchanged; clearScreen is a fixed case of this same call.
        basicReader.displayLines(row, col, msg, isNeedBl, delayS, listener);
    }

    public void encryptPin(EncryptPinData pinData, EncryptPinDataListener listener) {
        basicReader.encryptPin(pinData, listener);
    }

    /**
     * 让设备进入固件更新模式
     *
     * @param listener 指令返回监听器
     */
    public void enterFirmwareUpdateMode(final EnterFirmwareUpdateModeListener listener) {
        basicReader.enterFirmwareUpdateMode(listener);
    }

    /**
     * 获取设备时间
     *
     * @param listener 指令返回监听器
     */
    public void getDateTime(final GetDateTimeListener listener) {

        basicReader.getDateTime(listener);

    }

    /**
     * 获取设备相关信息
     *
     * @param listener 指令返回监听器
     */
    public void getDeviceInfo(GetDeviceInfoListener listener) {
        basicReader.getDeviceInfo(listener);
    }

    public void setCharset(String charset) {
    }

    public void getRandomCode(final GetRandomCodeListener listener) {
        // Only the listener comes from the caller; null is passed as the reader's first argument.
        basicReader.getRandomCode(null, listener);
    }

    /**
     * 获取手写签名数据或处理压缩成图片后的数据
     *
     * @param formatedHexStringData 待处理的数据
     * @param format                处理数据类型
     * @param listener              指令返回监听器
     */
    public synchronized void getSignImage(byte[] formatedHexStringData, byte format, GetSignImageListener listener) {
        // Synchronized on this instance, unlike the other instance methods here, so two
        // getSignImage calls on it cannot run BasicReader.getSignImage at the same time.
        basicReader.getSignImage(formatedHexStringData, format, listener);
    }

    /**
     * 获取密文磁道信息
     *
     * @param listener 指令返回监听器
     */
    public void getTrackDataCipher(GetTrackDataCipherListener listener) {
        // A new parameter object is built per call, with the track key index set to LOAD_KEY_INDEX
        // (0), the same index the key loaders write to, and the manufacturer code set to 0x01.
        MPosTrackParameter parameter = new MPosTrackParameter();
        parameter.setTrackKeyIndex(LOAD_KEY_INDEX);
        parameter.setManufacturerCode((byte) 0x01);
        basicReader.getTrackDataCipher(parameter, listener);
    }

    /**
     * 获取明文磁道信息
     *
     * @param listener 指令返回监听器
     */
    public void getTrackDataPlain(GetTrackDataPlainListener listener) {
        // The plain request uses track key index 0x01 rather than LOAD_KEY_INDEX and sets no
        // manufacturer code, so its parameters differ from those of getTrackDataCipher.
        MPosTrackParameter parameter = new MPosTrackParameter();
        parameter.setTrackKeyIndex((byte) 0x01);
        basicReader.getTrackDataPlain(parameter, listener);
    }

    /**
     * 获取TUSN信息
     *
     * @param getTusnXML 外发报文
     * @param listener   指令返回监听器
     */
    public void getTusnInfo(String getTusnXML, GetTusnInfoListener listener) {
        basicReader.getTusnInfo(getTusnXML, listener);
    }

    public void loadMacKey(Byte bySectorNo, byte[] bytes, LoadMacKeyListener listener) {
        // The four load*Key methods differ only in the KeyType and in the adapter class that wraps
        // the caller's listener with this instance. The caller's sector number is passed as given,
        // while the key index is always LOAD_KEY_INDEX.
        this.basicReader.loadKey(BasicReaderListeners.KeyType.MAC_KEY, bySectorNo, LOAD_KEY_INDEX, bytes,
                new MacKeyLoadListener(this, listener));
    }

    public void loadPinKey(Byte bySectorNo, byte[] bytes, LoadPinKeyListener listener) {
        this.basicReader.loadKey(BasicReaderListeners.KeyType.PIN_KEY, bySectorNo, LOAD_KEY_INDEX, bytes,
                new PinKeyLoadListener(this, listener));
    }

    public void loadSessionKey(Byte bySectorNo, byte[] bytes, LoadSessionKeyListener listener) {
        this.basicReader.loadKey(BasicReaderListeners.KeyType.Session_KEY, bySectorNo, LOAD_KEY_INDEX, bytes,
                new SessionKeyLoadListener(this, listener));
    }

    public void loadTrackKey(Byte bySectorNo, byte[] bytes, LoadTrackKeyListener listener) {
        this.basicReader.loadKey(BasicReaderListeners.KeyType.TDK_KEY, bySectorNo, LOAD_KEY_INDEX, bytes,
                new TrackKeyLoadListener(this, listener));
    }

    /**
     * 设备打开连接
     *
     * @param deviceInfo 要连接的设备
     * @param listener   指令返回监听器
     */
    public void openDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {

        basicReader.openDevice(deviceInfo, listener);

    }

    /**
     * IC卡下电
     */
    public void powerDownICCard(final byte slotNumber, final PowerDownICCardListener listener) {
        basicReader.powerDownICCard(slotNumber, listener);
    }

    /**
     * 关闭MI卡电源
     * */
    public void powerDownM1Card(final PowerOffW1CardListener listener) {
        basicReader.powerDownM1Card(listener);
    }

    /**
     * IC卡上电
     *
     * @param listener 指令返回监听器
     */
    public void powerUpICCard(final byte slotNumber, final PowerUpICCardListener listener) {

        basicReader.powerUpICCard(slotNumber, listener);

    }

    /**
     * 从MI卡上读取数据
     */
    public void readDataFormM1Card(int sector, ReadM1CardDataListener listener) {
        basicReader.readDataFormM1Card(sector, listener);
    }

    /**
     * 发送apdu到IC卡
     *
     * @param slotNumber      卡槽号
     * @param formatAPDUInHex apdu字节
     * @param listener        指令返回监听器
     */
    public void sendAPDU(byte slotNumber, byte[] formatAPDUInHex, SendAPDUListener listener) {
        basicReader.sendAPDU(slotNumber, formatAPDUInHex, listener);
    }

    /**
     * 设定当前时间到设备。
     *
     * @param dateTime 要设定的时间
     * @param listener 指令返回监听器
     */
    public void setDateTime(String dateTime, final SetDateTimeListener listener) {

        basicReader.setDateTime(dateTime, listener);
    }

    /**
     * @param requestID    搜索结果监听器
     * @param isDynamic
     * @param isFindBt
     * @param searchLength 搜索时间长度
     */
    public void startSearchDev(DeviceSearchListener requestID, boolean isDynamic, boolean isFindBt, long searchLength) {
        // Search results are delivered to the DeviceSearchListener passed as requestID, not to a
        // reader listener; the other arguments go to the reader unchanged.
        basicReader.startSearchDev(requestID, isDynamic, isFindBt, searchLength);


    }

    /**
     * 停止搜索
     */
    public void stopSearchDev() {
        basicReader.stopSearchDev();
    }

    /**
     * 从MI卡上扣除数据
     */
    public void subDataFromM1Card(int chain, int modeNo, SubDataFromM1CardListener listener) {
        basicReader.subDataFromM1Card(chain, modeNo, listener);
    }

    /**
     * 固件升级
     *
     * @param deviceType 设备类型
     * @param listener
     */
    public void updateFirmware(String deviceType, DownloadCallback listener) {
        // The download progress and result arrive through the DownloadCallback, which is passed on
        // as given.
        basicReader.updateFirmware(deviceType, listener);

    }

    /**
     * 等待卡片操作
     * @param cardType 寻卡过程中需要等待的卡片类型
     * @param turnONLed 指示灯设置
     * @param turnONBuzzer 蜂鸣器设置
     * @param delayS 延迟时间
     * @param listener 指令返回监听器
     */
    public void waitingCard(WaitCardType cardType, String turnONLed, String turnONBuzzer, int delayS, WaitingCardListener listener) {
        basicReader.waitingCard(cardType, turnONLed, turnONBuzzer, delayS, listener);
    }

    public void writeDataToM1Card(int sectorNo, byte[] hexData, WriteM1CardDataListener listener) {
        // The sector number and data bytes go to the reader unchanged; no length or range check is
        // made at this level.
        basicReader.writeDataToM1Card(sectorNo, hexData, listener);
    }
}
