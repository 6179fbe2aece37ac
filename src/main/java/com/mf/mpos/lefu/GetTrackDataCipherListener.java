/*
 * Receives the three tracks in encrypted form, or an error.
 */
package com.mf.mpos.lefu;

public interface GetTrackDataCipherListener extends IOnError {
    void onGetTrackDataCipherSucc(String track1, String track2, String track3);
}
