package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): PIN block translation. */
public interface MposTransPin {
	/** The PIN block bound to no PAN, returned bound to dpan. */
	byte[] transPin(byte[] tpinblock, byte[] dpan);
}
