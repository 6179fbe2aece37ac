/*
 * Hears that user data was set; it does not extend IOnError.
 */
package com.mf.mpos.lefu;

public interface SetUserDataListener {
    void onSetUserDataSucc();
}
