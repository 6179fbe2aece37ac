package com.newland.mtype.module.common.printer;

public enum PrinterResult {
    SUCCESS, FAILED
}
