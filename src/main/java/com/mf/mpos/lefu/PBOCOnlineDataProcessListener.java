/*
 * Receives the card's EMV data as TLV after online processing, or an error.
 */
package com.mf.mpos.lefu;

public interface PBOCOnlineDataProcessListener extends IOnError {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);
}
