/*
 * Lists identity-provider types with the SAML properties each one uses; the only constant, OKTA,
 * takes every SamlProperty.
 */
package com.zaltadex.iwc.rest.internal.samlwizard.config;

import java.util.EnumSet;

public enum SamlIdPType {
    OKTA(EnumSet.allOf(SamlProperty.class));

    private final EnumSet<SamlProperty> properties;

    SamlIdPType(EnumSet<SamlProperty> properties) {
        this.properties = properties;
    }

    public EnumSet<SamlProperty> getProperties() {
        return properties;
    }
}
