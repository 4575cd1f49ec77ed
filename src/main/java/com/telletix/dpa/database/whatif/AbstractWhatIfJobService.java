package com.telletix.dpa.database.whatif;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.telletix.dpa.database.whatif.dao.WhatIfJobDao;
import com.telletix.dpa.database.whatif.domain.WhatIfAnalysisStep;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recommends indexes from the index analysis of a day: each scored plan step that filters its
 * table on columns no existing index leads with proposes an index on those columns. The steps
 * proposing the same index are its sources; the saving estimated for a statement is the score of
 * its steps (their share of its cost), capped at 100 percent, applied to its wait time of the day.
 */
public abstract class AbstractWhatIfJobService implements WhatIfJobService {

    /**
     * Origin of the indexes proposed from the index analysis.
     */
    public static final int ORIGIN_INDEX_ANALYSIS = 1;

    private static final String FILTER = "FILTER";
    private static final int MAX_INDEX_NAME_LENGTH = 30;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private WhatIfJobDao whatIfJobDao;
    private MonitoredDatabaseProperties monitoredDatabaseProperties;

    public void setWhatIfJobDao(final WhatIfJobDao whatIfJobDao) {
        this.whatIfJobDao = whatIfJobDao;
    }

    public void setMonitoredDatabaseProperties(final MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }

    /**
     * The statement creating an index with the name on the columns of the table.
     */
    protected abstract String buildIndexSql(String indexName, String database, String schema, String table, List<String> columns);

    @Override
    public void generateRecommendedIndexes(final ZonedDateTime startOfDay, final Map<String, List<String>> indexNamesForTables,
                                           final Map<String, List<String>> columnsForTables) {
        final int databaseId = monitoredDatabaseProperties.getId();
        logger.trace("generateRecommendedIndexes(databaseId = [{}], day = [{}])", databaseId, startOfDay);
        if (columnsForTables == null || columnsForTables.isEmpty()) {
            logger.debug("No predicate columns for database [{}] on [{}], no index to recommend", databaseId, startOfDay);
            return;
        }

        final Map<String, Candidate> candidates = new LinkedHashMap<>();
        for (WhatIfAnalysisStep step : whatIfJobDao.getAnalysisSteps(databaseId, startOfDay)) {
            final List<String> columns = columnsForTables.get(stepKey(step));
            if (columns == null || columns.isEmpty()) {
                continue;
            }
            final List<String> indexColumns = columns.stream().distinct().collect(Collectors.toList());
            if (isCoveredByExistingIndex(step, indexColumns, indexNamesForTables)) {
                continue;
            }
            final String key = String.join("\u0000", Objects.toString(step.getDatabase(), ""),
                    Objects.toString(step.getSchema(), ""), step.getTable(), String.join(",", indexColumns));
            candidates.computeIfAbsent(key, k -> new Candidate(step, indexColumns)).steps.add(step);
        }
        if (candidates.isEmpty()) {
            logger.debug("No index to recommend for database [{}] on [{}]", databaseId, startOfDay);
            return;
        }

        final Map<Long, long[]> sqlStatistics = whatIfJobDao.getSqlWaitAndExecutions(databaseId, startOfDay);
        for (Candidate candidate : candidates.values()) {
            final WhatIfAnalysisStep first = candidate.steps.get(0);
            final String indexSql = buildIndexSql(indexName(first.getTable(), candidate.columns), first.getDatabase(),
                    first.getSchema(), first.getTable(), candidate.columns);
            final long indexId = whatIfJobDao.getOrCreateIndex(databaseId, first.getDatabase(), first.getSchema(),
                    first.getTable(), String.join(", ", candidate.columns), indexSql, ORIGIN_INDEX_ANALYSIS);
            whatIfJobDao.saveIndexSources(databaseId, indexId, startOfDay, toSources(candidate.steps, sqlStatistics));
        }
        logger.debug("Recommended {} indexes for database [{}] on [{}]", candidates.size(), databaseId, startOfDay);
    }

    private static String stepKey(final WhatIfAnalysisStep step) {
        return step.getPlanHash() + "." + step.getSqlHash() + "." + FILTER + "." + step.getStepNumber();
    }

    /**
     * True when an index of the table starts with the columns (in any order), ignoring case.
     */
    static boolean isCoveredByExistingIndex(final WhatIfAnalysisStep step, final List<String> columns,
                                            final Map<String, List<String>> indexNamesForTables) {
        if (indexNamesForTables == null) {
            return false;
        }
        final String tablePrefix = (step.getSchema() + "." + step.getTable() + ".").toLowerCase(Locale.ROOT);
        final List<String> wanted = columns.stream().map(c -> c.toLowerCase(Locale.ROOT)).sorted().collect(Collectors.toList());
        return indexNamesForTables.entrySet().stream()
                .filter(entry -> entry.getKey().toLowerCase(Locale.ROOT).startsWith(tablePrefix))
                .map(Map.Entry::getValue)
                .filter(indexColumns -> indexColumns.size() >= wanted.size())
                .anyMatch(indexColumns -> indexColumns.subList(0, wanted.size()).stream()
                        .map(c -> c.toLowerCase(Locale.ROOT)).sorted().collect(Collectors.toList()).equals(wanted));
    }

    /**
     * One source per statement and plan; its steps' scores add up.
     */
    private static List<WhatIfJobDao.IndexSource> toSources(final List<WhatIfAnalysisStep> steps,
                                                            final Map<Long, long[]> sqlStatistics) {
        final Map<String, List<WhatIfAnalysisStep>> byStatement = steps.stream()
                .collect(Collectors.groupingBy(step -> step.getSqlHash() + "." + step.getPlanHash(), LinkedHashMap::new,
                        Collectors.toList()));
        final List<WhatIfJobDao.IndexSource> sources = new ArrayList<>();
        for (List<WhatIfAnalysisStep> statementSteps : byStatement.values()) {
            final WhatIfAnalysisStep first = statementSteps.get(0);
            final double saving = Math.min(100.0, statementSteps.stream().mapToDouble(WhatIfAnalysisStep::getScore).sum());
            final long[] statistics = sqlStatistics.getOrDefault(first.getSqlHash(), new long[]{0, 0});
            final String planSteps = statementSteps.stream().map(step -> String.valueOf(step.getStepNumber()))
                    .distinct().collect(Collectors.joining(","));
            sources.add(new WhatIfJobDao.IndexSource(first.getSqlHash(), first.getPlanHash(), planSteps, saving,
                    Math.round(statistics[0] * saving / 100.0), statistics[1], statistics[0]));
        }
        return sources;
    }

    /**
     * "IX_table_col1_col2", cut to 30 characters.
     */
    static String indexName(final String table, final List<String> columns) {
        final String name = ("IX_" + table + "_" + String.join("_", columns)).replaceAll("[^A-Za-z0-9_]", "_");
        return name.length() > MAX_INDEX_NAME_LENGTH ? name.substring(0, MAX_INDEX_NAME_LENGTH) : name;
    }

    private static final class Candidate {
        private final List<String> columns;
        private final List<WhatIfAnalysisStep> steps = new ArrayList<>();

        private Candidate(final WhatIfAnalysisStep step, final List<String> columns) {
            this.columns = columns;
        }
    }
}
