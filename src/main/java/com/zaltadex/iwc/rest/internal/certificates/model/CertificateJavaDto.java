/*
 * Response body for the Java default certificate listing: a flag for whether the cacerts file is
 * at its default location, plus the certificate DTOs. The constructor stores the given list
 * reference without copying it.
 */
package com.zaltadex.iwc.rest.internal.certificates.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CertificateJavaDto {

    private final boolean defaultLocation;
    private final List<CertificateDetailsDTO> certificates;

    public CertificateJavaDto(boolean defaultLocation, @NotNull List<CertificateDetailsDTO> certificates) {
        this.defaultLocation = defaultLocation;
        this.certificates = certificates;
    }

    public boolean isDefaultLocation() {
        return defaultLocation;
    }

    public @NotNull List<CertificateDetailsDTO> getCertificates() {
        return certificates;
    }
}
