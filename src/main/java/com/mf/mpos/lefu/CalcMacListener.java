/*
 * Receives the computed MAC bytes, or an error through onError.
 */
package com.mf.mpos.lefu;

public interface CalcMacListener extends IOnError {
    void onCalcMacSucc(byte[] mac);
}
