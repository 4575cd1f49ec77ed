/*
 * Tests how the Oracle version helper pulls a dotted version out of a banner text, and whether
 * that version, parsed by VersionImpl, falls inside a range bounded below by the 12 constant.
 */
package com.telletix.dpa.database.oracle.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.database.oracle.OracleVersion;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void readsVersionFromBanners() {
        // For a single-line banner, the number after Release is taken.
        assertEquals("11.2.0.4.0", VersionUtils.getOracleVersionFromQueryResult(
                "Oracle Database 11g Enterprise Edition Release 11.2.0.4.0 - 64bit Production"));
        // BANNER_FULL from 18 on: the "Version" line wins over the release.
        assertEquals("19.3.0.0.0", VersionUtils.getOracleVersionFromQueryResult(
                "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production\nVersion 19.3.0.0.0"));
        // A banner with no version gives the string 0 rather than null or an exception.
        assertEquals("0", VersionUtils.getOracleVersionFromQueryResult("no version here"));
    }

    @Test
    void multitenantRangeStartsAtTwelve() {
        // The range is built from the OracleVersion._12 constant as its lower bound.
        VersionRange multitenant = VersionRange.lowerBound(OracleVersion._12);

        // Release 12.1.0.2.0 falls inside the range and 11.2.0.4.0 falls outside, so the bound
        // lies between them.
        assertTrue(multitenant.contains(new VersionImpl(VersionUtils.getOracleVersionFromQueryResult(
                "Oracle Database 12c Enterprise Edition Release 12.1.0.2.0 - 64bit Production"))));
        assertFalse(multitenant.contains(new VersionImpl(VersionUtils.getOracleVersionFromQueryResult(
                "Oracle Database 11g Enterprise Edition Release 11.2.0.4.0 - 64bit Production"))));
    }
}
