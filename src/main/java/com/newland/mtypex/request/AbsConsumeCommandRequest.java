package com.newland.mtypex.request;

/**
 * A request to a reader, its command code in CommandCode and its fields marked with
 * InstructionField.
 */
public abstract class AbsConsumeCommandRequest {
}
