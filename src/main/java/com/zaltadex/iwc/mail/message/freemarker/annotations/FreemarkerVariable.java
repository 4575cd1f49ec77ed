package com.zaltadex.iwc.mail.message.freemarker.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to produce a description for freemarker context that can be used in documentation of the email
 * templates and available variables.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FreemarkerVariable {
    /**
     * Optional display name to override in UI
     * @return display name
     */
    String displayName() default "";

    /**
     * Description of a variable
     * @return description.
     */
    String description() default "";

    /**
     * Optionally can display an example of the freemarker template markup that can be reused.
     * @return code snippet example
     */
    String codeSnippet() default "";
}
