package com.zenrebex.anf01.lib.util;

import com.zaldalia.p27.lib.util.DcConstant;

/**
 * The debug switch and the MAC key (isDebug, MACKey) are DcConstant's.
 */
public class AFConstant extends DcConstant {
}
