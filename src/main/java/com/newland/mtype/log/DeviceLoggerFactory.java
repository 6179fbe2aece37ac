/*
 * Hands out a new DeviceLogger on each call, tagged with the class's simple name.
 */
package com.newland.mtype.log;

public final class DeviceLoggerFactory {

    private DeviceLoggerFactory() {
    }

    public static DeviceLogger getLogger(Class<?> cls) {
        return new DeviceLogger(cls.getSimpleName());
    }
}
