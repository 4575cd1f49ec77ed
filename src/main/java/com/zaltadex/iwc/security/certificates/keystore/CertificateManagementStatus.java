/*
 * Per-alias outcomes of imports and removals; declaration order sets import result sorting.
 */
package com.zaltadex.iwc.security.certificates.keystore;

public enum CertificateManagementStatus {
    IMPORTED,
    RENAMED,
    CERTIFICATE_ALREADY_EXIST,
    NOT_A_CERTIFICATE,
    DELETED,
    NOT_FOUND,
    ERROR
}
