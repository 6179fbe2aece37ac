/*
 * Receives expiry, track 2 and PAN sequence; it has no onError.
 */
package com.mf.mpos.lefu;

public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);
}
