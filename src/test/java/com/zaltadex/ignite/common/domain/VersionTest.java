/*
 * Checks the Version comparisons callers use with partial version numbers, and that two
 * DatabaseVersion objects built from the same input are equal whether or not one has had its
 * version code read.
 */
package com.zaltadex.ignite.common.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void databaseVersionIsComparedWithTheVersionPartsCallersPass() {
        Version oracle = new Version("11.2.0.4");

        assertTrue(oracle.equalsOrGreater(11, 2));
        assertTrue(oracle.equalsOrGreater(10));
        assertFalse(oracle.equalsOrGreater(12, 1));
        // With four parts the fourth decides: 4 < 5, so the result is false.
        assertFalse(oracle.equalsOrGreater(11, 2, 0, 5));

        assertTrue(oracle.equalsOrLess(11, 2, 0, 4));
        // (12) checks only the major part: 11 ≤ 12.
        assertTrue(oracle.equalsOrLess(12));
        // Since 2 > 1, 11.2 is not at most 11.1.
        assertFalse(oracle.equalsOrLess(11, 1));
    }

    @Test
    void sameDatabaseVersionsAreEqualWhicheverHadItsCodeRead() {
        DatabaseVersion first = new DatabaseVersion(DatabaseType.SQLSERVER, "15.0.2000");
        DatabaseVersion second = new DatabaseVersion(DatabaseType.SQLSERVER, "15.0.2000");

        // The code keeps the first two parts of "15.0.2000" behind a leading letter.
        assertEquals("s15.0", first.getVersionCode());
        // Only first has had getVersionCode called, yet equality must hold in both directions.
        assertTrue(first.equals(second));
        assertTrue(second.equals(first));
    }
}
