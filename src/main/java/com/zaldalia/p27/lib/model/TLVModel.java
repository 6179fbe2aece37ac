package com.zaldalia.p27.lib.model;

/**
 * One parsed TLV entry; the same entry as the AF reader's SDK reads.
 */
public class TLVModel extends com.zenrebex.anf01.lib.model.TLVModel {
}
