/*
 * Hears that the master key loaded; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface LoadMasterKeyListener extends IOnError {
    void onLoadMasterKeySucc();
}
