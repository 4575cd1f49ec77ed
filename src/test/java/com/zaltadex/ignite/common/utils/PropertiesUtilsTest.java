/*
 * Checks how the properties reader handles a small file. Comment lines are skipped, the name is
 * trimmed on both sides of the separator, and the value is taken after it. The name search returns
 * just the listed names that the file defines.
 */
package com.zaltadex.ignite.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilsTest {

    @TempDir
    File dir;

    @Test
    void readsValuesAfterTheSeparatorAndFindsNamesFromAFixedList() throws Exception {
        File file = new File(dir, "system.properties");
        Files.write(file.toPath(), List.of("# comment", "  ldap.url =ldap://host", "port=389"));

        assertEquals("ldap://host", PropertiesUtils.readProperties(file).get("ldap.url"));
        // Each lookup reads the file again, so the two assertions do not share a parsed result.
        assertEquals("389", PropertiesUtils.readProperties(file).get("port"));
        // The wizards pass fixed lists, which cannot be changed
        assertEquals(List.of("ldap.url"), PropertiesUtils.findProperties(List.of("ldap.url", "other"), file));
    }
}
