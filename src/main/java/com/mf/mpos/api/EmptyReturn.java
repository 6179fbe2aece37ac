/*
 * Result handler whose OnReturn does nothing with the finished call's result.
 */
package com.mf.mpos.api;

/**
 * 不需要任何操作
 */
class EmptyReturn implements IApiReturn {
    final MposMain main;

    EmptyReturn(MposMain main_) {
        main = main_;
    }

    @Override
    public void OnReturn(Object obj) {
    }
}
