/*
 * Mutable bean carrying seven string settings of a SAML configuration, each with a plain getter
 * and setter. Nothing is validated, defaulted or derived: every field is null until its setter
 * runs, and setters store whatever they receive, including null or empty strings.
 */
package com.zaltadex.iwc.rest.internal.samlwizard.config;

public class SamlConfigDTO {

    /**
     * No constructor is declared, so the implicit no-argument one is used and fields can be filled
     * through the setters in any order.
     */
    private String dpaURL;
    private String audienceURI;
    private String issuerEntityID;
    private String ssoServiceURL;
    private String identityProviderName;
    private String ssoTargetURL;
    private String metaPath;

    public String getDpaURL() {
        return dpaURL;
    }

    public void setDpaURL(String dpaURL) {
        this.dpaURL = dpaURL;
    }

    public String getAudienceURI() {
        return audienceURI;
    }

    public void setAudienceURI(String audienceURI) {
        this.audienceURI = audienceURI;
    }

    public String getMetaPath() {
        return metaPath;
    }

    public void setMetaPath(String metaPath) {
        this.metaPath = metaPath;
    }

    public String getSsoServiceURL() {
        return ssoServiceURL;
    }

    public void setSsoServiceURL(String ssoServiceURL) {
        this.ssoServiceURL = ssoServiceURL;
    }

    public String getIdentityProviderName() {
        return identityProviderName;
    }

    public void setIdentityProviderName(String identityProviderName) {
        this.identityProviderName = identityProviderName;
    }

    public String getSsoTargetURL() {
        return ssoTargetURL;
    }

    public void setSsoTargetURL(String ssoTargetURL) {
        this.ssoTargetURL = ssoTargetURL;
    }

    public String getIssuerEntityID() {
        return issuerEntityID;
    }

    public void setIssuerEntityID(String issuerEntityID) {
        this.issuerEntityID = issuerEntityID;
    }
}
