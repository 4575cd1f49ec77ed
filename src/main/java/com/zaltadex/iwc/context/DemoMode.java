/*
 * Annotation on a class or bean method that registers it only when a boolean system property
 * equals the expected value, as DemoModeCondition decides.
 */
package com.zaltadex.iwc.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(DemoModeCondition.class)
public @interface DemoMode {
    String property() default "com.zaltadex.ignite.demoMode";
    // Expected value; an unset property is read as false.
    boolean value() default true;
}
