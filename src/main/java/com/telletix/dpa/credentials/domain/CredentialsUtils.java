/*
 * Reads the username and password of credentials that may be null, returning null or false instead
 * of failing.
 */
package com.telletix.dpa.credentials.domain;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe reads of credentials.
 */
public final class CredentialsUtils {

    private CredentialsUtils() {
    }

    public static String getUsername(@Nullable Credentials credentials) {
        return credentials != null ? credentials.getUsername() : null;
    }

    public static String getPasswordString(@Nullable Credentials credentials) {
        return credentials != null ? credentials.getStringPassword() : null;
    }

    public static boolean hasUsername(@Nullable Credentials credentials) {
        String username = getUsername(credentials);
        // A username of only blanks, such as "  ", counts as missing.
        return username != null && !username.trim().isEmpty();
    }

    public static boolean hasPassword(@Nullable Credentials credentials) {
        char[] password = credentials != null ? credentials.getPassword() : null;
        // An empty array counts as no password, but a password of blanks counts as present, unlike
        // hasUsername.
        return password != null && password.length > 0;
    }
}
