/*
 * Passes a stored result code and its description to the outer callback's onError, reached through
 * the handler chain, on a separate thread; nothing is sent when that callback is null.
 */
package com.landicorp.liu.comm.api;

class ErrorCallbackThread extends Thread {
    final CtrlHandler owner;
    private final ResultCode code;

    ErrorCallbackThread(CtrlHandler ctrlHandler, ResultCode resultCode) {
        super();
        this.owner = ctrlHandler;
        this.code = resultCode;
    }

    @Override
    public void run() {
        if (this.owner.owner.outer.mCallback != null) {
            this.owner.owner.outer.mCallback.onError(this.code.getCode(), this.code.getCodeDespriction());
        }
    }
}
