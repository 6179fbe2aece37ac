package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {
    private final byte[] encrypPin;
    private final byte[] ksn;

    public PinInputEvent(byte[] encrypPin, byte[] ksn, boolean userCanceled) {
        super(userCanceled, null);
        // Both arrays are kept as given, not copied.
        this.encrypPin = encrypPin;
        this.ksn = ksn;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
