/*
 * Checks fixed-length path shortening, extension lookup, and numbered rollover of text files.
 */
package com.zaltadex.iwc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void shortenedPathsKeepTheFileName() {
        String path = "C:/oracle/oradata/production/datafiles/users01.dbf";
        String shortened = FileUtils.getShortenedFile(path, 25);
        // The 50-character path is cut to exactly 25 characters. The cut text keeps the
        // 12-character "/users01.dbf" at its end and contains "...".
        assertEquals(25, shortened.length());
        assertTrue(shortened.endsWith("/users01.dbf"), shortened);
        assertTrue(shortened.contains("..."), shortened);
        // A path within the limit, here 12 characters, comes back unchanged.
        assertEquals("C:/short.dbf", FileUtils.getShortenedFile("C:/short.dbf", 25));
    }

    @Test
    void extensionsAreTakenFromTheFileNameOnly() {
        assertEquals("xml", FileUtils.getFileExtension("/opt/dpa/iwc/config.d/web.xml"));
        // The dot in the directory name dpa.home does not start an extension, so a file name
        // without a dot gives an empty string.
        assertEquals("", FileUtils.getFileExtension("/opt/dpa.home/README"));
        // Null gives an empty string as well, not an exception.
        assertEquals("", FileUtils.getFileExtension(null));
    }

    @Test
    void rolloverKeepsAtMostTheGivenNumberOfFiles(@TempDir Path dir) throws IOException {
        String path = dir.resolve("report.txt").toString();
        for (int i = 1; i <= 4; i++) {
            // Each write moves older text to numbered files, and the newest text goes to the plain
            // path.
            FileUtils.writeTextToRolloverFile(path, "version " + i, 3);
        }
        assertEquals("version 4", FileUtils.getTextFromFile(path));
        assertEquals("version 3", FileUtils.getTextFromFile(path + ".1"));
        assertEquals("version 2", FileUtils.getTextFromFile(path + ".2"));
        // The limit of 3 counts the plain file, so after four writes version 1 has been dropped
        // and no .3 file exists.
        assertFalse(new File(path + ".3").exists());
    }
}
