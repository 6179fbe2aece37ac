/*
 * Hears that all AIDs were cleared; failures reach onError.
 */
package com.mf.mpos.lefu;

public interface ClearAidsListener extends IOnError {
    void onClearAidsSucc();
}
