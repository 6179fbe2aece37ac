package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.PinManageType;

/**
 * The reader's PIN input command; its key management type is sent as one byte.
 */
public class PinInputCommand {

    public static class PinManageTypeSerializer {

        /**
         * The byte code of the type: its place in PinManageType, from 1.
         */
        public byte[] pack(PinManageType type) {
            // Tied to PinManageType's declaration order: the first constant sends 1, the third 3.
            // Reordering changes the byte sent.
            return new byte[] { (byte) (type.ordinal() + 1) };
        }
    }
}
