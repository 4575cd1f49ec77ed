package com.telletix.dpa.database.sqlserver;

import com.telletix.dpa.core.domain.Version;

import java.util.Arrays;

/**
 * SQL Server versions the product checks against, named by release year and numbered by the
 * server's major version.
 */
public enum SqlServerVersion implements Version {

    /** Minimum version for a repository (major version 11). */
    _2012(11);

    /**
     * Major version first, then any minor parts.
     */
    private final int[] versionNumbers;

    SqlServerVersion(final int... versionNumbers) {
        this.versionNumbers = versionNumbers;
    }

    @Override
    public int[] getVersionNumbers() {
        // A copy, because the enum constant is shared and an array can be changed by any caller.
        return Arrays.copyOf(versionNumbers, versionNumbers.length);
    }
}
