package com.mf.mpos.lefu;

/** The listener of a call the Api leaves unimplemented. */
public interface ActiveM1CardListener {
}
