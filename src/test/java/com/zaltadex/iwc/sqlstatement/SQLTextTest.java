/*
 * Checks two edge cases of building SQLText: no text at all, and a section whose end comes before
 * its start.
 */
package com.zaltadex.iwc.sqlstatement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class SQLTextTest {

    @Test
    void aProcedureWaitWithoutTextGivesEmptyTextInsteadOfNull() {
        SQLText sqlText = new SQLText("5", null, 1, DatabaseType.SQLSERVER, 0, 0, 0, "dbo.nightly_load", false);

        // With null text, the concise form cut to 20 characters is an empty string, even though a
        // procedure name is given.
        assertEquals("", sqlText.getConciseUnformattedText(20));
    }

    @Test
    void anEndBeforeTheStartMarksNoActiveSection() {
        SQLText sqlText = new SQLText("5", "select NAME from CUSTOMERS", 1, DatabaseType.SQLSERVER, 10, 5, 0, null, false);

        // A reversed range of start 10 and end 5 counts as neither an active section nor
        // positional attributes.
        assertFalse(sqlText.hasActiveSection());
        assertFalse(sqlText.hasPositionalAttributes());
    }
}
