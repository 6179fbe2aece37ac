package com.dalvetec.template.impl;

import java.util.HashMap;

/**
 * Callbacks of the secure module's transaction process: the card check's outcome, and the
 * parameters, PIN and messages the module asks for while it runs a transaction.
 */
public interface TransactionListener {

    /**
     * The card check's outcome comes in one call: the type, the error number, the PAN, the track
     * and the parameters map.
     */
    void onCheckCardCompleted(int type, int errno, String pan, String track, HashMap parameters);

    void onUpdateProcess(int progress);

    void onWaitingForCardSwipe();

    void onBluetoothBounding();

    void onBluetoothConnected();

    void onBluetoothConnectFail();

    void onDebug(String message);

    void onTimeout();

    /**
     * The methods that return int answer a request of the module with that value.
     */
    int onAppSelect(int selectType, String[] applications);

    int onGetAID(int index, byte[] aid);

    int onCheckCRL(String rid, String keyIndex, String certSerial);

    int onGetRID(byte[] rid, int ridLength, int keyIndex, byte[] publicKey, byte[] exponent);

    int onKernelMessage(int confirm, int messageId, byte[] data);

    int onGetTerminalTag(byte[] tags);

    int onGetECC(byte[] rid, int ridLength, int keyIndex, byte[] eccX, byte[] eccY);

    int onInputPIN(int style, byte[] pinBlock);
}
