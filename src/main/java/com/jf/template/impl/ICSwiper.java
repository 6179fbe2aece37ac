/*
 * Contract for driving a card reader. The caller registers a listener, connects, sets the amount,
 * then starts a read, and results come back through the listener, not through return values.
 * stopCSwiper and disconnectBT end the read and the link.
 */
package com.jf.template.impl;

import com.jf.template.model.SalesSlipModel;

public interface ICSwiper {

    boolean isDevicePresent();
    void    onConnectBluetooth(int timeOut, String deviceIndex);
    String  onGetKsn();
    void    onStartCSwiper(int timeOut, byte[] pinRandomNo,byte[] pinRandomRestrain,int cardType);
    void    onDetecteAudio(int timeOut);
    /**
     * The two overloads let a receipt be printed from plain text or from a SalesSlipModel.
     */
    boolean onPrintData(String customerPart);
    boolean onPrintData(SalesSlipModel data);
    void    stopCSwiper();
    void    disconnectBT();
    
    void    setAmount(String amount, String cashbackAmount, String currencyCode, int transantionType);
    /**
     * Every asynchronous outcome of the other calls is sent to the listener given here.
     */
    void    setCSwiperStateChangedListener(CSwiperStateChangedListener listener);
    
}
