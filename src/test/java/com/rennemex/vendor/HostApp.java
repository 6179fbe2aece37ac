package com.rennemex.vendor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jfpaldl.contract.DLContract.SwipeTaskImpl.SwipeCardTaskCallback;
import com.jfpaldl.contract.DLContract.SwipeTaskImpl.VendorAdapter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the payment app that hosts the vendor adapters: loads one by class name through its
 * (Context, String name, SwipeCardTaskCallback) constructor, as the app does, and records each
 * call that reaches its SwipeCardTaskCallback, from any thread.
 */
public class HostApp {

    /** Each call heard: {callback method name, its arguments}. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
    /**
     * A no-argument call is stored with an empty array, never null, so last() can tell "heard with
     * no arguments" from "not heard".
     */
    public final SwipeCardTaskCallback callback = (SwipeCardTaskCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SwipeCardTaskCallback.class},
            (proxy, method, args) -> calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args}));

    /**
     * The adapter must declare exactly this constructor; if it does not, a
     * ReflectiveOperationException is thrown.
     */
    public VendorAdapter load(String className, String name) throws ReflectiveOperationException {
        return (VendorAdapter) Class.forName(className)
                .getConstructor(Context.class, String.class, SwipeCardTaskCallback.class)
                .newInstance(RuntimeEnvironment.getApplication(), name, callback);
    }

    /** Idles the main looper until the callback has heard the event (5 s at most), and gives its last arguments. */
    public Object[] await(String event) {
        long end = System.currentTimeMillis() + 5000;
        while (last(event) == null) {
            // Fails once 5 s have passed, listing every event heard so far.
            assertTrue("no " + event + " in " + events(), System.currentTimeMillis() < end);
            // Runs callbacks posted to the main thread; the sleep gives calls from other threads
            // time to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return last(event);
    }

    /** The arguments of the last call of that event, or null when none came. */
    public Object[] last(String event) {
        Object[] found = null;
        // Scans the whole list, so a later call of the same event replaces an earlier match.
        for (Object[] call : calls) {
            if (call[0].equals(event)) {
                found = (Object[]) call[1];
            }
        }
        return found;
    }

    /** The names of the calls heard, in order. */
    public List<String> events() {
        // Idles first, so calls already posted to the main thread appear in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Object[] call : calls) {
            names.add((String) call[0]);
        }
        return names;
    }
}
