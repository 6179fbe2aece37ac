package com.mf.mpos.yj;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/** The executor of MposMain's long task, which also hands events to the main looper. */
public class ApiExecutorService extends com.mf.mpos.api.ApiExecutorService {

    public ApiExecutorService(Object longTask, Context context) {
        super(longTask, context);
    }

    public void mainLooperPost(Runnable r) {
        main.post(r);
    }

    /** Runs r on the main looper and waits until it has run. */
    public void WaitRet(final Runnable r) {
        // Counted down in finally, so an exception from r still frees the waiting thread.
        final CountDownLatch done = new CountDownLatch(1);
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Must not be called on the main looper's own thread: the post could never run while
            // it waits.
            done.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; returns whether or not r has run.
            Thread.currentThread().interrupt();
        }
    }

    /** Sets the executor's return value. */
    public void SetRet(int ret) {
        uiret = ret;
    }
}
