package com.telletix.dpa.credentials.domain;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A username and password pair, wherever it is kept (DPA itself or an external vault).
 */
public interface Credentials {

    String getUsername();

    char[] getPassword();

    /**
     * The password as a String, or null when there is none.
     */
    default String getStringPassword() {
        char[] password = getPassword();
        return password != null ? String.valueOf(password) : null;
    }

    /**
     * A hash of username and password, used to notice that credentials have changed without
     * keeping the old secret around.
     */
    default int getUsernamePasswordHash() {
        // Arrays.hashCode(null) is 0 and Objects.hash(null) is 31, so null username and null
        // password give 961.
        return 31 * Objects.hash(getUsername()) + Arrays.hashCode(getPassword());
    }

    /**
     * Same as getUsernamePasswordHash, with 0 for null credentials.
     */
    static int getUsernamePasswordHashOf(@Nullable Credentials credentials) {
        // 0 for null credentials differs from the 961 that credentials with null fields give.
        return credentials != null ? credentials.getUsernamePasswordHash() : 0;
    }
}
