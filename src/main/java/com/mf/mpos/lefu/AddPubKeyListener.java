/*
 * Hears that a CA public key was added; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface AddPubKeyListener extends IOnError {
    void onAddPubKeySucc();
}
