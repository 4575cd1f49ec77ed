/*
 * Holds a single skip-LDAP-authentication flag, false unless set, shown by toString;
 * AuthenticationPropertiesThreadLocal keeps one instance per thread.
 */
package com.zaltadex.iwc.security;

/**
 * Holds properties related to application authentication.
 *
 */
public class AuthenticationProperties {
    private boolean skipLdapAuthentication = false;

    public void setSkipLdapAuthentication(boolean value) {
        skipLdapAuthentication = value;
    }

    public boolean getSkipLdapAuthentication() {
        return skipLdapAuthentication;
    }

    @Override
    public String toString() {
        return "AuthenticationProperties [skipLdapAuthentication=" + skipLdapAuthentication + "]";
    }
}
