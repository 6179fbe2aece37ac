package com.landicorp.liu.comm.api;

/** Reports a firmware download: progress as current of total, then completion or an error code. */
public interface DownloadCallback {
    void onDownloadProgress(int current, int total);

    /**
     * Codes are negative, e.g. -6 or -7 for a refused download and -14 for a cancelled one.
     */
    void onDownloadError(int errorCode);

    void onDownloadComplete();
}
