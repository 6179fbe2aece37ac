package com.mf.mpos.zfzf.entity;

/** The parameter of PosManager.getInputInfoFromKB, which MFPosManager leaves unimplemented. */
public class InputInfoEntity {
}
