package com.telletix.dpa.database.mysql;

import com.telletix.dpa.core.domain.Version;

import java.util.Arrays;

/**
 * MySQL versions the product checks against.
 */
public enum MySqlVersion implements Version {

    /** Minimum version for a repository. */
    _5_6_10(5, 6, 10);

    private final int[] versionNumbers;

    MySqlVersion(final int... versionNumbers) {
        this.versionNumbers = versionNumbers;
    }

    @Override
    public int[] getVersionNumbers() {
        // A copy is returned so callers cannot change the constant's numbers, e.g. {5, 6, 10}.
        return Arrays.copyOf(versionNumbers, versionNumbers.length);
    }
}
