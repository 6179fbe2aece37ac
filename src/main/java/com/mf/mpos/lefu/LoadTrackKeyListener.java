/*
 * Hears that the track key loaded; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface LoadTrackKeyListener extends IOnError {
    void onLoadTrackKeySucc();
}
