package com.zaltadex.iwc.mail.message.freemarker.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that defines top level categories that are part of {@link com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FreemarkerCategory {
    /**
     * Optional display name to override in UI
     * @return display name
     */
    String displayName() default "";

    /**
     * Description of a category in the UI
     * @return description.
     */
    String description() default "";

}
