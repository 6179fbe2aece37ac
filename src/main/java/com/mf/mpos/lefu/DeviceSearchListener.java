/*
 * Receives each DeviceInfo found, then discoverComplete when the search ends.
 */
package com.mf.mpos.lefu;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo device);

    void discoverComplete();
}
