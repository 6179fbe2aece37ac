package com.mf.mpos.yj;

/** Gets the result of MposMain's long task, on the main looper. */
public interface IApiReturn extends com.mf.mpos.api.IApiReturn {
}
