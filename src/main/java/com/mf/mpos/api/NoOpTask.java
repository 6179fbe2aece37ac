/*
 * Runnable whose run does nothing; it only holds its MposMainLongTask.
 */
package com.mf.mpos.api;

class NoOpTask implements Runnable {
    final MposMain.MposMainLongTask task;

    NoOpTask(MposMain.MposMainLongTask task_) {
        task = task_;
    }

    @Override
    public void run() {
    }

}
