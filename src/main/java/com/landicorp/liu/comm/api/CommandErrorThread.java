/*
 * When run, forwards the stored ResultCode's numeric code and description to onError on the
 * manager callback reached through the session's owner. Nothing happens if that callback is null.
 */
package com.landicorp.liu.comm.api;

class CommandErrorThread extends  Thread {

    final CtrlHandler2 session;
    private final ResultCode resultCode;

    CommandErrorThread(CtrlHandler2  ctrlHandler2, ResultCode resultCode) {
        this.session = ctrlHandler2;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onError(
                    resultCode.getCode(),
                    resultCode.getCodeDespriction());
        }
    }
}
