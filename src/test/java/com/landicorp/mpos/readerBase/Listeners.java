package com.landicorp.mpos.readerBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Makes listeners of any listener interface that record their calls, from any thread, in order. */
public class Listeners {
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

    @SuppressWarnings("unchecked")
    public <T> T of(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Calls to equals, hashCode and toString go to this object and are not recorded.
            // Printing a proxy or using one as a key therefore adds no call.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // Slot 0 holds the method name and the rest hold the arguments. args is null for a
            // method with no parameters.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            // Returning null means every listener method must return void or an object. A
            // primitive return type would throw.
            return null;
        });
    }

    /**
     * Waits up to 20 s for the next call, running the main looper meanwhile; checks that it is of
     * the method and returns its arguments.
     */
    public Object[] next(String method) throws InterruptedException {
        // Waits 2000 times 10 ms, or 20 s. Idling the main looper on each pass delivers callbacks
        // posted to the main thread.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
            if (call != null) {
                // Calls must come in order. An unexpected call fails with its full contents
                // instead of being skipped.
                assertEquals(Arrays.toString(call), method, call[0]);
                return Arrays.copyOfRange(call, 1, call.length);
            }
        }
        fail("no call of " + method);
        // Not reached, because fail throws.
        return null;
    }

    /** Checks that the next call is onError with the code and message. */
    public void error(int code, String msg) throws InterruptedException {
        Object[] args = next("onError");
        assertEquals(code, args[0]);
        assertEquals(msg, args[1]);
    }

    /** Checks that no call is left. */
    public void nothingMore() {
        // This does not wait or idle the looper, so it sees only calls already queued.
        assertNull(calls.poll());
    }
}
