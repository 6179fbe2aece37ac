package com.mf.mpos.api;

import java.lang.reflect.InvocationTargetException;

/**
 * 执行一次API调用并回写结果
 */
class ApiInvokeTask implements Runnable {

    /**
     * The call to run once, with its target, argument, method and the executor that gets the
     * result.
     */
    final ApiExecutorService.ApiCall call;

    ApiInvokeTask(ApiExecutorService.ApiCall call_) {
        call = call_;

    }

    @Override
    public void run() {

        // A failure of the invoked method is only logged, and no result is handed back.
        try {
            call.ret = call.method.invoke(call.target, call.arg);
            //通知提交者api执行完毕
            call.executor.uiret = call.ret;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
