package com.newland.mtypex.base;

import com.newland.mtypex.protocol.ResponseHandler;

/**
 * A command to a reader, its code in CommandEntity and its fields marked with InstructionField.
 */
public abstract class AbstractCommand {

    public abstract ResponseHandler createResponse();
}
