package com.landicorp.robert.comm.link;

import java.util.LinkedList;

/** A first-in first-out queue between threads; taking waits for an item. */
public class SyncQueue<T> {
    private final LinkedList<T> mItems = new LinkedList<T>();

    public synchronized void increase(T item) {
        mItems.addLast(item);
        // notifyAll wakes every waiter. Each one rechecks in its loop, so only one takes the item.
        notifyAll();
    }

    /** Waits for the next item; an interrupt ends the wait with null. */
    public synchronized T decrease() {
        while (mItems.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Here null can only mean an interrupt. The thrown exception has already cleared
                // the thread's interrupt status.
                return null;
            }
        }
        return mItems.removeFirst();
    }

    /** Waits at most timeout milliseconds for the next item; null when none came or on an interrupt. */
    public synchronized T decrease(long timeout) {
        // The deadline is fixed once, so wakeups for items another thread takes do not extend the
        // wait.
        long end = System.currentTimeMillis() + timeout;
        while (mItems.isEmpty()) {
            long left = end - System.currentTimeMillis();
            // A timeout of 0 or less returns null at once when the queue is empty, rather than
            // waiting without end as wait(0) would.
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mItems.removeFirst();
    }

    public synchronized void clear() {
        mItems.clear();
    }
}
