package com.newland.mtype.event;

/**
 * Something a reader reports to a DeviceEventListener.
 */
public interface DeviceEvent {
}
