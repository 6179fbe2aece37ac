package com.landicorp.mpos.commonClass;

/** Named by a listener of BasicReaderListeners that no command of BasicReader reports to. */
public class MPosQpbocReadFlowResult {
}
