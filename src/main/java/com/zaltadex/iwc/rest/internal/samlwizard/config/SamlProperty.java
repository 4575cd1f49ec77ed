/*
 * Maps each SAML setting to the dotted key it is stored under, returned by getProperty.
 */
package com.zaltadex.iwc.rest.internal.samlwizard.config;

public enum SamlProperty {
    ENABLED("com.zaltadex.security.saml.enabled"),
    DPAURL("com.zaltadex.security.saml.dpaUrl"),
    /**
     * Names and keys differ in places: AUDIENCEURI uses the entityId key, ISSUERENTITYID uses
     * defaultIDP, and IDPMETADATAPATH sits outside the security.saml prefix.
     */
    AUDIENCEURI("com.zaltadex.security.saml.entityId"),
    IDENTITYPROVIDERNAME("com.zaltadex.security.saml.identityProviderName"),
    ISSUERENTITYID("com.zaltadex.security.saml.defaultIDP"),
    SSOSERVICEURL("com.zaltadex.security.saml.ssoServiceURL"),
    SSOTARGETURL("com.zaltadex.security.saml.sso.targetUrl"),
    IDPMETADATAPATH("com.zaltadex.saml.sso.idp.metaData");

    private final String property;

    SamlProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
