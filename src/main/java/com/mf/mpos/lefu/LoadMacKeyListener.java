/*
 * Hears that the MAC key loaded; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface LoadMacKeyListener extends IOnError {
    void onLoadMacKeySucc();
}
