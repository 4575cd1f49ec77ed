/*
 * Maps each directory setting to its key in the properties file; getProperty returns that key.
 * ServiceType builds its property sets from these constants, with Active Directory leaving out six
 * of them. EnumSet iterates in declaration order, so reordering constants here also reorders those
 * sets.
 */
package com.zaltadex.iwc.rest.internal.ldapwizard.domain;

/**
 * The AD/LDAP settings the wizard keeps in "system.properties", each with its key in that file.
 */
public enum LdapProperty {
    ENABLED("com.zaltadex.security.ldap.enabled"),
    IS_AD("com.zaltadex.security.ldap.isAD"),
    /**
     * Five fixed server URL slots; a sixth server needs a new constant and key.
     */
    SERVERURL1("com.zaltadex.security.ldap.serverURL1"),
    SERVERURL2("com.zaltadex.security.ldap.serverURL2"),
    SERVERURL3("com.zaltadex.security.ldap.serverURL3"),
    SERVERURL4("com.zaltadex.security.ldap.serverURL4"),
    SERVERURL5("com.zaltadex.security.ldap.serverURL5"),
    BASEDN("com.zaltadex.security.ldap.baseDN"),
    USER("com.zaltadex.security.ldap.user"),
    PASSWORD("com.zaltadex.security.ldap.password"),
    CYBERARK_QUERY("com.zaltadex.security.ldap.cyberark.query"),
    USER_SEARCH("com.zaltadex.security.ldap.userSearchBase"),
    GROUP_SEARCH("com.zaltadex.security.ldap.groupSearchBase"),
    USER_ATTRIBUTES("com.zaltadex.security.ldap.userAttributes"),
    USER_SEARCH_FILTER("com.zaltadex.security.ldap.userSearchFilter"),
    GROUP_SEARCH_FILTER("com.zaltadex.security.ldap.groupSearchFilter"),
    GROUP_QUERY("com.zaltadex.security.ldap.groupQuery"),
    IGNORE_PARTIAL_RESULT("com.zaltadex.security.ldap.ignorePartialResultException"),
    /**
     * COMPONENT is one of the six constants Active Directory leaves out.
     */
    COMPONENT("com.zaltadex.security.ldap.domain.component"),
    /**
     * Its key is under the sso prefix, not the ldap prefix like every other constant here.
     */
    SSO_ENABLED("com.zaltadex.security.sso.enabled");

    /**
     * Set once per constant and never changed.
     */
    private final String property;

    LdapProperty(String property) {
        this.property = property;
    }

    /**
     * The key of the setting in "system.properties".
     */
    public String getProperty() {
        return property;
    }
}
