package com.zenrebex.anf01.lib.util;

import com.zaldalia.p27.lib.util.DCPackageOrder;

/**
 * The AF readers' frames are the LK readers' with 'A','F' as header bytes, which the callers pass
 * in; getLRCSendOrder and packagingTLV are DCPackageOrder's.
 */
public class PackageOrder extends DCPackageOrder {
}
