package com.newland.mtype;

/**
 * How a driver reaches a reader: the link and what that link needs.
 */
public interface DeviceConnParams {
}
