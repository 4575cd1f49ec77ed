package com.zaltadex.iwc.rest.internal.ldapwizard.domain;

import java.util.EnumSet;

/**
 * The kind of directory service, with the settings that apply to it. Active Directory does not
 * use the search filters, attributes and group query that plain LDAP needs.
 */
public enum ServiceType {
    /**
     * Built with complementOf, so AD keeps 14 of the 20 properties: every one except these six. A
     * property added later is included unless it is listed here.
     */
    AD(EnumSet.complementOf(EnumSet.of(LdapProperty.USER_ATTRIBUTES, LdapProperty.USER_SEARCH_FILTER, LdapProperty.GROUP_SEARCH_FILTER,
            LdapProperty.GROUP_QUERY, LdapProperty.IGNORE_PARTIAL_RESULT, LdapProperty.COMPONENT))),
    /**
     * allOf means LDAP always covers every LdapProperty constant, including ones added later.
     */
    LDAP(EnumSet.allOf(LdapProperty.class));

    private final EnumSet<LdapProperty> properties;

    ServiceType(EnumSet<LdapProperty> properties) {
        this.properties = properties;
    }

    /**
     * Returns a copy, so callers may change it.
     */
    public EnumSet<LdapProperty> getProperties() {
        // The stored set is shared by every user of the constant, so it is never handed out
        // directly.
        return EnumSet.copyOf(properties);
    }
}
