/*
 * Receives the reader's model, versions and serial numbers, or an error.
 */
package com.mf.mpos.lefu;

public interface GetDeviceInfoListener extends IOnError {
    void onGetDeviceInfoSucc(MPosDeviceInfo info);
}
