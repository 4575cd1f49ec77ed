/*
 * Serves the what-if index recommendations. Each calendar day becomes its midnight start in the
 * server's default zone and goes to the WhatIfDao, which owns every repository read; dismissals
 * are delegated and only logged here. getPredicatesCols joins two sources: the plan step filters
 * scored on the day, read through the DAO, and the table columns read from the monitored database
 * through the given JdbcTemplate. Per step it keeps the columns whose names appear in the filter
 * text. setWhatIfDao must be called before any method except getRunDayStart.
 */
package com.zaltadex.iwc.whatif;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.whatif.dao.WhatIfDao;
import com.zaltadex.iwc.whatif.dao.WhatIfDao.PlanStepFilter;
import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Reads the what-if recommendations from the repository; the analysed days start at midnight in
 * the zone of the server.
 */
public class WhatIfServiceImpl implements WhatIfService {

    /**
     * Middle part of the predicate column keys built in getPredicatesCols.
     */
    private static final String FILTER = "FILTER";

    /**
     * NamedParameterJdbcTemplate expands :schemas and :tables into one placeholder per list
     * element. The two lists are matched independently, so a listed table is returned from every
     * listed schema that has it. ORDINAL_POSITION keeps each table's columns in declaration order.
     */
    @Language("SQL")
    private static final String TABLE_COLUMNS = "select TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME from information_schema.COLUMNS"
            + " where TABLE_SCHEMA in (:schemas) and TABLE_NAME in (:tables) order by TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Null until setWhatIfDao runs; each delegating method dereferences it.
     */
    private WhatIfDao whatIfDao;

    public void setWhatIfDao(final WhatIfDao whatIfDao) {
        this.whatIfDao = whatIfDao;
    }

    @Override
    public List<WhatIfRecommendation> getRecommendations(final int databaseId, final LocalDate day) {
        return whatIfDao.getRecommendations(databaseId, getRunDayStart(day));
    }

    @Override
    public ZonedDateTime getRunDayStart(final LocalDate day) {
        // Uses the JVM default zone at call time, so the same day gives a different instant if
        // that zone changes. If midnight does not exist that day, atStartOfDay returns the first
        // valid time.
        return day.atStartOfDay(ZoneId.systemDefault());
    }

    @Override
    public void changeIndexDismissal(final MonitoredDatabase database, final long indexId, final boolean dismissed,
                                     final String note, final String userName) {
        // setDismissed reports whether a row changed. An unknown index id only logs a warning and
        // is not raised to the caller. The note and user name reach only the log, not the DAO.
        if (whatIfDao.setDismissed(database.getId(), indexId, dismissed)) {
            logger.info("WhatIf index [{}] of database [{}] {} by [{}]: {}", indexId, database.getId(),
                    dismissed ? "dismissed" : "restored", userName, note);
        } else {
            logger.warn("No WhatIf index [{}] for database [{}], dismissal not changed", indexId, database.getId());
        }
    }

    @Override
    public List<WhatIfIndexDetail> getIndexDetails(final int databaseId, final long indexId, final LocalDate day) {
        return whatIfDao.getIndexDetails(databaseId, indexId, getRunDayStart(day));
    }

    @Override
    public boolean hasWhatIfData(final int databaseId) {
        return whatIfDao.hasRecommendedIndexes(databaseId);
    }

    @Override
    public ZonedDateTime getLatestIndexAnalysisDay(final int databaseId) {
        final ZonedDateTime latest = whatIfDao.getLatestIndexAnalysisTime(databaseId);
        // Maps the latest analysis time to the beginning of its day, so it lines up with the day
        // starts that getRunDayStart produces. A null time, meaning the analysis never ran, stays
        // null.
        return latest == null ? null : DateTimeUtils.roundToBeginningOfDay(latest);
    }

    @Override
    public Map<String, List<String>> getListOfPlanCollectedDbs(final int databaseId, final DatabaseType databaseType) {
        return whatIfDao.getAnalysedTables(databaseId, databaseType);
    }

