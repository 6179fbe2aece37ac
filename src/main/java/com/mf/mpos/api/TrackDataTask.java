/*
 * Holds the track1 and track2 strings and, when run, passes them in that order to onGetTrackData
 * on the task's MposMain listener.
 */
package com.mf.mpos.api;

class TrackDataTask implements Runnable {
    final MposMain.MposMainLongTask task;
    final String track1;
    final String track2;

    TrackDataTask(MposMain.MposMainLongTask task_, String track1_, String track2_) {
        task=task_;
        track1 = track1_;
        track2 = track2_;
    }

    @Override
    public void run() {
        task.mposMain.listener.onGetTrackData(track1, track2);
    }
}
