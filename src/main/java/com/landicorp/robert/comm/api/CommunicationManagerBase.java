package com.landicorp.robert.comm.api;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Common surface of the links to a reader (classic Bluetooth, BLE and their variants): open and
 * close the link, exchange one command at a time, cancel it, and download firmware.
 */
public abstract class CommunicationManagerBase {

    /** The link a reader is reached over. */
    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH,
        BLUETOOTH_LOW_ENERGY,
        BLUETOOTH_LOW_ENERGY_VENDOR,
        BLUETOOTH_LOW_ENERGY_VENDOR_RAW
    }

    /**
     * MODE_MASTERSLAVE: one request, one reply, bounded by the exchange timeout. MODE_DUPLEX: either
     * side may send at any time. The ordinal is the int code the managers keep (0 and 1).
     */
    public enum CommunicationMode {
        /**
         * Order matters: getCommunicationMode returns this ordinal as an int, so reordering
         * changes the codes.
         */
        MODE_MASTERSLAVE,
        MODE_DUPLEX
    }

    /** Receives the readers a search finds, then the end of the search. */
    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    public abstract int openDevice(String detailAddress);

    public abstract int openDevice(String detailAddress, CommParameter parameter);

    public abstract int openDevice(String detailAddress, CommunicationCallBack callback);

    public abstract int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode);

    public abstract int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode,
                                   int timeOut, int reConnectNum);

    public abstract int openDevice(String detailAddress, CommParameter parameter, CommunicationCallBack callback,
                                   CommunicationMode mode);

    public abstract int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback);

    public abstract int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback,
                                             CommunicationMode mode);

    /**
     * Reports whether the link is currently open.
     */
    public abstract boolean isConnected();

    /**
     * Stops an open that is still in progress.
     */
    public abstract void breakOpenProcess();

    public abstract void closeResource();

    public abstract void closeDevice();

    /**
     * data is the whole request. In master-slave mode, timeOut bounds the wait for the reply.
     */
    public abstract int exchangeData(List<Byte> data, long timeOut);

    public abstract int exchangeData(List<Byte> data, long timeOut, CommunicationCallBack callback);

    /**
     * Cancels the exchange that is in progress.
     */
    public abstract int cancelExchange();

    public abstract void downLoad(String byteString, DownloadCallback callback);

    public abstract void downLoad(String byteString, DownloadCallback callback, String filePath);

    public abstract void newDownload(String byteString, DownloadCallback callback);

    public abstract void cancelDownload();

    /**
     * The calibration's information, progress and result reach the callback, with onComplete
     * carrying the settings.
     */
    public abstract boolean calibrateCommParameter(String filePath, CalibrateParamCallback callback);

    public abstract void stopCalibrate();

    /**
     * Readers already paired with the device, found without a search.
     */
    public abstract ArrayList<DeviceInfo> getBondedDevices();

    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

    /**
     * The CommunicationMode ordinal: 0 for master-slave, 1 for duplex.
     */
    public abstract int getCommunicationMode();
}
