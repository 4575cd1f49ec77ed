/*
 * Mutable bean carrying the LDAP wizard's settings between client and server; every field has a
 * plain getter and setter with no checks, so an empty password or a zero port is stored unchanged.
 * The int and boolean fields default to 0 and false when never set, and the object fields to null.
 */
package com.zaltadex.iwc.rest.internal.ldapwizard.domain;

/**
 * The AD/LDAP settings edited by the LDAP wizard. Search bases are full DNs here; in
 * "system.properties" they are kept relative to the base DN.
 */
public class LdapConfigDTO {

    private ServiceType serviceType;
    private String domain;
    /**
     * An int, so a port that was never set reads as 0 rather than null; nothing here checks the 1
     * to 65535 range.
     */
    private int port;
    /**
     * ssl and certificateType are set separately; this class does not require a certificate type
     * when ssl is true or clear it when ssl is false.
     */
    private boolean ssl;
    private CertificateType certificateType;
    private String username;
    /**
     * Returned as stored by the getter, so a serialiser working through getters includes it even
     * though toString does not.
     */
    private String password;
    /**
     * Stored beside username and password with no rule here choosing between them; both may be set
     * at once.
     */
    private String credentialsQuery;
    private String baseDN;
    private String baseDNDefault;
    private String userSearchBase;
    private String groupSearchBase;
    private String failoverConfigLocation;

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * The certificate the user chose to trust, null while none was chosen.
     */
    public CertificateType getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(CertificateType certificateType) {
        this.certificateType = certificateType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCredentialsQuery() {
        return credentialsQuery;
    }

    public void setCredentialsQuery(String credentialsQuery) {
        this.credentialsQuery = credentialsQuery;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    /**
     * The base DN discovered from the server.
     */
    public String getBaseDNDefault() {
        return baseDNDefault;
    }

    public void setBaseDNDefault(String baseDNDefault) {
        this.baseDNDefault = baseDNDefault;
    }

    public String getUserSearchBase() {
        return userSearchBase;
    }

    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
    }

    public String getGroupSearchBase() {
        return groupSearchBase;
    }

    public void setGroupSearchBase(String groupSearchBase) {
        this.groupSearchBase = groupSearchBase;
    }

    /**
     * The file holding failover server URLs, set when any exist.
     */
    public String getFailoverConfigLocation() {
        return failoverConfigLocation;
    }

    public void setFailoverConfigLocation(String failoverConfigLocation) {
        this.failoverConfigLocation = failoverConfigLocation;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // Only seven fields are printed: credentialsQuery, baseDNDefault, both search bases and
        // failoverConfigLocation are left out along with the password, so a log line built from
        // this cannot show them.
        return "LdapConfigDTO{" +
                "serviceType=" + serviceType +
                ", domain='" + domain + '\'' +
                ", port=" + port +
                ", ssl=" + ssl +
                ", certificateType=" + certificateType +
                ", username='" + username + '\'' +
                ", baseDN='" + baseDN + '\'' +
                '}';
    }
}
