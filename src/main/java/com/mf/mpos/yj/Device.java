/*
 * Plain public fields describing the reader, with no behaviour or validation.
 */
package com.mf.mpos.yj;

/** The reader MposMain connected. */
public class Device {
    public int batteryPercentage;
    public String terminalId;
    public String uid;
    public String softVersion;
    public String psamNo;
}
