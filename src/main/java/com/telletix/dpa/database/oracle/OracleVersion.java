package com.telletix.dpa.database.oracle;

import com.telletix.dpa.core.domain.Version;

import java.util.Arrays;

/**
 * Oracle versions the product checks against.
 */
public enum OracleVersion implements Version {

    /** Minimum version for a repository. */
    _11(11),
    /** First version with multitenant (container) databases. */
    _12(12);

    private final int[] versionNumbers;

    /**
     * For these constants only the major number is held, for example [12].
     */
    OracleVersion(final int... versionNumbers) {
        this.versionNumbers = versionNumbers;
    }

    @Override
    public int[] getVersionNumbers() {
        // Returns a copy so callers cannot change the array shared by the constant.
        return Arrays.copyOf(versionNumbers, versionNumbers.length);
    }
}
