/*
 * An empty callback data type; it holds no state or behaviour.
 */
package com.dorvovan.libpboc.callback;

public class InputPwdInfo {
}
