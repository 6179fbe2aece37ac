/*
 * Receives the encrypted PIN block bytes, or an error through onError.
 */
package com.mf.mpos.lefu;

public interface GetEncPinblockListener extends IOnError {
    void GetEncPinblockSucc(byte[] pinBlock);
}
