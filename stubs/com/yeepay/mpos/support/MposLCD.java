package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): a reader's screen. */
public interface MposLCD {
}
