/*
 * Hears that all public keys were cleared; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface ClearPubKeysListener extends IOnError {
    void onClearPubKeysSucc();
}
