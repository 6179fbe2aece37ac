/*
 * Holds an error code and message and, when run, passes both to onYJEMVError on the task's
 * MposMain listener.
 */
package com.mf.mpos.api;

class EmvErrorTask implements Runnable {
    final MposMain.MposMainLongTask task;
    final int code;
    final String message;

    EmvErrorTask(MposMain.MposMainLongTask task_, int code_, String msg_) {
        task = task_;
        code = code_;
        message = msg_;
    }

    @Override
    public void run() {
        task.mposMain.listener.onYJEMVError(code, message);
    }
}
