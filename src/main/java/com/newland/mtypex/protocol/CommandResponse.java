package com.newland.mtypex.protocol;

import java.io.Serializable;

/**
 * A reply to a command, its fields marked with InstructionField.
 */
public abstract class CommandResponse implements Serializable {
}
