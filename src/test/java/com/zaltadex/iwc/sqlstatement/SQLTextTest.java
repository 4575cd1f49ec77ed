package com.zaltadex.iwc.sqlstatement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class SQLTextTest {

    @Test
    void aProcedureWaitWithoutTextGivesEmptyTextInsteadOfNull() {
        SQLText sqlText = new SQLText("5", null, 1, DatabaseType.SQLSERVER, 0, 0, 0, "dbo.nightly_load", false);

        assertEquals("", sqlText.getConciseUnformattedText(20));
    }
}
