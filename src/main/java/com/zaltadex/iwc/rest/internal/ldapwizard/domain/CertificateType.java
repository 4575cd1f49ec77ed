package com.zaltadex.iwc.rest.internal.ldapwizard.domain;

/**
 * Which certificate of an LDAPS server to trust: the root CA certificate or the server's own.
 */
public enum CertificateType {
    /**
     * Renaming a constant changes the text it is read and written as.
     */
    ROOT,
    SERVER
}
