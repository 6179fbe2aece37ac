package com.mf.mpos.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the methods of a long task, one at a time, on a worker thread. run(arguments..., [IApiReturn])
 * calls the long task's method that has the name of the method calling run and takes those
 * arguments (a boxed argument fits a primitive parameter); the IApiReturn, when given, gets its
 * result on the main looper, unless the method threw.
 */
public class ApiExecutorService {
    static final String TAG = "ApiExecutorService";

    /** One call of a long task's method; ApiInvokeTask runs it and hands ret to the executor. */
    static class ApiCall {
        Object target;
        Method method;
        Object[] arg;
        ApiExecutorService executor;
        Object ret;
    }

    final Object target;
    protected final Handler main;
    final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    /** The result of the call that ran last; the call itself while it runs or when it threw. */
    protected volatile Object uiret;

    public ApiExecutorService(Object longTask, Context context) {
        target = longTask;
        main = new Handler(context.getMainLooper());
    }

    public void run(Object... args) {
        String name = new Throwable().getStackTrace()[1].getMethodName();
        int n = args.length;
        final IApiReturn ret = n > 0 && args[n - 1] instanceof IApiReturn ? (IApiReturn) args[--n] : null;
        final ApiCall call = new ApiCall();
        call.target = target;
        call.arg = Arrays.copyOf(args, n);
        call.method = find(name, call.arg);
        call.executor = this;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                uiret = call;
                new ApiInvokeTask(call).run();
                final Object r = uiret;
                if (ret != null && r != call)
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ret.OnReturn(r);
                        }
                    });
            }
        });
    }

    Method find(String name, Object[] args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            boolean fits = m.getName().equals(name) && p.length == args.length;
            for (int i = 0; fits && i < p.length; i++)
                fits = args[i] == null ? !p[i].isPrimitive() : MethodType.methodType(p[i]).wrap().returnType().isInstance(args[i]);
            if (fits) {
                m.setAccessible(true);
                return m;
            }
        }
        Log.e(TAG, "no method " + name + " for " + Arrays.toString(args));
        throw new IllegalArgumentException(name);
    }
}
