/*
 * No fields of its own; callers read only the inherited commResult.
 */
package com.mf.mpos.pub.result;

public class ICPublicKeyResult extends CommResult {
}
