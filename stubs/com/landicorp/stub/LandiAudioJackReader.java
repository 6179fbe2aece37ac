/*
 * Plays a card reader on the audio jack for tests. plugIn supplies a function that maps each
 * request to its reply, and unplugging also closes the link. openDevice succeeds only while a
 * function is plugged in. exchangeData hands the request to that function on one daemon thread,
 * then reports onSendOK, followed by onReceive unless the reply is null. A cancel reports error 12
 * on the same thread, so it arrives after any exchanges already queued. Every download reports an
 * error at once.
 */
package com.landicorp.stub;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stand-in for the Landi reader on the audio jack, link and device in one: the commit holds no
 * Landi audio link, and nothing in it describes the signal, so no modem is rebuilt. A reader is
 * plugged in with the function that answers its requests (request in, reply out; null sends no
 * reply, as a reader still waiting for the cardholder); the link events reach the callback on a
 * thread of their own. Opening with no reader plugged in fails.
 */
public class LandiAudioJackReader extends CommunicationManagerBase {
    public static final int ERROR_NOT_OPEN = -2;
    public static final int ERROR_CANCEL_SUCCESS = 12;
    private static LandiAudioJackReader sInstance;

    private final ExecutorService mLine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "audio-jack");
        t.setDaemon(true);
        return t;
    });
    private Function<byte[], byte[]> mReader;
    private CommunicationCallBack mCallback;
    private boolean mOpened;

    public static synchronized LandiAudioJackReader getInstance() {
        if (sInstance == null) {
            sInstance = new LandiAudioJackReader();
        }
        return sInstance;
    }

    /** Plugs a reader into the jack; null pulls it out. */
    public synchronized void plugIn(Function<byte[], byte[]> reader) {
        mReader = reader;
        mOpened = mOpened && reader != null;
    }

    @Override
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode) {
        mCallback = callback;
        mOpened = mReader != null;
        return mOpened ? 0 : -1;
    }

    @Override
    public synchronized int exchangeData(List<Byte> data, long timeOut, final CommunicationCallBack callback) {
        if (!mOpened) {
            return ERROR_NOT_OPEN;
        }
        final byte[] request = StringUtil.ByteList2byteArray(data);
        final Function<byte[], byte[]> reader = mReader;
        mLine.execute(() -> {
            callback.onSendOK();
            byte[] reply = reader.apply(request);
            if (reply != null) {
                callback.onReceive(reply);
            }
        });
        return 0;
    }

    @Override
    public synchronized int cancelExchange() {
        if (!mOpened) {
            return ERROR_NOT_OPEN;
        }
        final CommunicationCallBack callback = mCallback;
        mLine.execute(() -> callback.onError(ERROR_CANCEL_SUCCESS, "cancel success."));
        return 0;
    }

    @Override
    public synchronized boolean isConnected() {
        return mOpened;
    }

    @Override
    public synchronized void closeDevice() {
        mOpened = false;
    }

    @Override
    public void closeResource() {
        closeDevice();
    }

    @Override
    public int exchangeData(List<Byte> data, long timeOut) {
        return exchangeData(data, timeOut, mCallback);
    }

    @Override
    public int openDevice(String detailAddress) {
        return openDevice(detailAddress, mCallback, CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String detailAddress, CommParameter parameter) {
        return openDevice(detailAddress);
    }

    @Override
    public int openDevice(String detailAddress, CommunicationCallBack callback) {
        return openDevice(detailAddress, callback, CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode, int timeOut,
                          int reConnectNum) {
        return openDevice(detailAddress, callback, mode);
    }

    @Override
    public int openDevice(String detailAddress, CommParameter parameter, CommunicationCallBack callback,
                          CommunicationMode mode) {
        return openDevice(detailAddress, callback, mode);
    }

    @Override
    public int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback) {
        return openDevice(address, callback);
    }

    @Override
    public int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(address, callback, mode);
    }

    @Override
    public void breakOpenProcess() {
    }

    /** A firmware download over the audio jack isn't played. */
    @Override
    public void downLoad(String byteString, DownloadCallback callback) {
        callback.onDownloadError(-1);
    }

    @Override
    public void downLoad(String byteString, DownloadCallback callback, String filePath) {
        downLoad(byteString, callback);
    }

    @Override
    public void newDownload(String byteString, DownloadCallback callback) {
        downLoad(byteString, callback);
    }

    @Override
    public void cancelDownload() {
    }

    @Override
    public boolean calibrateCommParameter(String filePath, CalibrateParamCallback callback) {
        return false;
    }

    @Override
    public void stopCalibrate() {
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return new ArrayList<DeviceInfo>();
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public int getCommunicationMode() {
        return CommunicationMode.MODE_MASTERSLAVE.ordinal();
    }
}
