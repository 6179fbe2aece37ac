package com.newland.mtype.module.common.security;

public enum AuthenticationType {
    MAKE_DATA, CHECK_DATA
}
