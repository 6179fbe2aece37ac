package com.mf.mpos.lefu;

/** The parameter of a call the Api leaves unimplemented. */
public class M1CardAuthModel {
}
