/*
 * Checks IOStatsUtils.findBestMatch, which picks the drive whose path covers a data file's path; a
 * drive path that ends in a separator must match files below it on Windows and Unix.
 */
package com.zaltadex.idc.iostats;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zaltadex.idc.database.domain.DataFileDrive;

import java.util.List;

import org.junit.jupiter.api.Test;

class IOStatsUtilsTest {

    /**
     * Builds a drive with only its path set, which is all the matching reads.
     */
    private static DataFileDrive drive(String path) {
        DataFileDrive drive = new DataFileDrive();
        drive.setDrivePath(path);
        return drive;
    }

    @Test
    void driveEndingInASeparatorMatchesFilesBelowIt() {
        DataFileDrive root = drive("C:\\");
        // "C:\\" matches "c:\\data\\..." although the drive letter's case differs.
        assertSame(root, IOStatsUtils.findBestMatch("c:\\data\\shop.mdf", List.of(root)));
        DataFileDrive mount = drive("/u01/");
        // With the separator at the end of "/u01/", the file path just has to continue below that
        // directory; the null case below shows that "C:\\DB" does not match "C:\\DB2".
        assertSame(mount, IOStatsUtils.findBestMatch("/u01/oradata/users01.dbf", List.of(mount)));
        // a mid-segment prefix is still no match
        assertNull(IOStatsUtils.findBestMatch("C:\\DB2\\x.mdf", List.of(drive("C:\\DB"))));
    }
}
