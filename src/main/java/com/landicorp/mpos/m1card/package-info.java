/**
 * The reader's M1 (MIFARE Classic) card commands, CLA/INS E6xx, laid out as the commands of
 * readerBase.basicCommand are (see there); block numbers go in one byte, values in four
 * (big-endian).
 */
package com.landicorp.mpos.m1card;
