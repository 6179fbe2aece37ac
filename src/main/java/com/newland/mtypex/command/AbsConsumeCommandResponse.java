package com.newland.mtypex.command;

/**
 * A reply to a request, its fields marked with InstructionField.
 */
public abstract class AbsConsumeCommandResponse {
}
