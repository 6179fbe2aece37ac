/*
 * Receives the card's EMV data as TLV when PBOC starts, or an error.
 */
package com.mf.mpos.lefu;

public interface PBOCStartListener extends IOnError {
    void onPBOCStartSuccess(StartPBOCResult result);
}
