/*
 * Spring condition behind @DemoMode that compares one JVM system property, read as a boolean, with
 * the annotation's expected value.
 */
package com.zaltadex.iwc.context;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DemoModeCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(DemoMode.class.getName());

        String propertyName = (String) attributes.get("property");
        boolean expectedValue = (boolean) attributes.get("value");

        // A blank property name is a setup error and stops context startup rather than silently
        // not matching.
        if (StringUtils.isBlank(propertyName)) {
            throw new IllegalArgumentException("@DemoMode.property cannot be empty");
        }

        // Reads System properties, not Spring's Environment; only "true" in any case parses as
        // true, so with value=false a property of "yes" or none at all matches.
        return expectedValue == Boolean.valueOf(System.getProperty(propertyName, "false"));
    }
}
