package com.telletix.dpa.database.oracle.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Oracle version numbers from the text of V$VERSION.
 */
public final class VersionUtils {

    /**
     * "Version 19.3.0.0.0", the second line of BANNER_FULL from 18 on.
     */
    private static final Pattern FULL_VERSION_PATTERN = Pattern.compile("\\bVersion\\s+(\\d+(?:\\.\\d+)+)");
    /**
     * "Release 11.2.0.4.0", the release of BANNER.
     */
    private static final Pattern RELEASE_PATTERN = Pattern.compile("\\bRelease\\s+(\\d+(?:\\.\\d+)+)");
    /**
     * Any dotted number, for banners without either word.
     */
    private static final Pattern DOTTED_NUMBER_PATTERN = Pattern.compile("\\b(\\d+(?:\\.\\d+)+)\\b");

    private VersionUtils() {
    }

    /**
     * Extracts the dotted version from a BANNER or BANNER_FULL value. The "Version" line wins over
     * the "Release" number, so "... Release 19.0.0.0.0 - Production\nVersion 19.3.0.0.0" gives
     * "19.3.0.0.0" and "... Release 11.2.0.4.0 - 64bit Production" gives "11.2.0.4.0". Without
     * either word the first dotted number is used. Null, or text without a dotted number, gives
     * "0".
     */
    public static String getOracleVersionFromQueryResult(final String queryResult) {
        if (queryResult == null) {
            // Returns "0" rather than null, so callers always get a version string.
            return "0";
        }
        // The order matters because each pattern scans the whole text: a later "Version" line
        // beats an earlier "Release". The dotted pattern needs at least one dot, so "19c" alone
        // gives "0".
        for (Pattern pattern : new Pattern[]{FULL_VERSION_PATTERN, RELEASE_PATTERN, DOTTED_NUMBER_PATTERN}) {
            final Matcher matcher = pattern.matcher(queryResult);
            if (matcher.find()) {
                // Group 1 holds only the digits and dots, without the word in front.
                return matcher.group(1);
            }
        }
        return "0";
    }
}
