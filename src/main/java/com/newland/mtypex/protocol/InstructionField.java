package com.newland.mtypex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a command or reply: its place (index), its length (minLength to maxLength) and the
 * codec that turns it into bytes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InstructionField {
    String name();

    int index();

    int maxLength();

    int minLength() default 0;

    Class<?> codec();
}
