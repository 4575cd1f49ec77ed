package com.telletix.dpa.connection.ssl.exceptions;

import java.security.cert.CertificateException;

/**
 * A server presented a certificate chain that neither the global trust manager nor the certificates
 * trusted for the current connection accept.
 */
public class CertificateNotTrustedException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause so the trust manager's own rejection stays in the stack trace.
     */
    public CertificateNotTrustedException(String message, Throwable cause) {
        super(message, cause);
    }
}
