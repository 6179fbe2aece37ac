package com.zaldalia.p27.lib.inter;

/**
 * Outcome of the firmware and online checks; onFail carries the reader's or the server's code.
 */
public interface IResult {
    void onSuccess();

    void onFail(String code);

    /**
     * Reports progress through total steps, with current of them done.
     */
    void onProgress(int current, int total);
}
