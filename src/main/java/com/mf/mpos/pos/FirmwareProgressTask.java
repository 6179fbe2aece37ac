/*
 * Reports one firmware-update step, posted to the main handler by UpdatePosProc, to the delegate
 * as a fraction.
 */
package com.mf.mpos.pos;

class FirmwareProgressTask implements Runnable {
    final MFPosManager.LongTask.UpdatePosProc proc;
    final int done;
    final int total;

    FirmwareProgressTask(MFPosManager.LongTask.UpdatePosProc proc_,
                         int done_,
                         int total_) {
        proc = proc_;
        done = done_;
        total = total_;
    }

    @Override
    public void run() {
        // Float division gives a fraction: done 50 of total 200 gives 0.25.
        proc.manager.mlistener.onUpdateFirmwareProcess((float) done / (float) total);
    }
}
