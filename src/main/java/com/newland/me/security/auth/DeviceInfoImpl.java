/*
 * Presents a reader's device-info response as DeviceInfo. The CSN and KSN are passed straight
 * through, while the product ID bytes are decoded into a DeviceType by the serializer that the
 * response carries.
 */
package com.newland.me.security.auth;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;

/**
 * The device info a reader answers command 11 01 with.
 */
class DeviceInfoImpl implements DeviceInfo {
    private final DeviceInfoRequest.DeviceInfoResponse response;

    DeviceInfoImpl(DeviceInfoRequest.DeviceInfoResponse response) {
        this.response = response;
    }

    @Override
    public DeviceType getPID() {
        return (DeviceType) response.deviceTypeSerializer.decode(response.pid, 0, response.pid.length);
    }

    @Override
    public String getCSN() {
        return response.csn;
    }

    @Override
    public String getKSN() {
        return response.ksn;
    }
}
