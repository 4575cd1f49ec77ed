package com.telletix.dpa.database.sybase;

import com.telletix.dpa.core.domain.Version;

import java.util.Arrays;

/**
 * Sybase versions the product checks against.
 */
public enum SybaseVersion implements Version {

    /** First version with granular permissions. */
    _15_7(15, 7);

    /**
     * Major version first, then minor: 15, 7.
     */
    private final int[] versionNumbers;

    SybaseVersion(final int... versionNumbers) {
        this.versionNumbers = versionNumbers;
    }

    @Override
    public int[] getVersionNumbers() {
        // A copy, so callers cannot change the shared constant's array.
        return Arrays.copyOf(versionNumbers, versionNumbers.length);
    }
}
