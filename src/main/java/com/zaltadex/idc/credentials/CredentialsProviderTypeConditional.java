/*
 * Meta-annotation, kept at runtime, that registers a type or bean method only when
 * CredentialsProviderTypeCondition finds one of the listed credential types set up with the given
 * provider type.
 */
package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Conditional(CredentialsProviderTypeCondition.class)
public @interface CredentialsProviderTypeConditional {

    CredentialsProviderType value();

    // Defaults to five credential types, so by default any one of them using the provider is
    // enough to match.
    CredentialsType[] type() default
    { CredentialsType.DATABASE, CredentialsType.MAIL, CredentialsType.VSPHERE, CredentialsType.REPOSITORY,
            CredentialsType.LDAP };

}
