/*
 * Declares each command the app can give the reader; every method returns void, so callers wait
 * for the matching callback instead of a value. The commands cover scanning and connection, card
 * reading, key and EMV parameter loading, MAC and session keys, and display and keypad input.
 */
package com.mf.mpos.pos;

import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

/** The reader as the app drives it; results come to the PosManagerDelegate. */
public interface PosManager {
    void scanBlueDevice(int timeout);

    void stopScan();

    void connectBluetoothDevice(String address);

    boolean isConnected();

    void disconnectDevice();

    void getDeviceInfo();

    void getCurrentBatteryStatus();

    void readCard(CardReadEntity entity);

    void getCardNumber(int type);

    void cancelTrade();

    void icCardWriteback(EMVOnlineData data);

    void addAid(String aid);

    void addRid(String rid);

    void updateMasterKey(String data);

    void updateWorkingKey(String data);

    void getTransportSessionKey(String offset);

    void calculateMac(String data);

    void generateQRCode(int type, String content);

    void displayTextOnScreen(int index, String message);

    void getInputInfoFromKB(InputInfoEntity entity);

    void setTransactionInfo(String data);

    void getTransactionInfo();

    void updateFirmware(String path);
}
