package com.landicorp.mpos.readerBase;

/** Receives the reader's progress messages while a command runs: the code and its text. */
public interface OnProgressMsgListener {
    void onProgressMsg(int code, String msg);
}
