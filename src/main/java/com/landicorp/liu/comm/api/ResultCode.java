package com.landicorp.liu.comm.api;

/** An error code of a classic link's control thread and the text reported with it. */
class ResultCode {
    private int code;
    private String codeDespriction;

    ResultCode(int code, String codeDespriction) {
        this.code = code;
        this.codeDespriction = codeDespriction;
    }

    int getCode() {
        return code;
    }

    /**
     * This changes the code only. The text stays until autoDespriction is called.
     */
    void setCode(int code) {
        this.code = code;
    }

    String getCodeDespriction() {
        return codeDespriction;
    }

    /** The text of the codes the links post to their control thread; other codes keep theirs. */
    void autoDespriction(int code) {
        switch (code) {
            case BluetoothManager.CODE_ACK_TIMEOUT:
                codeDespriction = "Wait ACK timeout.";
                break;
            case BluetoothManager.CODE_FRAME_FORMAT_ERROR:
                codeDespriction = "Frame format error.";
                break;
            case BluetoothManager.CODE_DATA_TIMEOUT:
                codeDespriction = "Wait data timeout.";
                break;
            case BluetoothManager.CODE_DISCONNECTED:
                codeDespriction = "Bluetooth channel disconnected";
                break;
            default:
                break;
        }
    }
}
