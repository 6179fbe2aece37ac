package com.cylalix.usb.util;

/**
 * The listener for a host that gave none.
 */
public class OnOpenListenerNothing implements OnOpenListener {
    /**
     * Every callback does nothing, so callers need no null check.
     */
    public void onOpened() {
    }

    public void onDenied() {
    }

    public void onDetached() {
    }

    public void onClosed() {
    }

    public void onCardOn() {
    }

    public void onCardOff() {
    }
}
