/*
 * Holds a status code and, when run, reports it to onTransStatusChange on the task's MposMain
 * listener.
 */
package com.mf.mpos.api;

class TransStatusTask implements Runnable {
    final MposMain.MposMainLongTask task;
    final int status;

    TransStatusTask(MposMain.MposMainLongTask task_, int status_) {
        task = task_;
        status = status_;
    }

    @Override
    public void run() {
        task.mposMain.listener.onTransStatusChange(status);
    }
}
