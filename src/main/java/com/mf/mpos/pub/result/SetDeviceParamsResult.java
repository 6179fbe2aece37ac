/*
 * Empty subclass, so success or failure shows only through commResult.
 */
package com.mf.mpos.pub.result;

public class SetDeviceParamsResult extends CommResult {
}
