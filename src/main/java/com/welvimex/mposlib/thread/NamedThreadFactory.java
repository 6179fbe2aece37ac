/*
 * Makes threads named with a fixed prefix followed by a running number, always as non-daemon
 * threads.
 */
package com.welvimex.mposlib.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    protected final AtomicInteger threadNumber = new AtomicInteger(1);
    protected final String namePrefix;
    protected final ThreadGroup group;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.group = Thread.currentThread().getThreadGroup();
    }

    public Thread createThread(String threadName, Runnable r) {
        return new Thread(r, threadName);
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement gives each call its own number starting from 1, so the prefix "io-"
        // yields io-1, io-2; a new thread copies daemon status from the thread that creates it,
        // hence the reset below.
        Thread t = createThread(namePrefix + threadNumber.getAndIncrement(), r);
        if (t.isDaemon())
            t.setDaemon(false);
        return t;
    }
}
