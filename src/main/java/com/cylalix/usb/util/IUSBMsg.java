package com.cylalix.usb.util;

/**
 * The side that finds the reader and posts the USB events as messages to a USBConnHandler.
 */
public interface IUSBMsg {
}
