package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): the work keys. */
public enum MposWorkingKeyType {
	PIN_KEY, MAC_KEY
}
