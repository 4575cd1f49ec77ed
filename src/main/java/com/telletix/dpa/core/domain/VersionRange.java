package com.telletix.dpa.core.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class VersionRange implements Serializable {

    private static final long serialVersionUID = 3194093415731235308L;
    public static final VersionRange UNLIMITED = new VersionRange(VersionImpl.MINIMUM, VersionImpl.MAXIMUM);

    private final Version minVersion;
    private final Version maxVersion;

    public VersionRange(@NotNull final Version minVersion, @NotNull final Version maxVersion) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    /**
     * A factory method to create a range that includes all versions above or equal to provided
     * {@code minVersion}.
     *
     * @param minVersion minimum version
     * @return version range including all versions above or equal to {@code minVersion}
     */
    public static VersionRange lowerBound(final Version minVersion) {
        return new VersionRange(minVersion, VersionImpl.MAXIMUM);
    }

    /**
     * A factory method to create a range that includes all versions below provided {@code maxVersion}.
     *
     * @param maxVersion maximum version
     * @return version range including all versions below provided {@code maxVersion}.
     */
    public static VersionRange upperBound(final Version maxVersion) {
        return new VersionRange(VersionImpl.MINIMUM, maxVersion);
    }

    public boolean contains(final Version version) {
        // Any null or empty input counts as outside every range.
        if (version == null || version.getVersionNumbers() == null || version.getVersionNumbers().length == 0) {
            return false;
        }

        final int[] versionNumbers = version.getVersionNumbers();
        final int[] minVersionNumbers = minVersion.getVersionNumbers();
        final int[] maxVersionNumbers = maxVersion.getVersionNumbers();
        boolean checkMin = true;
        boolean checkMax = true;
        // iterates once per number of the compared version
        for (int i = 0, length = versionNumbers.length; i < length; i++) {
            // checkMin stays true only while all earlier numbers equal the minimum, so later
            // numbers matter only on a tie.
            if (checkMin && i < minVersionNumbers.length) {
                if (versionNumbers[i] < minVersionNumbers[i]) {
                    return false;
                }
                checkMin = versionNumbers[i] == minVersionNumbers[i];
            }
            if (checkMax && i < maxVersionNumbers.length) {
                // A tie on the max's last number excludes the version, making the upper end
                // exclusive: with max 2.5, 2.5 and 2.5.1 are both outside.
                if (versionNumbers[i] > maxVersionNumbers[i]
                        || versionNumbers[i] == maxVersionNumbers[i] && i == maxVersionNumbers.length - 1) {
                    return false;
                }
                checkMax = versionNumbers[i] == maxVersionNumbers[i];
            }
        }
        // numbers of the MIN/MAX version beyond the length of the compared version are checked as if the compared version had trailing zeros
        if (checkMin && Arrays.stream(minVersionNumbers).skip(versionNumbers.length).anyMatch(v -> v != 0)) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (checkMax && Arrays.stream(maxVersionNumbers).skip(versionNumbers.length).allMatch(v -> v == 0)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionRange that = (VersionRange) o;
        // Compares numbers only, while hashCode uses each Version's own hashCode, so the two agree
        // only for implementations like VersionImpl that hash their numbers.
        return minVersion.isSameVersion(that.minVersion) && maxVersion.isSameVersion(that.maxVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minVersion, maxVersion);
    }

    @Override
    public String toString() {
        return "VersionRange{" +
                "minVersion=" + minVersion +
                ", maxVersion=" + maxVersion +
                '}';
    }
}
