package com.mf.mpos.lefu;

/** The error every Api listener hears: a COMMRET ordinal (OTHERERR for the reader's refusals) and a message. */
public interface IOnError {
    /**
     * code is an ordinal, so reordering COMMRET changes the codes heard.
     */
    void onError(int code, String msg);
}
