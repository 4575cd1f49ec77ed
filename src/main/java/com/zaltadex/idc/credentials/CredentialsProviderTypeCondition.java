/*
 * Spring condition behind CredentialsProviderTypeConditional. It reads the annotation's provider
 * type and credential types, and matches when the credentialsInitializer bean has any listed
 * credential type set up with that provider type. Missing attributes, or a credential type with no
 * configured provider, throw IllegalArgumentException rather than returning false.
 */
package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class CredentialsProviderTypeCondition implements Condition {

    private static final String CREDENTIALS_PROVIDER_BEAN_NAME = "credentialsInitializer";

    @Override
    public boolean matches(@NotNull ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> annotationAttributes = metadata.getAnnotationAttributes(CredentialsProviderTypeConditional.class.getName());
        CredentialsProviderType credentialsProviderType = (CredentialsProviderType) annotationAttributes.get("value");
        CredentialsType[] mode = (CredentialsType[]) annotationAttributes.get("type");

        if (credentialsProviderType == null) {
            throw new IllegalArgumentException("@CredentialsProviderTypeConditional.credentialsProviderType cannot be empty");
        }
        if (mode == null || mode.length == 0) {
            throw new IllegalArgumentException("@CredentialsProviderTypeConditional.mode cannot be empty");
        }

        // Fetching the bean during condition evaluation means the container must be able to create
        // credentialsInitializer at that point.
        CredentialsInitializer credentialsInitializer = getCredentialsInitializer(context);
        // For CYBERARK_REMOTE with the default list, one type such as DATABASE set to
        // CYBERARK_REMOTE is enough; the stream stops at the first match, so later types are not
        // checked.
        return Arrays.stream(mode).anyMatch(
                credentialsType -> match(credentialsType, credentialsProviderType, credentialsInitializer));
    }

    private boolean match(CredentialsType credentialsType, CredentialsProviderType credentialsProviderType,
            CredentialsInitializer credentialsInitializer) {
        CredentialsProviderType providerTypeSetUpForCredentialsType =
                credentialsInitializer.getCredentialsProviderType(credentialsType);
        if (providerTypeSetUpForCredentialsType == null) {
            throw new IllegalArgumentException("Credential type " + credentialsType + " not supported");
        }

        // Identity comparison, which is exact equality for these enum constants.
        return providerTypeSetUpForCredentialsType == credentialsProviderType;
    }

    private CredentialsInitializer getCredentialsInitializer(ConditionContext context) {
        BeanFactory beanFactory = context.getBeanFactory();
        return beanFactory.getBean(CREDENTIALS_PROVIDER_BEAN_NAME, CredentialsInitializer.class);
    }
}
