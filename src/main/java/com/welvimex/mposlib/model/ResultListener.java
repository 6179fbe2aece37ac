package com.welvimex.mposlib.model;

/**
 * Callback pair for the outcome of a sent frame.
 */
public interface ResultListener {
    /**
     * Callback from response
     *
     * @param packet a packet response
     */
    void onResponse(Frame packet);

    /**
     * Callback from error
     *
     * @param packet a packet that caused the error
     */
    void onError(Frame packet);
}
