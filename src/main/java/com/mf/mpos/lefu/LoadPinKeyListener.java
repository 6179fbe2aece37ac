/*
 * Hears that the PIN key loaded; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface LoadPinKeyListener extends IOnError {
    void onLoadPinKeySucc();
}
