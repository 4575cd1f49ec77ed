/*
 * Lets Spring conditions look up the bean named cloudInitializer while the context is still
 * deciding which beans to register.
 */
package com.zaltadex.iwc.context;

import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;

public abstract class AbstractCloudInitializerCondition implements Condition {
    private static final String CLOUD_INITIALIZER_BEAN_NAME = "cloudInitializer";

    protected CloudInitializer getCloudInitializer(ConditionContext context) {
        // getBean with a name and a type throws rather than returning null when no matching bean
        // exists.
        return context.getBeanFactory().getBean(CLOUD_INITIALIZER_BEAN_NAME, CloudInitializer.class);
    }
}
