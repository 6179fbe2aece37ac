/*
 * Runs one low-priority thread that wakes every 200 ms and, once the deadline set by schedule has
 * passed, calls the matching SwiperState method. Only one action is pending at a time: each
 * schedule call replaces both the action and the deadline, and a non-positive interval cancels.
 * The polling thread and the callers that schedule work share the deadline and action fields.
 * While a failure is pending, the loop also reads the sticky headset-plug broadcast and drops the
 * failure if a headset with microphone is present.
 */
package com.newland.swiper;

import android.content.Intent;
import android.content.IntentFilter;

// Background thread that runs the scheduled swiper action once its deadline has passed
final class HeadsetMonitor
{
    // actions that can be scheduled
    public static final int PENDING_FAILURE = 0;
    public static final int PENDING_DETECT = 1;
    public static final int PENDING_FINISH = 2;
    /**
     * Value 4 has no constant here, yet runLoop dispatches it the same way as PENDING_FINISH and
     * PENDING_RECEIVE.
     */
    public static final int PENDING_RECEIVE = 3;
    // 重发命令
    public static final int PENDING_RESEND = 5;

    private HeadsetSwiperController.SwiperState callback;

    private boolean running = false;

    private Thread thread;

    /**
     * Wall-clock time in milliseconds; any value of zero or below means nothing is scheduled.
     */
    private long deadline = -1;
    private int pendingAction = 0;

    public HeadsetMonitor(HeadsetSwiperController.SwiperState callback)
    {
        this.callback = callback;

        running = false;

        deadline = -1;
    }

    /**
     * Returns true only when both the "state" and "microphone" extras are at least 1, so
     * headphones without a microphone count as unplugged; a null intent, which registerReceiver
     * returns when no sticky broadcast exists, gives false.
     */
    protected static boolean parseHeadsetIntent(Intent intent)
    {
        if (intent == null)
            return false;

        boolean state      = (intent.getExtras().getInt("state"     ) >= 1);
        boolean microphone = (intent.getExtras().getInt("microphone") >= 1);

        boolean plugged = (state && microphone);

        return plugged;
    }

    private void runLoop()
    {
        running  = true;
        // Cleared when the loop starts, so a deadline set before the thread reached this point is
        // dropped.
        deadline = -1;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        while ( running )
        {
            try
            {
                // The sleep sets the timing resolution: schedule(PENDING_DETECT, 2300) made at
                // time t fires between t+2300 and about t+2500 ms.
                Thread.sleep(200);

                if ( deadline > 0 )
                {
                    if ( deadline < System.currentTimeMillis() )
                    {
                        // Cleared before dispatch so the action runs once; retryInit and
                        // resendLast call schedule again, and their new deadline survives because
                        // it is written after this.
                        deadline = -1;

                        switch ( pendingAction )
                        {
                        case PENDING_FAILURE:
                            callback.onFailure();
                            break;
                        case PENDING_DETECT:
                            callback.retryInit();
                            break;

                        case PENDING_FINISH:
                        case 4:
                        case PENDING_RECEIVE:
                            callback.finishTransfer();
                            break;

                        case PENDING_RESEND:
                            callback.resendLast();
                            break;

                        default:
                            callback.onError(SwiperError.ERROR_INTERNAL);
                            break;
                        }//switch
                    }//if
                    else if ( (pendingAction == PENDING_FAILURE) &&
                              (parseHeadsetIntent(
                                   callback.getContext().registerReceiver(null, intentFilter)
                               ))
                            )
                    {
                        // A headset with microphone is present while a failure is pending, so the
                        // failure is cancelled instead of firing.
                        deadline = -1;
                    }
                }//if
            }
            catch (Exception e)
            {
                // Exceptions, including those thrown by callbacks, are printed and polling
                // continues.
                e.printStackTrace();
            }
        }//while
    }


    public void start()
    {
        if ( running ) return;

        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runLoop();
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);

        thread.start();
    }

    /**
     * Example: schedule(PENDING_RESEND, 850) at time 1000 sets deadline 1850; the action is stored
     * even when the interval cancels.
     */
    public void schedule(int pendingAction, long interval)
    {
        this.pendingAction = pendingAction;

        if ( interval <= 0 )
        {
            deadline = -1;
            return;
        }

        deadline = System.currentTimeMillis() + interval;
    }

    public void stop()
    {
        try
        {
            if ( running )
            {
                running = false;
                // Waits at most 30 ms; the loop may still finish its current sleep and dispatch
                // one more due action before it sees that running is false.
                thread.join(30);
                thread  = null;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
}
