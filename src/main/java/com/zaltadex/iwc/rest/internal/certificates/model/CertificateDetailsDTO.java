/*
 * Immutable pair of a certificate alias and its expiry already rendered as text, both marked
 * not-null; it does no date parsing itself.
 */
package com.zaltadex.iwc.rest.internal.certificates.model;

import org.jetbrains.annotations.NotNull;

public class CertificateDetailsDTO {

    private final @NotNull String alias;
    private final @NotNull String validUntil;

    public CertificateDetailsDTO(@NotNull String alias, @NotNull String validUntil) {
        this.alias = alias;
        this.validUntil = validUntil;
    }

    public @NotNull String getAlias() {
        return alias;
    }

    public @NotNull String getValidUntil() {
        return validUntil;
    }
}
