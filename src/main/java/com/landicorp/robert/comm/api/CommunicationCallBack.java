package com.landicorp.robert.comm.api;

/**
 * Events of one exchange with the reader: the request went out, progress messages, the reply, a
 * timeout or an error. onHealthDataChange carries the health-service notifications of the BLE
 * vendor link.
 */
public interface CommunicationCallBack {
    void onSendOK();

    void onProgress(byte[] message);

    /**
     * data is the reply to the request. In master-slave mode there is one reply per exchange.
     */
    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String details);

    void onHealthDataChange(byte[] data);
}
