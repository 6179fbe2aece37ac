/*
 * Adds nothing to CommResult; the outcome lives entirely in commResult.
 */
package com.mf.mpos.pub.result;

public class ICAidResult extends CommResult {
}
