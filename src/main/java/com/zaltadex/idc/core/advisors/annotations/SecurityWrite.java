package com.zaltadex.idc.core.advisors.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose argument carries values to encrypt before they are stored.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SecurityWrite {

    /** Index of the argument to encrypt, or holding the bean whose properties are encrypted. */
    int argIndex() default 0;

    /** Kind of encrypted value, as understood by the interceptor. */
    int type() default 1;

    /** Bean properties holding values to encrypt. */
    String[] properties() default {"password"};
}
