package com.newland.mtype.module.common.printer;

/**
 * Settings a print script runs with.
 */
public class PrintContext {

    /**
     * Returns a new instance on each call, so no settings are shared between callers.
     */
    public static PrintContext defaultContext() {
        return new PrintContext();
    }
}
