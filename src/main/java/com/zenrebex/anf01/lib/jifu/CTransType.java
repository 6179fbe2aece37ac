/*
 * Marks whether an operation is a trade, a query, or neither.
 */
package com.zenrebex.anf01.lib.jifu;

/**
 * 交易、查询标志
 *
 */
public enum CTransType {
    TRADE, QUERY, NONE
}
