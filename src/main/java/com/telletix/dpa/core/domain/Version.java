package com.telletix.dpa.core.domain;

import java.util.Arrays;

public interface Version {

    /* -------------------- Methods -------------------- */

    /**
     * Returns the version numbers of this version.
     */
    int[] getVersionNumbers();

    /**
     * Checks whether two versions are equal by comparing their numbers.
     * This comparison does NOT check their raw version.
     *
     * @param otherVersion version representation with which to compare
     * @return {@code true} if same version, {@code false} otherwise
     */
    default boolean isSameVersion(final Version otherVersion) {
        // Element-wise array comparison, so 1.2 and 1.2.0 differ here unless both were already
        // normalised.
        return Arrays.equals(getVersionNumbers(), otherVersion.getVersionNumbers());
    }

}
