package com.newland.mtype.module.common.security;

public enum CertifiedModel {
    SYMMETRIC, ASYMMETRIC
}
