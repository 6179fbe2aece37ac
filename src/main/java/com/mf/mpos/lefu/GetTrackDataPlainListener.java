/*
 * Receives the three tracks as plain text, or an error.
 */
package com.mf.mpos.lefu;

public interface GetTrackDataPlainListener extends IOnError {
    void onGetTrackDataPlainSucc(String track1, String track2, String track3);
}
