/*
 * Posted with the scan timeout delay; when run, it ends Bluetooth discovery through stopScan.
 */
package com.mf.mpos.pos;

class StopScanTask implements Runnable {
    final MFPosManager manager;
    StopScanTask(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void run() {
        manager.stopScan();

    }
}