    @Override
    public Map<String, List<String>> getPredicatesCols(final Map<String, List<String>> planCollectedDbs, final int databaseId,
                                                       final ZonedDateTime day, final String planTablePrefix,
                                                       final JdbcTemplate monitoredDatabaseTemplate) {
        // Returns before touching the monitored database or the DAO. It also keeps TABLE_COLUMNS
        // from being run with empty IN lists.
        if (planCollectedDbs == null || planCollectedDbs.isEmpty()) {
            return Collections.emptyMap();
        }
        // One query fetches the columns of every listed table up front, so each step filter below
        // needs only a map lookup.
        final Map<String, List<String>> tableColumns = getTableColumns(planCollectedDbs, monitoredDatabaseTemplate);
        // LinkedHashMap keeps the keys in the order the DAO returns the step filters.
        final Map<String, List<String>> predicateColumns = new LinkedHashMap<>();
        for (PlanStepFilter stepFilter : whatIfDao.getPlanStepFilters(databaseId, day, planTablePrefix)) {
            // Both sides are lower-cased by tableKey, so a step naming SALES and ORDERS finds
            // columns the monitored database listed as sales and orders.
            final List<String> columns = tableColumns.get(tableKey(stepFilter.getSchema(), stepFilter.getTable()));
            // Steps on tables the monitored database did not list are skipped.
            if (columns == null) {
                continue;
            }
            final List<String> filterColumns = getColumnsInFilter(stepFilter.getFilter(), columns);
            // A step whose filter names none of its table's columns adds no entry.
            if (!filterColumns.isEmpty()) {
                // Example: plan hash 12, SQL hash 34 and step 5 give the key "12.34.FILTER.5". A
                // later row with the same three numbers replaces the earlier list.
                predicateColumns.put(stepFilter.getPlanHash() + "." + stepFilter.getSqlHash() + "." + FILTER + "."
                        + stepFilter.getStepNumber(), filterColumns);
            }
        }
        logger.debug("Predicate columns of database [{}] on [{}]: {}", databaseId, day, predicateColumns);
        return predicateColumns;
    }

    /**
     * The columns of the tables, from the monitored database, keyed by lower-case "schema.table".
     */
    private Map<String, List<String>> getTableColumns(final Map<String, List<String>> tablesBySchema,
                                                      final JdbcTemplate monitoredDatabaseTemplate) {
        // Table names from all schemas are merged into one set, which drops duplicates across
        // schemas.
        final Set<String> tables = new HashSet<>();
        tablesBySchema.values().forEach(tables::addAll);
        final Map<String, Object> params = new HashMap<>();
        // Passed as lists so that NamedParameterJdbcTemplate expands them into IN lists.
        params.put("schemas", new ArrayList<>(tablesBySchema.keySet()));
        params.put("tables", new ArrayList<>(tables));
        final Map<String, List<String>> columns = new HashMap<>();
        // Wraps the given template for this call only. The row callback runs once per column row
        // and groups the column names under tableKey.
        new NamedParameterJdbcTemplate(monitoredDatabaseTemplate).query(TABLE_COLUMNS, params, rs -> {
            columns.computeIfAbsent(tableKey(rs.getString("TABLE_SCHEMA"), rs.getString("TABLE_NAME")),
                    k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
        });
        return columns;
    }

    private static String tableKey(final String schema, final String table) {
        return (schema + "." + table).toLowerCase(Locale.ROOT);
    }

    /**
     * The columns the filter names as whole identifiers, ignoring case, in the order the filter
     * first names them.
     */
    static List<String> getColumnsInFilter(final String filter, final List<String> columns) {
        // A step without filter text names no columns.
        if (filter == null) {
            return Collections.emptyList();
        }
        final Map<String, Integer> positions = new HashMap<>();
        for (String column : columns) {
            // The lookarounds forbid a word character or $ directly before or after the match. So
            // column ID matches in "ID = 5" but not in "USER_ID = 5". Pattern.quote takes the name
            // literally, and the case flags let "id" match as well.
            final Matcher matcher = Pattern.compile("(?<![\\w$])" + Pattern.quote(column) + "(?![\\w$])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(filter);
            if (matcher.find()) {
                // Only the first match position is kept for each column.
                positions.putIfAbsent(column, matcher.start());
            }
        }
        // Sorted by first position. Example: filter "B = 1 AND A = 2" with columns [A, B] finds B
        // at 0 and A at 10, giving [B, A].
        final List<String> found = new ArrayList<>(positions.keySet());
        found.sort(Comparator.comparing(positions::get));
        return found;
    }
}
