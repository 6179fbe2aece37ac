/*
 * The only communication mode on offer, full duplex.
 */
package com.mf.mpos.lefu;

public enum CommunicationMode {
    MODE_DUPLEX
}
