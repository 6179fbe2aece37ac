/*
 * Receives the PIN block after entry, or an error.
 */
package com.mf.mpos.lefu;

public interface InputPinListener extends IOnError {
    void onInputPinSucc(byte[] pinBlock);
}
