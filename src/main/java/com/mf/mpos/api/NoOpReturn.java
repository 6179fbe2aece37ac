/*
 * Result handler whose OnReturn ignores the result, so the call reports nothing.
 */
package com.mf.mpos.api;

/**
 * 不需要任何操作
 */
class NoOpReturn implements IApiReturn {
    final MposMain main;

    NoOpReturn(MposMain main_) {
        main = main_;
    }

    @Override
    public void OnReturn(Object obj) {
    }
}
