/*
 * Hears that the PBOC session stopped, or an error.
 */
package com.mf.mpos.lefu;

public interface PBOCStopListener extends IOnError {
    void onPBOCStopSuccess();
}
