package com.newland.mtypex.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a request or reply: its place (order), its length (fixLen -1 for a variable one of
 * at most maxLen) and the codec that turns it into bytes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InstructionField {
    String desc();

    int order();

    int maxLen();

    int fixLen() default -1;

    Class<?> codec();
}
