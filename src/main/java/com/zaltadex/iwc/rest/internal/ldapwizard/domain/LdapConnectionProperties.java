package com.zaltadex.iwc.rest.internal.ldapwizard.domain;

import com.telletix.dpa.credentials.domain.Credentials;

/**
 * Where and as whom to connect to a directory server.
 */
public class LdapConnectionProperties {

    private final String domain;
    private final int port;
    private final boolean ssl;
    /**
     * May be null; getUser and getPassword then return null instead of throwing.
     */
    private final Credentials credentials;

    public LdapConnectionProperties(String domain, int port, boolean ssl, Credentials credentials) {
        this.domain = domain;
        this.port = port;
        this.ssl = ssl;
        this.credentials = credentials;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * The bind user, a DN or a user principal name.
     */
    public String getUser() {
        return credentials != null ? credentials.getUsername() : null;
    }

    /**
     * Converts the stored password to a String on every call.
     */
    public String getPassword() {
        return credentials != null ? credentials.getStringPassword() : null;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // Goes through getUser, so null credentials print as user='null'.
        return "LdapConnectionProperties{" +
                "domain='" + domain + '\'' +
                ", port=" + port +
                ", ssl=" + ssl +
                ", user='" + getUser() + '\'' +
                '}';
    }
}
