package com.landicorp.mpos.readerBase;

/**
 * Receives a command's failure: a status word other than 9000 with its text from
 * BaseCommandCell, or a link error with the link's code and details.
 */
public interface OnErrorListener {
    /**
     * Called for either kind of failure, so the code's meaning depends on which one occurred.
     */
    void onError(int errorCode, String msg);
}
