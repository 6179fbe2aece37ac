package com.cylalix.usb.util;

/**
 * What the host hears of the USB reader and its card.
 */
public interface OnOpenListener {
    void onOpened();

    void onDenied();

    void onDetached();

    void onClosed();

    void onCardOn();

    void onCardOff();
}
