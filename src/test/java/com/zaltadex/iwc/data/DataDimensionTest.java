/*
 * Pins the lookup data each data dimension carries. This covers id round trips, the column and
 * lookup table per database type and monitored id, virtual and aggregate dimensions, the ids left
 * out of rankings, and global exclusion tables.
 */
package com.zaltadex.iwc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class DataDimensionTest {

    @Test
    void everyDimensionIsFoundAgainByItsIdAndUnknownIdsGiveNull() {
        for (DataDimension dimension : DataDimension.values()) {
            // fromInt takes getId while fromString parses the text of toInt, so both numberings
            // must agree with the lookup.
            assertSame(dimension, DataDimension.fromInt(dimension.getId()));
            assertSame(dimension, DataDimension.fromString(String.valueOf(dimension.toInt())));
        }
        // fromString trims surrounding spaces before parsing. Non-numeric text or null gives null
        // instead of throwing.
        assertSame(DataDimension.SQL, DataDimension.fromString(" 1 "));
        assertNull(DataDimension.fromInt(-1));
        assertNull(DataDimension.fromString("sql"));
        assertNull(DataDimension.fromString(null));
    }

    @Test
    void databaseItemsAreStoredAsModulesOnDb2Only() {
        // For DATABASE the column and lookup table differ between SQL Server and DB2, and the
        // monitored id is appended to the table name in both.
        assertEquals("IXOY", DataDimension.DATABASE.getDataColumn(DatabaseType.SQLSERVER));
        assertEquals("CONO_7", DataDimension.DATABASE.getLookupTable("7", DatabaseType.SQLSERVER));
        assertEquals("DBML", DataDimension.DATABASE.getDataColumn(DatabaseType.DB2));
        assertEquals("CONMOD_7", DataDimension.DATABASE.getLookupTable("7", DatabaseType.DB2));
    }

    @Test
    void sqlNamesAreSharedByAllDatabasesAndKeyedByHash() {
        // The SQL name table has no id suffix, so one table serves every monitored database, keyed
        // by HASH; WAIT uses a table per monitored id keyed by ID.
        assertEquals("CON_SQL_NAME", DataDimension.SQL.getLookupTable("7", DatabaseType.ORACLE));
        assertEquals("HASH", DataDimension.SQL.getLookupIdColumn());
        assertEquals("CONEV_7", DataDimension.WAIT.getLookupTable("7", DatabaseType.ORACLE));
        assertEquals("ID", DataDimension.WAIT.getLookupIdColumn());
    }

    @Test
    void virtualDimensionsHaveNoDetailColumnOrLookupTable() {
        for (DataDimension dimension : new DataDimension[] { DataDimension.TIMESLICE, DataDimension.TIME_PERIOD,
                DataDimension.HOUR_OF_DAY, DataDimension.WAIT_TYPE, DataDimension.SQL_STATISTIC }) {
            assertTrue(dimension.isVirtualDimension(), dimension.name());
            // getDataColumn gives null for a virtual dimension, so callers get no column to
            // select.
            assertNull(dimension.getDataColumn(DatabaseType.ORACLE), dimension.name());
            assertFalse(dimension.hasLookupTable(DatabaseType.ORACLE), dimension.name());
        }
    }

    @Test
    void drivesAreSummarizedThroughTheirFiles() {
        // DRIVE holds no data of its own. It resolves through FILE via a drive map table suffixed
        // with the monitored id, and reports summary data exactly when FILE does.
        assertTrue(DataDimension.DRIVE.isAggregateDimension());
        assertSame(DataDimension.FILE, DataDimension.DRIVE.getBaseDimensionForAggregrate());
        assertEquals("CONF_DRIVE_MAP_3", DataDimension.DRIVE.getAggregateDimensionMappingTable("3"));
        assertEquals(DataDimension.FILE.hasSummaryData(DatabaseType.ORACLE),
                DataDimension.DRIVE.hasSummaryData(DatabaseType.ORACLE));
    }

    @Test
    void theNoSqlAndNoPlanMarkersAreLeftOutOfRankings() {
        // The clause starts with a space so it can be appended straight after a column name; PLAN
        // also treats id 0 as excluded.
        assertEquals(" not in (0)", DataDimension.SQL.getExcludedIdClause());
        assertTrue(DataDimension.PLAN.isExcludedId("0"));
        assertFalse(DataDimension.SQL.isExcludedId("12345"));
        // A dimension without excluded ids gives a null clause, so callers must check before
        // appending it.
        assertFalse(DataDimension.WAIT.hasExcludedIds());
        assertNull(DataDimension.WAIT.getExcludedIdClause());
    }

    @Test
    void onlySqlStatementsHaveAGlobalExclusionTable() {
        // SQL maps to a global exclusion table keyed by SQLHASH, while PROGRAM gets null for the
        // table name.
        assertEquals("CON_EXCLUDED_SQL", DataDimension.SQL.getGlobalExclusionTableName(DatabaseType.MYSQL));
        assertEquals("SQLHASH", DataDimension.SQL.getGlobalExclusionTableIDColumn(DatabaseType.MYSQL));
        assertNull(DataDimension.PROGRAM.getGlobalExclusionTableName(DatabaseType.MYSQL));
    }
}
