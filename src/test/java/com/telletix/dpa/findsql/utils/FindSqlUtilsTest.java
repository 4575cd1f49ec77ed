/*
 * Checks how a simple Find SQL search input is turned into query text.
 */
package com.telletix.dpa.findsql.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.dpa.findsql.domain.FindSqlSearchMode;

import org.junit.jupiter.api.Test;

class FindSqlUtilsTest {

    @Test
    void aSimpleSearchKeepsTheBackslashesOfItsWords() {
        // Each whitespace-separated word is quoted, and every backslash inside it is doubled.
        assertEquals("\"C:\\\\temp\\\\\" \"dir\"",
                FindSqlUtils.processInputText("C:\\temp\\ dir", FindSqlSearchMode.SIMPLE));
    }
}
