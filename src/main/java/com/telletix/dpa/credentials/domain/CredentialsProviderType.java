package com.telletix.dpa.credentials.domain;

import java.util.Locale;

/**
 * Where credentials are kept: in DPA itself, or in a remote CyberArk vault.
 */
public enum CredentialsProviderType {
    DPA,
    CYBERARK_REMOTE;

    /**
     * Matches the constant name ignoring case and surrounding blanks.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static CredentialsProviderType fromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Credentials provider type cannot be null");
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale. "
            // cyberark_remote " gives CYBERARK_REMOTE.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            // The message shows the name as passed in, before trimming.
            throw new IllegalArgumentException("Unknown credentials provider type '" + name + "'", e);
        }
    }
}
