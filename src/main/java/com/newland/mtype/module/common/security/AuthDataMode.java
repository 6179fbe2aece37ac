package com.newland.mtype.module.common.security;

public enum AuthDataMode {
    ECB_TDES, PUBLIC_KEY, PRIVATE_KEY
}
