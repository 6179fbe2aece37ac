/*
 * A callback type declared with no fields, constructors or methods.
 */
package com.dorvovan.libpboc.callback;

public class ConfirmCardNoInfo {
}
