/*
 * Builds parameterised SQL that counts deadlocks per time bucket for one monitored database. It
 * merges rows from three per-database tables: hourly summaries (PERIOD 'H'), ten-minute summaries
 * (PERIOD 'T') and the raw detail table, where each row counts as one deadlock. Each source
 * becomes a subquery over its own time window, and the subqueries are joined with union all and
 * re-summed per category so the windows add up. Timestamp parameters are collected in the same
 * order the placeholders appear, then bound to an SQLObject. The trend variant buckets by
 * truncated date; the detail variant buckets by seconds since the first slice start.
 */
package com.zaltadex.iwc.deadlock.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.BaseDataSQLFactory;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DeadlocksDataSQLFactory extends BaseDataSQLFactory {

    /**
     * Each table name is the prefix with the database id appended, giving one table per monitored
     * database.
     */
    private static final String DEADLOCK_TABLE_NAME_PREFIX = "CON_DEADLOCK_";
    private static final String DEADLOCK_TENMINUTE_TABLE_NAME_PREFIX = "CON_DLOCK_S_TEN_MINUTE_";
    private static final String DEADLOCK_SUM_TABLE_NAME_PREFIX = "CON_DEADLOCK_SAMPLE_SUM_";

    /**
     * Placeholders appear in the order hourly, optional ten-minute, detail, and parameters are
     * added in that same order. The hourly window runs from the request start to startSumTime
     * (exclusive). The ten-minute window runs from startSumTime to endSumTime. Detail runs from
     * where the summaries stop up to the request end, inclusive.
     */
    SQLObject getDeadlockCount(final TrendDataRequest req, final long startSumTime, final long endSumTime) {
        final String databaseId = req.getDatabaseId();
        final TrendDataGranularity interval = req.getGranularity();

        SQLTranslator translator = getSqlTranslator();

        // Both expressions truncate to the chart granularity, so summary rows (DATEHOUR) and
        // detail rows (D) fall into matching categories and merge in the outer group by.
        final String hourExp = translator.getDateTruncationPhrase("DATEHOUR", interval.getTruncationType());
        final String dateExp = translator.getDateTruncationPhrase("D", interval.getTruncationType());

        // Ten-minute data is used only for a non-empty range with a positive end. For example,
        // startSumTime 1000 and endSumTime 2000 use it, while endSumTime 0, or endSumTime equal to
        // startSumTime, skips it.
        boolean useTenMinSummary = endSumTime > 0L && startSumTime < endSumTime;

        StringBuilder query = new StringBuilder();
        query.append("select categoryId, sum(value) value, series, seriesid from (");
        query.append(" select ").append(hourExp).append(" categoryId, SUM(DEADLOCKCOUNT) value, 1 series, 1 seriesid");
        query.append(" from ").append(DEADLOCK_SUM_TABLE_NAME_PREFIX + databaseId);
        query.append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD = 'H'");
        query.append(" group by ").append(hourExp);

        if (useTenMinSummary) {
            query.append(" union all");
            query.append(" select ").append(hourExp).append(" categoryId, SUM(DEADLOCKCOUNT) value, 1 series, 1 seriesid");
            query.append(" from ").append(DEADLOCK_TENMINUTE_TABLE_NAME_PREFIX + databaseId);
            query.append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD = 'T'");
            query.append(" group by ").append(hourExp);
        }

        query.append(" union all");
        query.append(" select ").append(dateExp).append(" categoryId, count(1) value, 1 series, 1 seriesid");
        query.append(" from ").append(DEADLOCK_TABLE_NAME_PREFIX + databaseId);
        query.append(" where D >= ? and D <= ?");
        query.append(" group by ").append(dateExp);

        // The outer sum adds counts from different sources that land on the same category.
        query.append(" ) X group by categoryId, series, seriesid order by categoryId asc");

        // Parameters
        long st = req.getStartTime();
        long e1 = startSumTime;
        // sst and set are -1 only for the debug log; they are bound only when ten-minute data is
        // used.
        long sst = useTenMinSummary ? startSumTime : -1L;
        long set = useTenMinSummary ? endSumTime : -1L;
        // Detail starts where the last summary window ends. With the example above the bound list
        // is start, 1000, 1000, 2000, 2000, end; without ten-minute data it is start, 1000, 1000,
        // end.
        long sd = useTenMinSummary ? endSumTime : startSumTime;
        long ed = req.getEndTime();

        List<Long> timestamps = new ArrayList<>();
        timestamps.add(st);
        timestamps.add(e1);
        if (useTenMinSummary) {
            timestamps.add(sst);
            timestamps.add(set);
        }
        timestamps.add(sd);
        timestamps.add(ed);

        // The parameter count equals the number of ? placeholders, four or six.
        SQLObject sqlObj = new SQLObject(getRepositoryDatabaseType(), query.toString(), timestamps.size());
        for (int i = 0; i < timestamps.size(); i++) {
            sqlObj.addTimeStampParameter(i, timestamps.get(i));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Chart Interval: {}", interval.getDescription());
            logger.debug("Chart Range:    {} - {}", dateToString(req.getStartTime()), dateToString(req.getEndTime()));
            logger.debug("Hourly sum data:{} - {}", dateToString(st), dateToString(e1));
            logger.debug("10min sum data: {}",
                    useTenMinSummary ? (dateToString(sst) + " - " + dateToString(set)) : "not used");
            logger.debug("DetailData:     {} - {}", dateToString(sd), dateToString(ed));
        }

        return sqlObj;
    }

    /**
     * Uses a DataSourceTimeRange that flags up to five windows, and each enabled window adds one
     * subquery and its two bounds. They are added in the order detail, ten-minute, hourly, second
     * ten-minute, second detail. The category is the offset in seconds of the row's slice from the
     * first slice start.
     */
    SQLObject getDeadlockCount(DetailDataRequest request, DataSourceTimeRange timeRange) {
        String databaseId = request.getDatabaseId();

        SQLTranslator translator = getSqlTranslator();

        // Time slicing columns
        String floorFunction = translator.getFloorFunction();
        // convert slice interval to seconds
        TimeSliceInterval tsi = request.getInterval();
        long sliceInterval = tsi.getIntervalInSeconds();
        // cast table detail column to date and compare with slice start, diff in seconds
        String requestDate = translator.getConvertToDateClause(tsi.getTimeSliceStart(request.getStartTime()));

        // The date difference is multiplied by 86400 seconds per day, rounded, then floored to a
        // multiple of sliceInterval. For example, with 600-second slices a row 1430 seconds after
        // the anchor gets category 1200.
        String sumSliceClause = floorFunction + "("
                + translator
                        .getRoundToIntFunction("(" + translator.getDateDifferenceAsNumberPhrase("DATEHOUR", requestDate) + ")*86400") + "/"
                + sliceInterval + ")*" + sliceInterval;

        // This is the same arithmetic on the detail column D, so both kinds of table yield the
        // same category value for the same slice.
        String detailSliceClause = floorFunction + "("
                + translator.getRoundToIntFunction("(" + translator.getDateDifferenceAsNumberPhrase("D", requestDate) + ")*86400")
                + "/" + sliceInterval + ")*" + sliceInterval;

        List<String> subQueries = new ArrayList<String>();
        List<Long> timeParameters = new ArrayList<Long>();

        // Each branch appends its subquery and its two bounds together, which keeps placeholders
        // and parameters aligned.
        if (timeRange.getUseDetailData()) {
            subQueries.add(getDeadlockCountSubqueryFromDetailTable(databaseId, detailSliceClause));

            timeParameters.add(timeRange.getFirstDetailStartTime());
            timeParameters.add(timeRange.getFirstDetailEndTime());
        }

        if (timeRange.getUseTenMinuteSummaryData()) {
            subQueries.add(getDeadlockCountSubqueryFromSummaryTable(DEADLOCK_TENMINUTE_TABLE_NAME_PREFIX, "T", databaseId, sumSliceClause));

            timeParameters.add(timeRange.getFirstTenMinuteSummaryStartTime());
            timeParameters.add(timeRange.getFirstTenMinuteSummaryEndTime());
        }

        if (timeRange.getUseHourlySummaryData()) {
            subQueries.add(getDeadlockCountSubqueryFromSummaryTable(DEADLOCK_SUM_TABLE_NAME_PREFIX, "H", databaseId, sumSliceClause));

            timeParameters.add(timeRange.getHourlySummaryStartTime());
            timeParameters.add(timeRange.getHourlySummaryEndTime());
        }

        if (timeRange.getUseTwoSetsOfTenMinuteSummaryData()) {
            subQueries.add(getDeadlockCountSubqueryFromSummaryTable(DEADLOCK_TENMINUTE_TABLE_NAME_PREFIX, "T", databaseId, sumSliceClause));

            timeParameters.add(timeRange.getSecondTenMinuteSummaryStartTime());
            timeParameters.add(timeRange.getSecondTenMinuteSummaryEndTime());
        }

        if (timeRange.getUseTwoSetsOfDetailedData()) {
            subQueries.add(getDeadlockCountSubqueryFromDetailTable(databaseId, detailSliceClause));

            timeParameters.add(timeRange.getSecondDetailStartTime());
            timeParameters.add(timeRange.getSecondDetailEndTime());
        }

        // Final query
        StringBuilder query = new StringBuilder();
        // With several sources the rows are summed per category; a single source is used as is. At
        // least one flag must be set, because with no subquery get(0) throws
        // IndexOutOfBoundsException.
        if (subQueries.size() > 1) {
            query.append("select category, sum(value) value, series, seriesid from (");
            query.append(String.join(" union all ", subQueries));
            query.append(") X group by category, series, seriesid");
        } else {
            query.append(subQueries.get(0));
        }
        query.append(" order by category asc");

        SQLObject sqlObj = new SQLObject(getRepositoryDatabaseType(), query.toString(), timeParameters.size());
        for (int i = 0; i < timeParameters.size(); i++) {
            sqlObj.addTimeStampParameter(i, timeParameters.get(i));
        }

        logDetails(request, timeRange);

        return sqlObj;
    }

    /**
     * Summary windows are half-open on DATEHOUR and filtered by the period code. The code is
     * written into the SQL text rather than bound, and callers pass "T" or "H".
     */
    private String getDeadlockCountSubqueryFromSummaryTable(String tablePrefix, String period, String databaseId, String timeSlice) {
        StringBuilder query = new StringBuilder();

        query.append("select ").append(timeSlice).append(" category, SUM(DEADLOCKCOUNT) value, 1 series, 1 seriesid ");
        query.append(" from ").append(tablePrefix + databaseId);
        query.append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD = '" + period + "'");
        query.append(" group by ").append(timeSlice);

        return query.toString();
    }

    /**
     * Each detail row counts as one deadlock, and the window on D is half-open.
     */
    private String getDeadlockCountSubqueryFromDetailTable(String databaseId, String timeSlice) {
        StringBuilder query = new StringBuilder();

        query.append("select ").append(timeSlice).append(" category, count(1) value, 1 series, 1 seriesid ");
        query.append(" from ").append(DEADLOCK_TABLE_NAME_PREFIX + databaseId);
        query.append(" where D >= ? and D < ?");
        query.append(" group by ").append(timeSlice);

        return query.toString();
    }

    /**
     * Prints only the windows that the range flags enable, in the same order the subqueries are
     * built.
     */
    private void logDetails(DetailDataRequest request, DataSourceTimeRange timeRange) {
        if (logger.isDebugEnabled()) {
            logger.debug("Chart Interval:       {}", request.getInterval());
            logger.debug("Chart Range:          {} - {}", dateToString(request.getStartTime()), dateToString(request.getEndTime()));
            if (timeRange.getUseDetailData()) {
                logger.debug("First Detail Data:    {} - {}", dateToString(timeRange.getFirstDetailStartTime()),
                        dateToString(timeRange.getFirstDetailEndTime()));
            }
            if (timeRange.getUseTenMinuteSummaryData()) {
                logger.debug("First 10minute Data:  {} - {}", dateToString(timeRange.getFirstTenMinuteSummaryStartTime()),
                        dateToString(timeRange.getFirstTenMinuteSummaryEndTime()));
            }
            if (timeRange.getUseHourlySummaryData()) {
                logger.debug("Hourly Data:          {} - {}", dateToString(timeRange.getHourlySummaryStartTime()),
                        dateToString(timeRange.getHourlySummaryEndTime()));
            }
            if (timeRange.getUseTwoSetsOfTenMinuteSummaryData()) {
                logger.debug("Second 10minute Data: {} - {}", dateToString(timeRange.getSecondTenMinuteSummaryStartTime()),
                        dateToString(timeRange.getSecondTenMinuteSummaryEndTime()));
            }
            if (timeRange.getUseTwoSetsOfDetailedData()) {
                logger.debug("Second Detail Data:   {} - {}", dateToString(timeRange.getSecondDetailStartTime()),
                        dateToString(timeRange.getSecondDetailEndTime()));
            }
        }
    }

    /**
     * Treats the timestamp as epoch milliseconds and formats it for debug output only.
     */
    private String dateToString(long timestamp) {
        ZonedDateTime d = DateTimeUtils.zdtFromMillis(timestamp);
        return DateTimeUtils.zdtToString(d, "yyyy-MM-dd HH:mm:ss");
    }

}
