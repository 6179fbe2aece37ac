/*
 * Hears that an AID was added; failures reach IOnError's onError.
 */
package com.mf.mpos.lefu;

public interface AddAidListener extends IOnError {
    void onAddAidSucc();
}
