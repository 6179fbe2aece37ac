package com.cylalix.usb.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The USB transport; getInstance hands it out.
 */
public interface USBManageInterface<T, V, D> extends ICommunication<T, V, D> {
    /**
     * Powers the card on and off again; true when both answered.
     */
    boolean reset();
}
