package com.telletix.dpa.credentials.domain;

/**
 * The kinds of entity DPA keeps credentials for. The one-character type is the code stored in the
 * repository (for example CON_CRED_CYBERARK.ENTITY_TYPE).
 */
public enum CredentialsType {
    DATABASE('D'),
    MAIL('M'),
    VSPHERE('V'),
    REPOSITORY('R'),
    LDAP('L');

    /**
     * Repository rows hold these characters, so the codes must stay unique and must not change.
     */
    private final char type;

    CredentialsType(char type) {
        this.type = type;
    }

    public char getType() {
        return type;
    }
}
