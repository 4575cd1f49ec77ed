package com.zaltadex.iwc.context;

import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Decides registration through ProductDeploymentTypeCondition, from the type the cloudInitializer
 * bean reports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ProductDeploymentTypeCondition.class)
public @interface ProductDeploymentTypeConditional {

    /**
     * The annotated component is initialized when the current deployment type is one of the specified types.
     */
    ProductDeploymentType[] value();
}
