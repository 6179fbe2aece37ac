/*
 * Reader models a product ID is decoded into, plus UNKNOWN.
 */
package com.newland.mtype;

public enum DeviceType {
    ME11, ME15B, ME30, ME30C, ME30S, ME31, ME31S, ME31_NEW, IM81, UNKNOWN
}
