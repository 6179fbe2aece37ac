/*
 * Identity a reader reports: its model, its CSN and its KSN.
 */
package com.newland.mtype;

public interface DeviceInfo {

    DeviceType getPID();

    String getCSN();

    String getKSN();
}
