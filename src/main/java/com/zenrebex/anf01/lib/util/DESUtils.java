package com.zenrebex.anf01.lib.util;

/**
 * Single DES, ECB, no padding: encryptMode is the LK SDK's.
 */
public class DESUtils extends com.zaldalia.p27.lib.util.DESUtils {
}
