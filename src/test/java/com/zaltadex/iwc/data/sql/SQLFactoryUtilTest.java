/*
 * Checks the where-clause fragments and bind values the SQL factory builds. These are time filters
 * for detail data, dimension in-lists, id filters, the time parameters bound for each part of a
 * split range, and the idle-blocker insert. Each fragment begins with a space and its keyword,
 * ready to append to a query.
 */
package com.zaltadex.iwc.data.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SQLFactoryUtilTest {

    @Test
    void realTimeDetailDataBindsOnlyItsStart() {
        // The arguments are monitored id, leading keyword, alias, a real-time flag and an
        // include-unpublished flag. Real time binds a start only, hence one placeholder, and a
        // null alias leaves the column bare.
        assertEquals(" and S.D>=?", SQLFactoryUtil.getDetailDataTimeFilterClause("5", "and", "S", true, true));
        assertEquals(" where D between ? and ?",
                SQLFactoryUtil.getDetailDataTimeFilterClause("5", "where", null, false, true));
    }

    @Test
    void unpublishedTimeSlicesAreLeftOutUnlessAsked() {
        String clause = SQLFactoryUtil.getDetailDataTimeFilterClause("5", "and", "S", false, false);
        // With unpublished slices left out, the end is also capped by the highest published slice
        // in the monitored id's table.
        assertEquals(" and S.D between ? and ? and S.D <= (select max(IEDX) from CONTT_5 where PUB='Y')", clause);
    }

    @Test
    void filterValuesBecomeSafeLiterals() {
        Map<DataDimension, List<String>> filters = new LinkedHashMap<>();
        filters.put(DataDimension.SQL, Arrays.asList("123", "1 or 1=1", "-4"));
        filters.put(DataDimension.SESSION, Collections.singletonList("a'b"));
        filters.put(DataDimension.TIMESLICE, Collections.singletonList("99"));
        String clause = SQLFactoryUtil.getDimensionFilterClause(filters, "S", "5", DatabaseType.SQLSERVER);
        // SQL keeps 123 and -4 and drops the text that is not an integer. The session value is
        // quoted with its apostrophe doubled. TIMESLICE yields no condition, and the conditions
        // follow the map's insertion order.
        assertEquals(" and S.IZHO in (123,-4) and S.VDSI in ('a''b')", clause);
    }

    @Test
    void aFilterWithNoValidValueMatchesNothing() {
        Map<DataDimension, List<String>> filters = Collections.singletonMap(DataDimension.WAIT,
                Collections.singletonList("not a number"));
        // When every value of a dimension is dropped, the clause becomes the always-false 1=2
        // rather than an empty in-list.
        assertEquals(" and 1=2", SQLFactoryUtil.getDimensionFilterClause(filters, null, "5", DatabaseType.ORACLE));
    }

    @Test
    void driveFiltersGoThroughTheDriveMap() {
        Map<DataDimension, List<String>> filters = Collections.singletonMap(DataDimension.DRIVE,
                Collections.singletonList("2"));
        // A drive id becomes a subquery on the drive map table, so the filter is applied to the
        // file column.
        assertEquals(" and CTFL in (select FILEID from CONF_DRIVE_MAP_5 where DRIVEID in (2))",
                SQLFactoryUtil.getDimensionFilterClause(filters, null, "5", DatabaseType.ORACLE));
    }

    @Test
    void rankedSqlLeavesOutTheNoSqlMarker() {
        // With an alias both conditions are prefixed. WAIT has no excluded ids, so only the null
        // check remains for it.
        assertEquals(" and S.ID is not null and S.ID not in (0)",
                SQLFactoryUtil.getDimensionIDFilterClause(DataDimension.SQL, "S", "ID", false));
        assertEquals(" and ID is not null",
                SQLFactoryUtil.getDimensionIDFilterClause(DataDimension.WAIT, null, "ID", true));
    }

    @Test
    void timesAreBoundInTheOrderTheFiltersAreWritten() {
        // Real-time detail data, then an hour and ten minutes of summaries; summary ends are
        // pulled back one second by the range
        DataSourceTimeRange range = new DataSourceTimeRange(9_000_000L, 0L);
        range.setHourlySummaryTimeRange(new long[] { 3_600_000L, 7_200_000L });
        range.setFirstTenMinuteSummaryTimeRange(new long[] { 7_200_000L, 7_800_000L });
        // The range holds a real-time detail start plus an hourly and a first ten-minute summary
        // range.
        SQLObject object = SQLFactoryUtil.buildSqlObject("select 1", range, null, DatabaseType.SQLSERVER);

        Object[] values = object.getBindParameterValues();
        // Five values: the detail start, then a start and an end for each of the two summary
        // ranges.
        assertEquals(5, values.length);
        // The hourly end of 7,200,000 and the ten-minute end of 7,800,000 are each bound 1000 ms
        // earlier, giving 7,199,000 and 7,799,000.
        long[] expected = { 9_000_000L, 3_600_000L, 7_199_000L, 7_200_000L, 7_799_000L };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((Calendar) values[i]).getTimeInMillis(), "parameter " + i);
        }
    }

    @Test
    void idleBlockersRankLastOnlyWhenAsked() {
        String last = SQLFactoryUtil.buildIdleBlockerInsert(DatabaseType.SQLSERVER, "T", true).getSQLStatement();
        String first = SQLFactoryUtil.buildIdleBlockerInsert(DatabaseType.SQLSERVER, "T", false).getSQLStatement();
        // The rank is written as a literal, -1 to place idle blockers last and 0 otherwise, so the
        // insert carries no bind placeholder.
        assertTrue(last.endsWith(",'Idle Blockers',-1)"), last);
        assertTrue(first.endsWith(",'Idle Blockers',0)"), first);
        assertFalse(last.contains("?"));
    }
}
