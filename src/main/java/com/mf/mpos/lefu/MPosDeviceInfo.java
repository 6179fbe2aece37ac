/*
 * The reader's identity: model, software version, serial numbers and parameter versions.
 */
package com.mf.mpos.lefu;

public class MPosDeviceInfo {
    public String productModel;
    public String userSoftVer;
    public String hardwareSN;
    public String clientSN;
    public byte[] emvParamVersion;
    public byte[] publicKeyVersion;
}
