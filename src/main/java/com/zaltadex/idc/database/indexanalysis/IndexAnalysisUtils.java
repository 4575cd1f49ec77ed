/*
 * Static helpers for index analysis across SQL Server, Azure SQL, Oracle, PostgreSQL and MySQL:
 * version checks, reading table names out of bracketed index advice, building dotted names,
 * loading per-version configuration lists from PropertiesUtils with built-in defaults, and
 * resolving table aliases in SQL text. Plan steps arrive as maps from a Long key to step lists.
 * updatePlanStepRowCountForMatchingSteps, excludePlanSteps and eliminatePlanStepsByRowCount each
 * return a new map with PlanStepData rebuilt through its builder. Row-count elimination keeps
 * steps that are already excluded, so an exclusion set earlier carries through. validatePlanAdvice
 * pairs two advice lists by plan hash and table, and may rewrite its second argument in place.
 */
package com.zaltadex.idc.database.indexanalysis;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.Predicate;
import com.zaltadex.idc.database.indexanalysis.domain.PredicateType;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanAdvice;
import com.zaltadex.iwc.explainplans.parser.PlanAdviceParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; the only shared data are the static constant tables further down,
 * filled once when the class is initialised.
 */
public final class IndexAnalysisUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalysisUtils.class);

    /**
     * Private so the class cannot be instantiated; every member is used statically.
     */
    private IndexAnalysisUtils() {
    }

    /**
     * A null version, and any database type not listed in the switch, counts as unsupported.
     */
    public static boolean isSupportedVersion(DatabaseVersion databaseVersion) {
        if (databaseVersion == null) {
            return false;
        }

        switch (databaseVersion.getDatabaseType()) {
            case SQLSERVER:
                // Only support 10.0.1600 and later
                return databaseVersion.equalsOrGreater(10, 0, 1600);
            case ORACLE:
            case POSTGRESQL:
            case MYSQL:
            case AZURESQLDB:
            case AZURESQLMI:
                return true;
            default:
                return false;
        }
    }

    /**
     * Divides increase by total and rounds half up, e.g. increase 250 and total 100 give 2.5,
     * which rounds to 3. A total of 0 returns the rounded increase instead, since a double
     * division by zero would yield Infinity or NaN.
     */
    public static long getCREScore(double increase, double total) {
        if (total == 0) {
            return Math.round(increase);
        } else {
            return Math.round(increase / total);
        }
    }

    // From the index advice we try to extract the table name
    public static ObjectName getTableNameFromIndexAdvice(String indexAdvice) {
        // The null test must come first so that hasText never sees a null.
        if (indexAdvice == null || !StringUtils.hasText(indexAdvice)) {
            return null;
        }

        // Keeps the text after the first " ON " up to and including the ']' just before "] (". For
        // example "CREATE INDEX [ix] ON [db].[dbo].[T] ([c])" becomes "[db].[dbo].[T]". The advice
        // is expected to contain both markers in that order.
        StringBuilder fullIndex = new StringBuilder(indexAdvice.substring(indexAdvice.indexOf(" ON ") + 4, indexAdvice.indexOf("] (") + 1));
        List<String> fullIndexList = new ArrayList<>();
        StringBuilder extractedTableName = new StringBuilder();
        // Splits on a "]" followed by ".[", and each part keeps its own brackets. In the example,
        // the ']' of "[db]" closes the first part, and the '.' is skipped, giving "[db]", "[dbo]"
        // and "[T]".
        for (int i = 0; i < fullIndex.length(); i++) {
            char charAt = fullIndex.charAt(i);
            if (charAt == ']') {
                extractedTableName.append(charAt);

                if (isDelimiter(fullIndex, i)) {
                    fullIndexList.add(extractedTableName.toString());
                    extractedTableName.setLength(0);
                    // Together with the loop's own increment this skips the '.', so the next pass
                    // starts on the '[' of the following part.
                    i++;
                }
            } else {
                extractedTableName.append(charAt);
            }
        }

        // The last part has no delimiter after it, so it is only added here.
        fullIndexList.add(extractedTableName.toString());

        // Three parts fill the first three ObjectName arguments; two parts leave the first one
        // null. One part, or more than three, gives null.
        if (fullIndexList.size() == 3) {
            return new ObjectName(fullIndexList.get(0), fullIndexList.get(1), fullIndexList.get(2), null);
        } else if (fullIndexList.size() == 2) {
            return new ObjectName(null, fullIndexList.get(0), fullIndexList.get(1), null);
        }

        return null;
    }

    private static boolean isDelimiter(StringBuilder indexAdvice, int position) {
        boolean result = false;
        try {
            // Checks the two characters after the ']' for ".[". Near the end of the text, charAt
            // throws and the catch below leaves the result false.
            result = indexAdvice.charAt(position + 1) == '.' && indexAdvice.charAt(position + 2) == '[';
        } catch (Exception ignored) {
            // At the end of the text there is no delimiter, so the result stays false
        }


        return result;
    }

    /**
     * Always writes three dots, leaving a segment blank when StringUtils.isNotEmpty rejects that
     * part. For example ("", "db", "dbo", "T") gives ".db.dbo.T", so the segment positions stay
     * fixed.
     */
    public static String getFullyQualifiedObjectName(String serverName, String databaseName, String schemaName, String tableName) {
        StringBuilder fullyQualifiedObjectName = new StringBuilder();
        if (StringUtils.isNotEmpty(serverName)) {
            fullyQualifiedObjectName.append(serverName);
        }

        fullyQualifiedObjectName.append('.');

        if (StringUtils.isNotEmpty(databaseName)) {
            fullyQualifiedObjectName.append(databaseName);
        }

        fullyQualifiedObjectName.append('.');

        if (StringUtils.isNotEmpty(schemaName)) {
            fullyQualifiedObjectName.append(schemaName);
        }

        fullyQualifiedObjectName.append('.');

        if (StringUtils.isNotEmpty(tableName)) {
            fullyQualifiedObjectName.append(tableName);
        }

        return fullyQualifiedObjectName.toString();
    }

    /**
     * Same layout with two dots, e.g. ("", "dbo", "T") gives ".dbo.T".
     */
    public static String getFullyQualifiedTableName(String databaseName, String schemaName, String tableName) {
        StringBuilder fullyQualifiedTableName = new StringBuilder();
        if (StringUtils.isNotEmpty(databaseName)) {
            fullyQualifiedTableName.append(databaseName);
        }

        fullyQualifiedTableName.append('.');

        if (StringUtils.isNotEmpty(schemaName)) {
            fullyQualifiedTableName.append(schemaName);
        }

        fullyQualifiedTableName.append('.');

        if (StringUtils.isNotEmpty(tableName)) {
            fullyQualifiedTableName.append(tableName);
        }

        return fullyQualifiedTableName.toString();
    }

    /**
     * Reads the comma-separated property for this major version through ListUtils. A missing or
     * empty property falls back to the built-in list. majorVersion must not be null, because
     * toString is called on it.
     */
    public static List<String> getSupportedOperationsSqlServer(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.sqlserver.operations", majorVersion.toString())
                .map(v -> ListUtils.stringToList(v, ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList(
                        "Table%",
                        "Clustered Index%",
                        "Index%",
                        "RID Lookup"
                ));
    }

    /**
     * Works the same as the supported list; a missing or empty property yields the single default
     * entry.
     */
    public static List<String> getExcludedOperationsSqlServer(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.sqlserver.operations.exclude", majorVersion.toString())
                .map(v -> ListUtils.stringToList(v, ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList("Table-valued function"));
    }

    /**
     * Entries are upper-cased before splitting. The result is partitioned by whether an entry
     * contains '%': key true holds those entries and key false the plain names, and partitioningBy
     * always supplies both keys.
     */
    public static Map<Boolean, List<String>> getSupportedOperationsOracle(Integer majorVersion) {
        final String operationsProperty = "com.zaltadex.idc.index.analysis.oracle.operations";
        return PropertiesUtils.getPropertyForDatabase(operationsProperty, majorVersion.toString())
                .map(v -> ListUtils.stringToList(v.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList("INDEX", "TABLE ACCESS"))
                .stream()
                .collect(Collectors.partitioningBy(op -> op.contains("%")));
    }

    /**
     * Unlike the other lookups, there is no default here; a missing or empty property yields an
     * empty list.
     */
    public static List<String> getSupportedOptionsOracle(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.oracle.options", majorVersion.toString())
                .map(v -> ListUtils.stringToList(v.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElse(Collections.emptyList());
    }

    /**
     * Values keep the case they have in the property, unlike the Oracle and MySQL lookups.
     */
    public static List<String> getSchemaExclusionsSqlServer(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.sqlserver.exclude.schemas", majorVersion.toString())
                .map(s -> ListUtils.stringToList(s, ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList("sys"));
    }

    /**
     * Same pattern as the schema exclusions, with three database names as the default.
     */
    public static List<String> getDatabaseExclusionsSqlServer(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.sqlserver.exclude.databases", majorVersion.toString())
                .map(s -> ListUtils.stringToList(s, ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList("master", "model", "msdb"));
    }

    /**
     * Configured values are upper-cased and partitioned by '%' in the same way as the Oracle
     * operations.
     */
    public static Map<Boolean, List<String>> getSchemaExclusionsOracle(Integer majorVersion) {
        final String schemaProperty = "com.zaltadex.idc.index.analysis.oracle.exclude.schemas";
        // Built on every call but used only when the property is missing or splits into an empty
        // list.
        List<String> doNotCollectSchemas = Arrays.asList("ANONYMOUS", "APEX_030200", "APEX_PUBLIC_USER", "APPQOSSYS", "AUDSYS",
                "AURORA$JIS$UTILITY$", "AURORA$ORB$UNAUTHENTICATED", "CTXSYS", "DBSFWUSER",
                "DBSNMP", "DIP", "DMSYS", "DVF", "DVSYS", "EXFSYS", "FLOWS_%", "GGSYS",
                "GSMADMIN_INTERNAL", "GSMCATUSER", "GSMUSER", "LBACSYS", "MDDATA",
                "MDSYS", "MGMT_VIEW", "MTSSYS", "OASPUBLIC", "ODM_MTR", "ODM", "OJVMSYS",
                "OLAPSYS", "ORACLE_OCM", "ORDDATA", "ORDPLUGINS", "ORDSYS", "OSE$HTTP$ADMIN",
                "OUTLN", "OWBSYS", "OWBSYS_AUDIT", "REMOTE_SCHEDULER_AGENT", "SI_INFORMTN_SCHEMA",
                "SPATIAL_CSW_ADMIN_USR", "SPATIAL_WFS_ADMIN_USR", "SYSBACKUP", "SYSDG", "SYSKM",
                "SYSMAN", "SYSRAC", "SYSTEM", "SYS$UMF", "SYS", "TRACESRV", "WEBSYS", "WK_PROXY",
                "WKSYS", "WK_TEST", "WMSYS", "WMSYS", "XDB", "XS$NULL");

        return PropertiesUtils.getPropertyForDatabase(schemaProperty, majorVersion.toString())
                .map(s -> ListUtils.stringToList(s.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> doNotCollectSchemas)
                .stream()
                .collect(Collectors.partitioningBy(schema -> schema.contains("%")));
    }

    /**
     * Lower-cases configured values, where Oracle and MySQL upper-case them; the default is the
     * two names split from subExclusions.
     */
    public static Map<Boolean, List<String>> getSchemaExclusionsPostgreSQL(Integer majorVersion) {
        final String subExclusions = "pg_catalog,information_schema";
        final String property = "com.zaltadex.idc.index.analysis.postgres.exclude.schemas";
        return PropertiesUtils.getPropertyForDatabase(property, majorVersion.toString())
                .map(s -> ListUtils.stringToList(s.toLowerCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(() -> Arrays.asList(subExclusions.split(",")))
                .stream()
                .collect(Collectors.partitioningBy(schema -> schema.contains("%")));
    }

    /**
     * Applies markPlanStepsExcluded to each key's list. A null map gives an empty map rather than
     * null.
     */
    public static Map<Long, List<PlanStepData>> excludePlanSteps(Map<Long, List<PlanStepData>> planSteps,
                                                                 final int percentile,
                                                                 final int minimumRows) {
        Map<Long, List<PlanStepData>> stepsWithPlanExclusions = new HashMap<>();
        if (planSteps != null) {
            planSteps.forEach((key, value) -> stepsWithPlanExclusions.put(key, markPlanStepsExcluded(value, percentile, minimumRows)));
        }

        return stepsWithPlanExclusions;
    }

    /*
    Method to evaluate the list of plan steps for mark inclusion/exclusion.
    The plan steps are first grouped by the SQL hash.
    Then the plan step is grouped by the Table name, to make sure we only compare the same table.
    For each group, exclude the plan step if the rows are 1) < minimumRows OR 2) < 95% of the rows percentile.
    For missing index, never exclude these.
     */
    @VisibleForTesting
    static List<PlanStepData> markPlanStepsExcluded(List<PlanStepData> planSteps, int percentile, final int minimumRows) {
        List<PlanStepData> modifiedPlanSteps = new ArrayList<>();

        if (planSteps == null) {
            return modifiedPlanSteps;
        }

        planSteps
                .stream()
                .collect(Collectors.groupingBy(PlanStepData::getSqlHash))
                .values()
                .forEach(planStepsList -> planStepsList
                .stream()
                .collect(Collectors.groupingBy(PlanStepData::getTableObjectName))
                .values()
                .forEach(tableStepsList -> {
                    // The percentile is taken over every step for this SQL hash and table,
                    // missing-index steps included, and then scaled by 0.95. For example, a
                    // percentile value of 1000 gives a threshold of 950, so a step with 900 rows
                    // is excluded even when it is above minimumRows.
                    double percentileRow = getPercentileForTableStepRows(tableStepsList, percentile) * 0.95d;
                    // Key true of the partition means excluded. A missing-index step always lands
                    // under false whatever its rows are.
                    tableStepsList.stream()
                            .collect(Collectors.partitioningBy(ps -> !ps.isMissingIndex()
                                                                    && (ps.getRows() < minimumRows
                                                                        || ps.getRows() < percentileRow)))
                            .forEach((isExclude, list) -> list.forEach(ps -> {
                                LOGGER.trace("Is excluded: [{}] Rows Percentile (95%): [{}] Min Rows: [{}] for step: {}", isExclude, percentileRow, minimumRows, ps);
                                // Every step is rebuilt with the new flag, which replaces any
                                // earlier excluded value in both directions. Output order follows
                                // the hash and table grouping, not the input order.
                                modifiedPlanSteps.add(
                                        new PlanStepData.PlanStepDataBuilder(ps)
                                        .excluded(isExclude)
                                        .build()
                                );
                            }));
                }));

        return modifiedPlanSteps;

    }

    /*
    Return the rows percentile of all the steps in the group
     */
    @VisibleForTesting
    static double getPercentileForTableStepRows(final List<PlanStepData> tableSteps, final int percentile) {
        // A null list or a percentile of 0 gives 0, so the threshold in the caller becomes 0 and
        // only minimumRows can exclude a step.
        if (tableSteps == null || percentile == 0) {
            return 0;
        }

        // Each step contributes its row count once; the percentile calculation itself belongs to
        // DataSetStatistics.
        DataSetStatistics rowStatistics = new DataSetStatistics();
        for (PlanStepData stepData : tableSteps) {
            rowStatistics.addValue(stepData.getRows());
        }

        return rowStatistics.getPercentile(percentile);
    }

    /**
     * Entries are upper-cased. They are compared with getStepDescription using List.contains, so a
     * description matches only when it is spelled exactly as a listed entry.
     */
    public static List<String> getUseTableRowCountsSteps(Integer majorVersion) {
        return PropertiesUtils.getPropertyForDatabase("com.zaltadex.idc.index.analysis.use.table.row.count.steps", majorVersion.toString())
                .map(s -> ListUtils.stringToList(s.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElse(DEFAULT_OPERATION_LIST_TO_USE_TABLE_COUNT);
    }

    /*
     * Check each plan step for the specific operations,
     * those operations represent a Table Scan will full access,
     * and the number of rows read would be the entire table.
     * Interesting when internally, we estimate the rows, so for some
     * reason the Plan look different from the real execution.
     */
    public static Map<Long, List<PlanStepData>> updatePlanStepRowCountForMatchingSteps(Map<Long, List<PlanStepData>> planSteps, Map<ObjectName, ObjectData> tables, List<String> operationsToUseTableRowCount) {
        // If any argument is null the result is an empty map, not the original steps.
        Map<Long, List<PlanStepData>> modifiedPlanSteps = new HashMap<>();
        if (planSteps == null || tables == null || operationsToUseTableRowCount == null) {
            return modifiedPlanSteps;
        }

        planSteps.forEach((key, value) -> {
            // Steps left unchanged: rows already estimated, an operation not in the list, or a
            // table missing from the table data.
            List<PlanStepData> modifiedPlanSteps1 = value.stream()
                    .filter(v -> v.getEstimatedRowsRead() || !operationsToUseTableRowCount.contains(v.getStepDescription()) || !tables.containsKey(v.getTableObjectName()))
                    .collect(Collectors.toList());

            // The exact complement of the filter above: real rows, a known table and a listed
            // operation. Rows are replaced with the table row count, so every step appears exactly
            // once across the two lists.
            List<PlanStepData> modifiedPlanSteps2 = value.stream()
                    .filter(v -> !v.getEstimatedRowsRead() && tables.containsKey(v.getTableObjectName()) && operationsToUseTableRowCount.contains(v.getStepDescription()))
                    .map(v -> new PlanStepData.PlanStepDataBuilder(v).rows(tables.get(v.getTableObjectName()).getRowCount()).build())
                    .collect(Collectors.toList());

            // The guard avoids building the joined message when trace logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(modifiedPlanSteps2.stream()
                        .map(v -> "Updated rows to the table row count: " + System.getProperty("line.separator")
                                + "      Plan Hash: " + v.getPlanHash() + ", SQL Hash: " + v.getSqlHash() + ", Step: " + v.getStepNumber() + ", desc: " + v.getStepDescription() + ", rows " + v.getRows())
                        .collect(Collectors.joining(System.getProperty("line.separator"))));
            }

            // Unchanged steps come first and updated ones after, so the original step order within
            // a key is not kept.
            modifiedPlanSteps1.addAll(modifiedPlanSteps2);

            modifiedPlanSteps.put(key, modifiedPlanSteps1);
        });

        return modifiedPlanSteps;
    }

    /**
     * Either map being null gives an empty map; a key with a null list maps to an empty list.
     */
    public static Map<Long, List<PlanStepData>> eliminatePlanStepsByRowCount(Map<Long, List<PlanStepData>> planSteps,
                                                                             Map<ObjectName, ObjectData> tableData,
                                                                             double minRowPercent) {
        Map<Long, List<PlanStepData>> stepsWithRowExclusions = new HashMap<>();
        if (planSteps != null && tableData != null) {
            planSteps.forEach((key, value) -> stepsWithRowExclusions.put(key, markPlanStepsForExclusionByRowCount(value, tableData, minRowPercent)));
        }

        return stepsWithRowExclusions;
    }

    /**
     * Groups both lists by plan hash, with LinkedHashMap keeping first-seen order. A hash from the
     * first list is reported invalid when the second list lacks it, has a different count, or has
     * no unused advice for the same table. Matched advice with a different id is replaced by a
     * copy carrying the first list's id. Once anything changes, comparedPlanAdvices is cleared and
     * refilled, so the caller's list must be mutable and comes back grouped by hash.
     */
    public static List<Long> validatePlanAdvice(List<SQLServerPlanAdvice> compareWithPlanAdvices, List<SQLServerPlanAdvice> comparedPlanAdvices) {
        Map<Long, List<SQLServerPlanAdvice>> comparePlanAdvicesMapToCompare = compareWithPlanAdvices.stream().collect(
                Collectors.groupingBy(
                        SQLServerPlanAdvice::getPlanHashValue,
                        LinkedHashMap::new,
                        Collectors.toList()));

        Map<Long, List<SQLServerPlanAdvice>> comparePlanAdvicesMapToCompareWith = comparedPlanAdvices.stream().collect(
                Collectors.groupingBy(
                        SQLServerPlanAdvice::getPlanHashValue,
                        LinkedHashMap::new,
                        Collectors.toList()));

        List<Long> invalidPlanHashes = new ArrayList<>();

        boolean adviceModified = false;
        for (Map.Entry<Long, List<SQLServerPlanAdvice>> longListEntry : comparePlanAdvicesMapToCompare.entrySet()) {
            Long planHashValue = longListEntry.getKey();

            List<SQLServerPlanAdvice> planAdviceBatch1List = longListEntry.getValue();
            List<SQLServerPlanAdvice> planAdviceBatch2List = comparePlanAdvicesMapToCompareWith.get(planHashValue);

            // Pairing is tried only when both sides hold the same number of advices for this hash.
            if (planAdviceBatch1List != null && planAdviceBatch2List != null && planAdviceBatch1List.size() == planAdviceBatch2List.size()) {
                List<SQLServerPlanAdvice> modifiedAdvice = new ArrayList<>();

                List<SQLServerPlanAdvice> visited = new ArrayList<>();
                boolean toBeModified = false;
                for (SQLServerPlanAdvice sqlServerPlanAdvice1Advice : planAdviceBatch1List) {
                    // The table is taken from each advice in the first list and is the key for
                    // finding its partner.
                    ObjectName tableName1 = PlanAdviceParser.getTableFromAdvice(sqlServerPlanAdvice1Advice, DatabaseType.SQLSERVER);

                    // ok, once we find the mapped index, we have to break because we do not want the next step mapping to the same index from another table
                    boolean nextBatch = false;
                    for (SQLServerPlanAdvice sqlServerPlanAdvice2Advice : planAdviceBatch2List) {
                        // The visited list stops two advices from the first list claiming the same
                        // advice in the second. Among the candidates, the earliest unused one with
                        // a matching table wins.
                        if (sqlServerPlanAdvice1Advice.getPlanHashValue() == sqlServerPlanAdvice2Advice.getPlanHashValue()
                                && tableName1.equals(PlanAdviceParser.getTableFromAdvice(sqlServerPlanAdvice2Advice, DatabaseType.SQLSERVER))
                                && !visited.contains(sqlServerPlanAdvice2Advice)) {
                            visited.add(sqlServerPlanAdvice2Advice);
                            nextBatch = true;

                            // When the ids differ, the copy takes the first list's id but keeps
                            // the second list's advice string and type.
                            if (sqlServerPlanAdvice2Advice.getId() != sqlServerPlanAdvice1Advice.getId()) {
                                SQLServerPlanAdvice modifiedPlanAdvice = new SQLServerPlanAdvice(
                                        planHashValue,
                                        sqlServerPlanAdvice1Advice.getId(),
                                        sqlServerPlanAdvice2Advice.getAdviceString(),
                                        sqlServerPlanAdvice2Advice.getAdviceType());

                                modifiedAdvice.add(modifiedPlanAdvice);

                                toBeModified = true;
                                adviceModified = true;
                            } else {
                                modifiedAdvice.add(sqlServerPlanAdvice2Advice);
                            }

                            break;
                        }
                    }

                    // An advice without a partner invalidates the whole hash. Pairing for it
                    // stops, and pairs gathered so far are dropped.
                    if (!nextBatch) {
                        invalidPlanHashes.add(planHashValue);
                        modifiedAdvice.clear();
                        break;
                    }
                }

                // The map entry is replaced only when at least one copy was made; otherwise the
                // second list's advices for this hash stay as they were.
                if (toBeModified) {
                    comparePlanAdvicesMapToCompareWith.put(planHashValue, modifiedAdvice);
                }
            } else if (planAdviceBatch1List != null && !compareWithPlanAdvices.isEmpty()) {
                invalidPlanHashes.add(planHashValue);
            }

            // adviceModified stays true once set, so the caller's list is rebuilt from the map
            // after every later hash as well.
            if (adviceModified) {
                List<SQLServerPlanAdvice> temp = comparePlanAdvicesMapToCompareWith.values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

                comparedPlanAdvices.clear();
                comparedPlanAdvices.addAll(temp);
            }
        }

        return invalidPlanHashes;
    }

    /*
    A plan step is excluded when its rows are below minRowPercent of the table row count.
    Steps without table data, or with minRowPercent not above 0, stay included.
    Steps for a missing index and steps already excluded are kept as they are.
     */
    private static List<PlanStepData> markPlanStepsForExclusionByRowCount(List<PlanStepData> planSteps, Map<ObjectName, ObjectData> tableData, double minRowPercent) {
        List<PlanStepData> modifiedPlanSteps = new ArrayList<>();
        if (planSteps == null) {
            return modifiedPlanSteps;
        }

        for (PlanStepData planStep : planSteps) {
            // For missing index, do not exclude, allows us to include in the missing index report
            if (planStep.isMissingIndex()) {
                LOGGER.trace("include: Missing Index - {}", planStep);
                modifiedPlanSteps.add(planStep);
                continue;
            }

            if (planStep.isExcluded()) {
                LOGGER.trace("exclude: Excluded in previous step - {}", planStep);
                modifiedPlanSteps.add(planStep);
                continue;
            }

            boolean exclude = planStep.isExcluded();
            if (!exclude) {
                ObjectData tableObjectData = tableData.get(planStep.getTableObjectName());
                if (tableObjectData != null) {
                    if (minRowPercent > 0) {
                        double planRows = planStep.getRows();
                        double rowCount = tableObjectData.getRowCount();
                        // Rows as a percentage of the table row count. For example, 50 of 10,000
                        // rows is 0.5%, which is excluded when minRowPercent is 1. A row count of
                        // 0 gives Infinity or NaN, neither of which is below minRowPercent, so
                        // such a step stays included.
                        double percentage = (planRows / rowCount) * 100;
                        exclude = percentage < minRowPercent;

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("{}[{} / {}] = [{} < {}] - {}",
                                    exclude ? "exclude: " : "include: ",
                                    planRows, rowCount, String.format("%.4f", percentage), minRowPercent,
                                    planStep);
                        }
                    } else {
                        LOGGER.trace("include: minRowPercent is set to 0 - {}", planStep);
                    }
                } else {
                    LOGGER.trace("include: Table data not found - {}", planStep);
                }
            }

            if (exclude) {
                // Only excluded steps are rebuilt; included steps are passed on as the same
                // instance.
                modifiedPlanSteps.add(new PlanStepData.PlanStepDataBuilder(planStep).excluded(true).build());
            } else {
                modifiedPlanSteps.add(planStep);
            }
        }

        return modifiedPlanSteps;
    }

    /**
     * SQL Server and both Azure types need at least one OTHER and one SEEK predicate; Oracle needs
     * at least one FILTER and one ACCESS predicate. An empty list and all other types give false.
     */
    public static boolean isPlanStepPartiallyIndexed(final DatabaseType databaseType, final List<Predicate> predicates) {
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLMI:
            case AZURESQLDB:
                return predicates.stream().anyMatch(p -> p.getType() == PredicateType.OTHER) && predicates.stream().anyMatch(p -> p.getType() == PredicateType.SEEK);
            case ORACLE:
                return predicates.stream().anyMatch(p -> p.getType() == PredicateType.FILTER) && predicates.stream().anyMatch(p -> p.getType() == PredicateType.ACCESS);
            default:
                return false;
        }
    }

    /**
     * A step counts as indexed when no OTHER predicate (the SQL Server family) or no FILTER
     * predicate (Oracle) is present. An empty list, and any other database type, give true.
     */
    public static boolean isPlanStepIndexed(final DatabaseType databaseType, final List<Predicate> predicates) {
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLMI:
            case AZURESQLDB:
                return predicates.stream().noneMatch(p -> p.getType() == PredicateType.OTHER);
            case ORACLE:
                return predicates.stream().noneMatch(p -> p.getType() == PredicateType.FILTER);
            default:
                return true;
        }
    }

    /**
     * Configured names are upper-cased and then mapped to the spelling in
     * PG_SUPPORTED_OPERATIONS_MAP, e.g. "seq scan" becomes "SEQ SCAN" and then "Seq Scan". Names
     * not in the map are dropped with a debug message.
     */
    public static List<String> getSupportedOperationsPostgres(Integer majorVersion) {
        Optional<String> property = PropertiesUtils.getPropertyForDatabase(PG_SUPPORTED_OPERATIONS_KEY, majorVersion.toString());
        List<String> supportedOperationsUser = property
                .map(v -> ListUtils.stringToList(v.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElse(PG_OPERATIONS_LIST);

        List<String> supportedOperations = new ArrayList<>();
        for (String operation : supportedOperationsUser) {
            if (PG_SUPPORTED_OPERATIONS_MAP.containsKey(operation)) {
                supportedOperations.add(PG_SUPPORTED_OPERATIONS_MAP.get(operation));
            } else {
                LOGGER.debug("Operation {} is not supported.", operation.toUpperCase());
            }
        }
        return supportedOperations;
    }

    /**
     * Default upper-case keys; each must exist in PG_SUPPORTED_OPERATIONS_MAP to survive the
     * lookup.
     */
    private static final List<String> PG_OPERATIONS_LIST = Arrays.asList(
            "SEQ SCAN",
            "PARALLEL SEQ SCAN"
    );
    /**
     * Maps upper-case names to their returned spelling. It is declared below the methods that read
     * it, but static initialisation completes before any outside call reaches them.
     */
    private static final Map<String, String> PG_SUPPORTED_OPERATIONS_MAP = new HashMap<>();

    static {
        PG_SUPPORTED_OPERATIONS_MAP.put("SEQ SCAN", "Seq Scan");
        PG_SUPPORTED_OPERATIONS_MAP.put("PARALLEL SEQ SCAN", "Parallel Seq Scan");
    }

    private static final String PG_SUPPORTED_OPERATIONS_KEY = "com.zaltadex.idc.index.analysis.postgres.operations";


    /**
     * Configured names are upper-cased and kept only when in MYSQL_OPERATIONS_SET, so they are
     * returned in upper case, unlike the PostgreSQL mapping.
     */
    public static List<String> getSupportedOperationsMySQL(Integer majorVersion) {
        Optional<String> property = PropertiesUtils.getPropertyForDatabase(MYSQL_SUPPORTED_OPERATIONS_KEY, majorVersion.toString());
        List<String> supportedOperationsUser = property
                .map(v -> ListUtils.stringToList(v.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElse(MYSQL_SUPPORTED_OPERATIONS_LIST);

        List<String> supportedOperations = new ArrayList<>();
        for (String operation : supportedOperationsUser) {
            if (MYSQL_OPERATIONS_SET.contains(operation)) {
                supportedOperations.add(operation);
            } else {
                LOGGER.debug("Operation {} is not supported by MySQL DB.", operation.toUpperCase());
            }
        }
        return supportedOperations;
    }

    /**
     * The set of names allowed through the filter; a configured name outside it is dropped.
     */
    private static final Set<String> MYSQL_OPERATIONS_SET = Set.of("ALL", "TABLE", "INDEX", "REF", "EQ_REF");

    /**
     * Default list, holding the same five names as the allowed set.
     */
    private static final List<String> MYSQL_SUPPORTED_OPERATIONS_LIST = Arrays.asList(
            "ALL",
            "TABLE",
            "INDEX",
            "REF",
            "EQ_REF"
    );
    private static final String MYSQL_SUPPORTED_OPERATIONS_KEY = "com.zaltadex.idc.index.analysis.mysql.operations";

    private static final String MYSQL_EXCLUDE_SCHEMA_KEY = "com.zaltadex.idc.index.analysis.mysql.exclude.schemas";

    /**
     * Configured schemas are upper-cased, but the MySQLUtils.getSystemDatabases default is used as
     * returned. Both paths are partitioned by '%'.
     */
    public static Map<Boolean, List<String>> getSchemaExclusionsMySQL(Integer majorVersion) {

        return PropertiesUtils.getPropertyForDatabase(MYSQL_EXCLUDE_SCHEMA_KEY, majorVersion.toString())
                .map(s -> ListUtils.stringToList(s.toUpperCase(), ",", true))
                .filter(l -> !l.isEmpty())
                .orElseGet(MySQLUtils::getSystemDatabases)
                .stream()
                .collect(Collectors.partitioningBy(schema -> schema.contains("%")));
    }

    /**
     * Default step descriptions for getUseTableRowCountsSteps, compared by exact text with each
     * step description.
     */
    private static final List<String> DEFAULT_OPERATION_LIST_TO_USE_TABLE_COUNT = Arrays.asList(
            "TABLE ACCESS FULL",
            "INDEX FULL SCAN",
            "INDEX FAST FULL SCAN",
            "CLUSTERED INDEX SCAN",
            "TABLE SCAN",
            "INDEX SCAN",
            "SEQ SCAN",
            "PARALLEL SCAN",
            "ALL",
            "INDEX",
            "TABLE"
    );

    /**
     * (?U) makes \w and \W Unicode-aware for the whole combined pattern. The capture is the word
     * just before the alias, and the suffix requires another word after it. For example, in "FROM
     * orders o WHERE", alias "o" captures "orders".
     */
    private static final String PREFIX_ALIAS_PATTERN = "(?U)(\\w+)\\W+";
    private static final String SUFFIX_ALIAS_PATTERN = "\\W+(\\w+)";

    /**
     * Uses find, so any candidate containing "from" or "join" anywhere, in any case, is rejected,
     * not only those two exact keywords.
     */
    private static final Pattern JOIN_TYPE = Pattern.compile("from|join", Pattern.CASE_INSENSITIVE);

    /*
     Gets the a valid table name from an alias, using the original sql.
     If the table is found, the same table is return. Otherwise, a different
     regex is run to find the possible table name, if not, return null
     */
    public static String getValidTableNameForFormatOne(String tableOnSql, String originalSql) {
        // validate with JSQLParser, list all the possible tables, and try to pick the one sent as a parameter
        try {
            // TablesNamesFinder lists the table names in the parsed statement. HashSet membership
            // is exact and case-sensitive, so a name already in the list is returned as given, and
            // anything else goes to alias resolution against that list.
            Statement statement = CCJSqlParserUtil.parse(originalSql);
            TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
            Set<String> tableList = new HashSet<>(tablesNamesFinder.getTableList(statement));
            if (tableList.contains(tableOnSql)) {
                return tableOnSql;
            } else {
                return getTableNameFromAlias(tableOnSql, originalSql, tableList);
            }
        } catch (JSQLParserException e) {
            // Try to find if there is any table name
            return getTableNameFromAlias(tableOnSql, originalSql, null);
        }
    }

    public static String getTableNameFromAlias(String tableOnSql, String originalSql, Set<String> tableList) {
        // The alias is quoted so that regex characters in it match literally; the match ignores
        // case.
        Pattern pattern = Pattern.compile(PREFIX_ALIAS_PATTERN + Pattern.quote(tableOnSql) + SUFFIX_ALIAS_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(originalSql);
        // Only the first match is examined; a later occurrence of the alias is never tried.
        if (matcher.find()) {
            String possibleTableName = matcher.group(1);
            if (!JOIN_TYPE.matcher(possibleTableName).find()) {
                // With a table list, the candidate must appear in it exactly; without one, any
                // candidate that passes the keyword check is returned.
                if (tableList == null || tableList.contains(possibleTableName)) {
                    return possibleTableName;
                }
            }
        }

        LOGGER.trace("Table name {} could not validate.", tableOnSql);
        return null;
    }
}
