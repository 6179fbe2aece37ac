/*
 * Three-way flag; NONE means neither a trade nor a query.
 */
package com.zaldalia.p27.lib.jifu;

/**
 * 交易、查询标志
 */
public enum CTransType {
    TRADE, QUERY, NONE
}
