package com.mf.mpos.api;

/** Gets the result of a long task's method, on the main looper. */
public interface IApiReturn {
    /**
     * Runs on the main looper, after the worker's call has finished.
     */
    void OnReturn(Object r);
}
