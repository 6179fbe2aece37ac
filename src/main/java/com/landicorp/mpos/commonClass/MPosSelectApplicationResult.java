package com.landicorp.mpos.commonClass;

/** The result of application selection (EmvStart): track 2 equivalent data, plain and under the track key. */
public class MPosSelectApplicationResult {
    /**
     * Plain track 2 equivalent data; tracke2Cipher holds the same data under the track key.
     */
    private String track2;
    private String tracke2Cipher;

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTracke2Cipher() {
        return tracke2Cipher;
    }

    public void setTracke2Cipher(String tracke2Cipher) {
        this.tracke2Cipher = tracke2Cipher;
    }
}
