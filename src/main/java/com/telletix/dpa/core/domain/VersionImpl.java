package com.telletix.dpa.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Custom Version class.
 * This class holds version numbers of its actual version, parsed version and raw version.
 * <p>
 * Conversion of raw version into version number happens with regex search {@code \\b(\\d+)} to get the
 * number groups.
 * After parsing, trailing ZERO's are removed except for the first one.
 * <p>
 * Version is expected to be a number N dot (".") separated in format e.g. {@code "1.9.3.2"}.
 * <p>
 * Note: This class is used to compare its {@code versionNumbers}.
 */
public class VersionImpl implements Version, Serializable, Comparable<VersionImpl> {

    /* -------------------- Fields -------------------- */

    private static final long serialVersionUID = 3443876942371035466L;
    /**
     * A word boundary before the digits means a run like "453f2e" adds only its leading 453 if
     * preceded by a non-word char, and digits inside a word are skipped.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\b(\\d+)");

    /**
     * Single-number sentinels used as open ends of a range; MINIMUM is below and MAXIMUM above any
     * version whose first number is in int range.
     */
    public static final VersionImpl MINIMUM = new VersionImpl(Integer.MIN_VALUE);
    public static final VersionImpl MAXIMUM = new VersionImpl(Integer.MAX_VALUE);

    private final String rawVersion;
    private int[] versionNumbers;

    /* -------------------- Constructors -------------------- */

    /**
     * Version constructor used when version is already parsed.
     *
     * @param version parsed version
     */
    public VersionImpl(@NotNull final int... version) {
        // Defensive copy, so later changes to the caller's array do not alter this version. No
        // trailing-zero trimming is done here, unlike the string constructor.
        this.versionNumbers = Arrays.copyOf(version, version.length);
        // The raw form of an int-built version is its dotted form, e.g. {1, 9, 3} gives "1.9.3".
        this.rawVersion = getParsedVersion();
    }

    /**
     * Version constructor from raw version.
     *
     * @param rawVersion non parsed version in e.g. format {@code "10.45.2.1 (453f2e)"}
     */
    public VersionImpl(@NotNull final String rawVersion) {
        this.rawVersion = rawVersion;
        parseVersion();
    }

    /* -------------------- Methods -------------------- */

    @Override
    public int[] getVersionNumbers() {
        // Returns a copy so callers cannot change the internal numbers.
        return Arrays.copyOf(versionNumbers, versionNumbers.length);
    }

    public String getParsedVersion() {
        return Arrays.stream(versionNumbers)
                .mapToObj(Integer::toString)
                .collect(Collectors.joining("."));
    }

    public String getRawVersion() {
        return rawVersion;
    }

    /**
     * Parses raw version in format e.g. {@code "10.45.2.1 (453f2e)"}
     * to get a parsed version as {@code "10.45.2.1"}.
     */
    private void parseVersion() {
        if (rawVersion.isBlank()) {
            // A blank string parses to version 0, yet isValid still reports false because the raw
            // text is blank.
            this.versionNumbers = new int[]{0};
        } else {
            final int hashStart = rawVersion.indexOf('(');
            final Matcher matcher = VERSION_PATTERN.matcher(
                    hashStart < 0 ? rawVersion : rawVersion.substring(0, hashStart));
            final List<Integer> versionNumbers = new ArrayList<>();
            while (matcher.find()) {
                // Integer.valueOf throws NumberFormatException for a digit run beyond int range,
                // for example a very long number.
                versionNumbers.add(Integer.valueOf(matcher.group(1)));
            }
            // Remove trailing ZERO's
            while (versionNumbers.size() > 1 && versionNumbers.get(versionNumbers.size() - 1) == 0) {
                versionNumbers.remove(versionNumbers.size() - 1);
            }
            this.versionNumbers = versionNumbers.stream()
                    .mapToInt(v -> v)
                    .toArray();
        }
    }

    public boolean isValid() {
        // A non-blank string with no digits yields an empty array and is invalid.
        return versionNumbers.length > 0 && !rawVersion.isBlank();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final VersionImpl version = (VersionImpl) o;
        return Arrays.equals(versionNumbers, version.versionNumbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(versionNumbers);
    }

    @Override
    public String toString() {
        return "Version{" +
                "version='" + rawVersion + '\'' +
                '}';
    }

    /* -------------------- Base methods -------------------- */

    @Override
    public int compareTo(@NotNull final VersionImpl o) {
        // Returns -1 when this is below o, 1 when o is below this, otherwise 0: missing numbers
        // count as trailing zeros, so 1.2 and 1.2.0 compare as equal.
        if (equals(o)) {
            return 0;
        }
        if (VersionRange.upperBound(o).contains(this)) {
            return -1;
        }
        return VersionRange.upperBound(this).contains(o) ? 1 : 0;
    }
}
