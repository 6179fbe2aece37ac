/*
 * Holds the relative server paths that the upgrade, notify and check calls post to.
 */
package com.zaldalia.p27.lib.WebAPI;

public abstract class BaseClass {
    public String upgrade = "DCOnlineSrv/onlineUgrade/upgrade";
    public String notify = "DCOnlineSrv/onlineUgrade/notify";
    public String check21 = "DCOnlineSrv/onlineUgrade/notify";
}
