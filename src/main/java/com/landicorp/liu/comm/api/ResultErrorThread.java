/*
 * Reports a ResultCode through the raw manager's mCallback.onError on a separate thread. The code
 * and description are read from the ResultCode when the thread runs, and nothing is reported when
 * no callback is set.
 */
package com.landicorp.liu.comm.api;

class ResultErrorThread extends Thread {
    final CtrlMessageHandler handler;
    final private ResultCode errorCode;

    ResultErrorThread(CtrlMessageHandler handler, ResultCode errorCode) {
        this.handler = handler;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (this.handler.rawRef.manager.mCallback != null) {
            this.handler.rawRef.manager.mCallback.onError(this.errorCode.getCode(), this.errorCode.getCodeDespriction());
        }


    }
}
