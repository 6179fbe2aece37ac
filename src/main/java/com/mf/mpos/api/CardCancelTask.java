/*
 * When run, calls onFlotCardCancer on the task's MposMain listener first, then passes 1 to SetRet
 * on its apr.
 */
package com.mf.mpos.api;

class CardCancelTask implements Runnable {
    final MposMain.MposMainLongTask task;

    CardCancelTask(MposMain.MposMainLongTask task_) {
        task = task_;
    }

    @Override
    public void run() {
        task.mposMain.listener.onFlotCardCancer();
        task.mposMain.apr.SetRet(1);
    }
}
