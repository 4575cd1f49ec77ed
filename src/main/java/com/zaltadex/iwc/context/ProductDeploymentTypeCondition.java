/*
 * Spring condition behind @ProductDeploymentTypeConditional that registers a bean only when the
 * current deployment type, taken from the cloudInitializer bean, is one of the listed types.
 */
package com.zaltadex.iwc.context;

import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ProductDeploymentTypeCondition extends AbstractCloudInitializerCondition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ProductDeploymentTypeConditional.class.getName());
        ProductDeploymentType[] productDeploymentTypes = (ProductDeploymentType[]) attributes.get("value");

        // value is required by the annotation, but an explicit empty array still reaches this
        // check and fails startup.
        if (!(productDeploymentTypes != null && productDeploymentTypes.length != 0)) {
            throw new IllegalArgumentException("@ProductDeploymentTypeConditional.value cannot be empty");
        }
        // Resolves the cloudInitializer bean during condition evaluation, so it must be obtainable
        // at that point.
        ProductDeploymentType productDeploymentType = getCloudInitializer(context).getProductDeploymentType();

        // Example: listed {VALID_AMAZON_SUBSCRIPTION, INVALID_AMAZON_SUBSCRIPTION} with current
        // INVALID_AMAZON_SUBSCRIPTION gives true; a null current type matches none of the listed
        // constants.
        return Arrays.stream(productDeploymentTypes).anyMatch(Predicate.isEqual(productDeploymentType));
    }
}
