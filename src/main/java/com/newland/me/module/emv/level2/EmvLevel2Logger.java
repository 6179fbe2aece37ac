package com.newland.me.module.emv.level2;

/**
 * Names the log of the level-2 EMV work.
 */
public final class EmvLevel2Logger {

    /**
     * Never instantiated; the class only names the log.
     */
    private EmvLevel2Logger() {
    }
}
