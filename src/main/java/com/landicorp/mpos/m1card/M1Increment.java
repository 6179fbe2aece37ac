package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Adds to a value block of the authenticated sector. */
public class M1Increment extends M1ValueCommand {
    /**
     * Must be set before running; the reply calls it with no null check.
     */
    public BasicReaderListeners.AddDataToM1CardListener addDataM1CardListener;

    public M1Increment() {
        super("E605");
    }

    @Override
    protected void processResponseData() {
        addDataM1CardListener.onAddDataToM1CardSucc();
    }
}
