/*
 * Adds no fields; only the inherited commResult reports this exchange's outcome.
 */
package com.mf.mpos.pub.result;

public class EndEmvResult extends CommResult {
}
