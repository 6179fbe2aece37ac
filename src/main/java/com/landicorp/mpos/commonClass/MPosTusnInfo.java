package com.landicorp.mpos.commonClass;

/** The reader's TUSN and its cipher over the random data of the request (GetTusnInfo). */
public class MPosTusnInfo {
    private String tusn;
    /**
     * The cipher computed over the random data sent with the request.
     */
    private String tusnEnc;

    public String getTusn() {
        return tusn;
    }

    public void setTusn(String tusn) {
        this.tusn = tusn;
    }

    public String getTusnEnc() {
        return tusnEnc;
    }

    public void setTusnEnc(String tusnEnc) {
        this.tusnEnc = tusnEnc;
    }
}
