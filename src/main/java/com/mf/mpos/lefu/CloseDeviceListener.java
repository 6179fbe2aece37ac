/*
 * Hears that the device closed; it does not extend IOnError.
 */
package com.mf.mpos.lefu;

public interface CloseDeviceListener {
    void closeSucc();
}
