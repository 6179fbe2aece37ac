package com.mf.mpos.lefu;

/**
 * One public field, set directly; there is no constructor.
 */
public class InputPinParameter {
    /** The PAN the PIN block is bound to. */
    public String cardNO;
}
