package com.telletix.dpa.credentials.domain;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Gives the current credentials of one entity; they may change over time, so callers ask each time.
 */
public interface CredentialsSupplier {

    Credentials getCredentials();

    default Supplier<Credentials> getSupplier() {
        // Each get calls getCredentials again, so the supplier never caches.
        return this::getCredentials;
    }

    default String getUsername() {
        // Null credentials give a null username rather than an exception.
        return Optional.ofNullable(getCredentials()).map(Credentials::getUsername).orElse(null);
    }

    default String getStringPassword() {
        return Optional.ofNullable(getCredentials()).map(Credentials::getStringPassword).orElse(null);
    }
}
