package com.landicorp.mpos.readerBase.basicCommand;

/** The step cardholder verification reached; sent to the reader as its ordinal. */
public enum CardHolderValidationStep {
    /**
     * Its ordinal is what the reader receives, so adding a constant before COMPLETE changes the
     * byte sent.
     */
    COMPLETE
}
