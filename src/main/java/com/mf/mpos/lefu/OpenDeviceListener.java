/*
 * Hears that the device opened, or an error through onError.
 */
package com.mf.mpos.lefu;

public interface OpenDeviceListener extends IOnError {
    void openSucc();
}
