/*
 * Callbacks answering PosManager's requests: a plain success signal for commands that return
 * nothing, or the data asked for, such as device information, card data, a card number, a MAC or a
 * session key. Firmware updates report progress before success.
 */
package com.mf.mpos.pos;

import android.bluetooth.BluetoothDevice;

import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;

/** What MFPosManager reports, on the main looper. */
public interface PosManagerDelegate {
    void onScannerResult(BluetoothDevice device);

    void onDeviceDisConnected();

    void onGetDeviceInfo(DeviceInfoEntity info);

    void onGetReadCardInfo(CardInfoEntity info);

    void onGetCardNumber(String cardNumber);

    void onGetICCardWriteback(boolean approved);

    void onAddAidSuccess();

    void onAddRidSuccess();

    void onUpdateMasterKeySuccess();

    void onUpdateWorkingKeySuccess();

    void onGetTransportSessionKey(String key);

    void onGetCalcMacResult(String mac);

    void onGenerateQRCodeSuccess();

    /** The part of the firmware sent, 0 to 1. */
    void onUpdateFirmwareProcess(float progress);

    void onUpdateFirmwareSuccess();
}
