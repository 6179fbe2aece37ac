package com.welvimex.mposlib.model;

/**
 * The data of a transaction; TransInfoData holds a card read's.
 */
public class TransData {
}
