/*
 * Serves index-analysis data for a monitored database by calling the index analysis DAO and
 * shaping its rows. It parses stored advice text into index recommendations, removes duplicates
 * and counts them per table or per SQL, then attaches those counts to table advice, inefficient
 * SQL lists and execution plans. Plan building in getSqlPlans joins high-IO plans with per-plan
 * advice, marks full-scan steps, rescales step rows to percentages and grades each step against
 * per-database warning and critical thresholds. Per-database parameters, read through the
 * parameter service, switch features such as step grading, predicate index checks and counting
 * updates in data churn. The DAO must be set through its setter before any DAO-backed method is
 * called, while the static getIndexAdvisorDate picks the default day for the advisor views.
 */
package com.zaltadex.iwc.data.indexanalysis;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.Predicate;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.AbstractDatabaseRealTimeService;
import com.zaltadex.iwc.data.indexanalysis.dao.IndexAnalysisDao;
import com.zaltadex.iwc.data.indexanalysis.domain.HighIOPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdviceData;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendation;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerDay;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.InefficientSqlOnTable;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanStep;
import com.zaltadex.iwc.data.indexanalysis.domain.RecommendedIndexForSQL;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlExecutionDetails;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlPlan;
import com.zaltadex.iwc.data.indexanalysis.utils.IndexRecommendationDeduplicateFilter;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.explainplans.parser.PlanAdviceParser;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;

public class IndexAnalysisDataProviderImpl extends AbstractDatabaseRealTimeService implements IndexAnalysisDataProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalysisDataProviderImpl.class);

	/**
	 * Source of every stored index-analysis row; it has no injection annotation and is assigned
	 * only through setIndexAnalysisDao, so DAO-backed methods cannot work until that setter has
	 * run.
	 */
	private IndexAnalysisDao indexAnalysisDao;

    /**
     * Reads per-database parameters (deployment location, step thresholds and feature switches);
     * autowired by bean name and also replaceable through setParameterService.
     */
    @Autowired
    @Qualifier("igniteParameterService")
    private IgniteParameterService parameterService;

    @Override
    public final List<IndexRecommendationPerDay> getIndexRecommendationPerDay(MonitoredDatabase database, long tableFqId) {
        return indexAnalysisDao.getIndexRecommendationPerDay(database, tableFqId);
    }

    @Override
    public final List<InefficientSqlOnTable> getInefficientSqlsOnTable(MonitoredDatabase database, long tableFqId, ZonedDateTime time, boolean showOracleSqlId) {
    	LOGGER.trace("getInefficientSqlsOnTable(monitoredDatabase = [{}], tableFqId = [{}], dateTime = [{}], showOracleSqlId = [{}])", database, tableFqId, time, showOracleSqlId);

        // Built first so that each DAO row can be given the count of distinct recommendations for
        // its SQL hash; SQLs with no advice get 0.
        final Map<Long, Integer> recommendationDeduplicatedCountsMapPerSql = getRecommendationDeduplicatedCountsMapPerSql(database, tableFqId, time);
        return indexAnalysisDao.getInefficientSqlsOnTable(database, tableFqId, time, showOracleSqlId).stream()
                .map(inefficientSqlOnTable -> inefficientSqlOnTable.withRecommendationCount(
                        recommendationDeduplicatedCountsMapPerSql.getOrDefault(inefficientSqlOnTable.getSqlHash(), 0)))
                .collect(Collectors.toList())
                ;
    }

    /**
     * Maps each SQL hash that has advice on this table and day to the number of recommendations
     * its advice texts parse into, after unparsable texts and duplicates are dropped.
     */
    private Map<Long, Integer> getRecommendationDeduplicatedCountsMapPerSql(MonitoredDatabase database, long tableFqId, ZonedDateTime dateTime) {
        LOGGER.trace("getRecommendationDeduplicatedCountsMapPerSql(database = [{}], tableFqId = [{}], dateTime = [{}])", database, tableFqId, dateTime);

        final Map<Long, List<String>> advicesPerSql = indexAnalysisDao.getAdvicesPerSql(database, tableFqId, dateTime);
        return advicesPerSql.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> deduplicateIndexRecommendations(database, entry.getValue()).size()));
    }

    /**
     * Cached under the method name, the database id and the table id, so repeated lookups of the
     * same table in the same database reuse the first result instead of calling the DAO.
     */
    @Cacheable(cacheNames = "indexAnalysis", key = "{#root.method.name, #p0.getId(), #p1}")
    @Override
    public ObjectName getFqTableById(MonitoredDatabase database, long fqTableId) {
    	LOGGER.trace("getFqTableById(database = [{}], fqTableId = [{}])", database, fqTableId);

        return indexAnalysisDao.getFqTableById(database, fqTableId);
    }

    @Override
    public final SqlExecutionDetails getSqlExecutionDetails(MonitoredDatabase database, ZonedDateTime time, long sqlHash) {
    	LOGGER.trace("getSqlExecutionDetails(monitoredDatabase = [{}], dateTime = [{}], sqlHash = [{}])", database, time, sqlHash);

        return indexAnalysisDao.getSqlExecutionDetails(database, time, sqlHash);
    }

    @Override
    public IndexAdvisor getTableIndexAdviceById(MonitoredDatabase database, ZonedDateTime time) {
    	LOGGER.trace("getTableIndexAdviceById(database = [{}], dateTime = [{}])", database, time);

        IndexAdvisor indexAdvice = new IndexAdvisor(time);
        List<IndexAdvice> indexAdviceList = indexAnalysisDao.getTableAdvisorData(database, time);

        // With no tables the three extra lookups are skipped, yet the advisor is still returned
        // with its day and deployment flag set.
        if (!indexAdviceList.isEmpty()) {
            // Retrieve all needed data and packing it
            Map<Long, Integer> recommendationCountPerTable = getRecommendationDeduplicatedCountsMapPerTable(database, time);
            Map<Long, Integer> inefficientQueriesCounts = indexAnalysisDao.getInefficientQueriesCounts(database, time);
            Map<Long, Double> waitTimes = indexAnalysisDao.getWaitTime(database, time);

            for (IndexAdvice adv : indexAdviceList) {
                // add data to all records
                Integer recommendation = recommendationCountPerTable.get(adv.getFqId());
                // Only tables present in a lookup map get that advice entry; a table missing from
                // the map gets no entry at all rather than a zero.
                if (recommendation != null) {
                    adv.addAdvice(IndexAdviceData.createIndexRecommendationsData(recommendation));
                }

                Integer inefficientQueryCount = inefficientQueriesCounts.get(adv.getFqId());
                if (inefficientQueryCount != null) {
                    adv.addAdvice(IndexAdviceData.createInefficientQueryData(inefficientQueryCount));
                }

                Double waitTime = waitTimes.get(adv.getFqId());
                if (waitTime != null) {
                    // intValue truncates toward zero to whole seconds, so 12.9 becomes 12.
                    adv.setWaitTimeSeconds(waitTime.intValue());
                }
            }
        }

        indexAdvice.addIndexAdviceList(indexAdviceList);
        // True only when the deployment parameter parses to AMAZON and the database is SQL Server;
        // any other deployment or engine gives false.
        indexAdvice.setMsSqlAmazonRds(DeploymentLocationType.fromString(parameterService.getDatabaseParameterValue(database.getId(), Parameter.DATABASE_DEPLOYMENT).getValue()) == DeploymentLocationType.AMAZON
                && database.getDatabaseType() == DatabaseType.SQLSERVER);
        return indexAdvice;
    }

    @NotNull
    public static ZonedDateTime getIndexAdvisorDate(LocalDate day, MonitoredDatabase database) {
        LOGGER.trace("getIndexAdvisorDate(day = [{}], database = [{}])", day, database);

        final ZonedDateTime dateTime;
        if (day == null) {
            final TimeSlice timeSlice = database.getLastPublishedTimeSlice();
            final ZonedDateTime alternativeDay;
            if (timeSlice == null) {
                alternativeDay = DateTimeUtils.roundToBeginningOfDay(System.currentTimeMillis());
            } else {
                alternativeDay = DateTimeUtils.roundToBeginningOfDay(timeSlice.getEndTime());
            }

            final ZonedDateTime beginningOfDay = DateTimeUtils.getBeginningOfDay();
            if (Duration.between(alternativeDay, beginningOfDay).toDays() == 0) {
                dateTime = beginningOfDay.minusDays(1);
            } else {
                dateTime = alternativeDay;
            }
        } else {
            // A given day is taken at midnight in the JVM default zone, and then the same
            // today-to-yesterday rule applies.
            dateTime = day.atStartOfDay(ZoneId.systemDefault());
            if (Duration.between(dateTime, DateTimeUtils.getBeginningOfDay()).toDays() == 0) {
                return dateTime.minusDays(1);
            }
        }
        return dateTime;
    }

    /**
     * Same counting as the per-SQL map, but keyed by table id for every table with advice on that
     * day.
     */
    private Map<Long, Integer> getRecommendationDeduplicatedCountsMapPerTable(MonitoredDatabase database, ZonedDateTime day) {
        LOGGER.trace("getRecommendationDeduplicatedCountsMapPerTable(database = [{}], dateTime = [{}])", database, day);

        final Map<Long, List<String>> advicesPerTable = indexAnalysisDao.getAdvicesPerTable(database, day);
        return advicesPerTable.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> deduplicateIndexRecommendations(database, entry.getValue()).size()));
    }

    @Override
    public List<IndexRecommendation> getIndexRecommendationsForSql(MonitoredDatabase database, long tableFqId, ZonedDateTime time, long sqlHash) {
        LOGGER.trace("getIndexRecommendationsForSql(monitoredDatabase = [{}], tableFqId = [{}], dateTime = [{}], sqlHash = [{}])", database, tableFqId, time, sqlHash);

        final List<String> sqlAdvices = indexAnalysisDao.getAdvicesForSql(database, tableFqId, time, sqlHash);
        return deduplicateIndexRecommendations(database, sqlAdvices);
    }

    @Override
    public List<IndexAdvisor> getTableAdvisorDataForSql(MonitoredDatabase database, ZonedInterval interval, long sqlHash) {
        LOGGER.trace("getTableAdvisorDataForSql(monitoredDatabase = [{}], interval = [{}], sqlHash = [{}])", database, interval, sqlHash);

        // The requested interval is widened before the query, as getTableAdvisorInterval
        // describes.
        final ZonedInterval tableAdvisorInterval = getTableAdvisorInterval(interval.getStartTime(), interval.getEndTime());
        List<IndexAdvisor> indexAdvisorDataList = indexAnalysisDao.getTableAdvisorDataForSql(database, tableAdvisorInterval, sqlHash);

        if (!indexAdvisorDataList.isEmpty()) {
            for (IndexAdvisor indexAdvisorData : indexAdvisorDataList) {
                final ZonedDateTime advisorsRunDate = indexAdvisorData.getAdvisorsRunDate();
                // Fetched once per run date and shared by every table of that run; a table absent
                // from the map counts as 0.
                final Map<Long, Integer> inefficientQueriesCounts = indexAnalysisDao.getInefficientQueriesCounts(database, advisorsRunDate);
                for (IndexAdvice indexAdvice : indexAdvisorData.getIndexAdvice()) {
                    indexAdvice.addAdvice(IndexAdviceData.createInefficientQueryData(inefficientQueriesCounts.getOrDefault(indexAdvice.getFqId(), 0)));
                    // Sums the step counts of all high-IO plans, so two plans with 3 and 4 steps
                    // give 7.
                    indexAdvice.addAdvice(IndexAdviceData.createInefficientStepsData(getHighIOPlans(database, indexAdvice.getFqId(), sqlHash, advisorsRunDate)
                            .stream().mapToInt(plan -> plan.getSteps().size()).sum()));
                    indexAdvice.addAdvice(IndexAdviceData.createIndexRecommendationsData(getIndexRecommendationsForSql(database, indexAdvice.getFqId(), advisorsRunDate, sqlHash).size()));
                }
            }
        }
        return indexAdvisorDataList;
    }

    @Override
    public Double getAverageDataChurn(final MonitoredDatabase database, final long tableFqId) {
        LOGGER.trace("getAverageDataChurn(monitoredDatabase = [{}], tableFqId = [{}])", database, tableFqId);

        final ZonedDateTime dateBefore30Days = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
        final ZonedInterval interval = new ZonedInterval(dateBefore30Days.minusDays(60), dateBefore30Days.plusDays(1));

        // Per-database switch passed to the DAO that decides whether updates are included in the
        // churn figure.
        boolean includeUpdates = parameterService.getDatabaseParameterValue(database.getId(), Parameter.INDEX_ANALYSIS_DATA_CHURN_INCLUDE_UPDATES).getBoolean();
        return indexAnalysisDao.getAverageDataChurn(database, tableFqId, interval, includeUpdates);
    }

    /**
     * Parses advice texts for the database's engine, drops any that do not parse, orders by impact
     * with the highest first and nulls last, and then keeps what the filter passes. Because the
     * sort runs before the filter, the filter meets the higher-impact member of any duplicate pair
     * first. A new filter is made per call, so duplicates are judged only within this one list.
     */
    private List<IndexRecommendation> deduplicateIndexRecommendations(MonitoredDatabase database, List<String> advices) {
        LOGGER.trace("deduplicateIndexRecommendations(monitoredDatabase = [{}], advices = [{}])", database, advices);

        // remove duplicates
        IndexRecommendationDeduplicateFilter indexRecDeDupFilter = new IndexRecommendationDeduplicateFilter();
        return advices.stream()
                .map(adv -> PlanAdviceParser.getIndexRecommendationFromAdvice(adv, database.getDatabaseType()))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(IndexRecommendation::getImpact, Comparator.nullsLast(Comparator.reverseOrder())))
                .filter(indexRecDeDupFilter::deduplicate)
                .collect(Collectors.toList());
    }

    /**
     * Widens the interval when it is short or current. If the start is less than 24 hours from
     * today's midnight, the start moves back a day; else if start and end are less than 24 hours
     * apart, the end moves forward a day; else nothing changes. Example: start and end both at
     * yesterday's midnight give yesterday to today.
     */
    private ZonedInterval getTableAdvisorInterval(ZonedDateTime startDateTime, ZonedDateTime endDateTime) {
        LOGGER.trace("getTableAdvisorInterval(startTime = [{}], endTime = [{}])", startDateTime, endDateTime);

        if (Duration.between(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS), startDateTime).toDays() == 0) {
            return new ZonedInterval(startDateTime.minusDays(1), endDateTime);
        } else if (Duration.between(endDateTime, startDateTime).toDays() == 0) {
            return new ZonedInterval(startDateTime, endDateTime.plusDays(1));
        } else {
            return new ZonedInterval(startDateTime, endDateTime);
        }
    }

    @Override
    public List<RecommendedIndexForSQL> getRecommendedByOtherSqls(MonitoredDatabase database, long tableFqId, long sqlHash, long planHash, long step, LocalDate day) {
        // Oracle SQL ids are shown only for Oracle databases with the display parameter on; for
        // other engines the flag is false.
        final boolean showOracleSqlId = database.getDatabaseType() == DatabaseType.ORACLE &&
                database.getParameter(Parameter.ORACLE_DISPLAY_SQL_ID).getBoolean();
        LOGGER.trace("getRecommendedByOtherSqls(monitoredDatabase = [{}], tableFqId = [{}], sqlHash = [{}], planHash = [{}], stepNumber = [{}], dateTime = [{}], showOracleSqlId = [{}])",
                database, tableFqId, sqlHash, planHash, step, day, showOracleSqlId);

        // Ordered by impact, highest first.
        return indexAnalysisDao.getRecommendedByOtherSqls(database, tableFqId, sqlHash, planHash, step, day, showOracleSqlId).stream()
                .sorted(Comparator.comparing(RecommendedIndexForSQL::getImpact).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<HighIOPlan> getHighIOPlans(MonitoredDatabase database, long tableFqId, long sqlHash, ZonedDateTime dateTime) {
        LOGGER.trace("getHighIOPlans(monitoredDatabase = [{}], tableFqId = [{}], sqlHash = [{}], dateTime = [{}])", database, tableFqId, sqlHash, dateTime);

        return indexAnalysisDao.getHighIOPlans(database, tableFqId, sqlHash, dateTime);
    }

    @Override
    public List<SqlPlan> getSqlPlans(MonitoredDatabase database, long tableFqId, long sqlHash, ZonedDateTime dateTime) {
        LOGGER.trace("getSqlPlans(monitoredDatabase = [{}], tableFqId = [{}], sqlHash = [{}], dateTime = [{}])", database, tableFqId, sqlHash, dateTime);

        // Read once per call; when false, every step status is left null.
        boolean stepStatusCalculation = parameterService
                .getDatabaseParameterValue(database.getId(), Parameter.INDEX_ANALYSIS_STEP_STATUS_CALCULATION).getBoolean();
        // Step descriptions that are treated as reading the whole table.
        final List<String> useTableRowCountsSteps = IndexAnalysisUtils.getUseTableRowCountsSteps(database.getId());
        final List<HighIOPlan> highIOPlanList = indexAnalysisDao.getHighIOPlans(database, tableFqId, sqlHash, dateTime);
        final Map<Long, List<PlanAdvice>> planHashToAdviceMap = indexAnalysisDao.getAdviceForSqlPerPlanHash(database, tableFqId, dateTime, sqlHash);
        final Map<String, Integer> otherSqlRecommendCounts = indexAnalysisDao.getRecommendedByOtherSqlsCount(database, tableFqId, sqlHash, dateTime);
        List<SqlPlan> sqlPlans = new ArrayList<>();
        highIOPlanList.forEach(planHash -> {
            final List<PlanAdvice> adviceList = planHashToAdviceMap.getOrDefault(planHash.getHash(), Collections.emptyList());
            // Removing the matched hash leaves only advice without a high-IO plan in the map, and
            // the loop after this one turns that advice into step-less plans; without the removal
            // those plans would appear twice.
            planHashToAdviceMap.remove(planHash.getHash());
            // A step whose description equals a listed description, ignoring case, is marked as a
            // full scan at 100% of table rows, so normalization counts it as a full scan and does
            // not rescale it.
            List<PlanStep> planSteps = planHash.getSteps().values().stream()
                    .peek(step -> useTableRowCountsSteps.stream()
                            .filter(useTableRowCountStep -> useTableRowCountStep.equalsIgnoreCase(step.getStepDescription()))
                            .findFirst()
                            .ifPresent(sfs -> {
                                step.setFullScanOperation(true);
                                step.setPercentOfTableRows(100.0);
                            }))
                    .collect(Collectors.toList());
            // Must run before grading, because grading reads the percentages this call writes.
            normalizePlanSteps(planSteps);

            planSteps.forEach(planStep -> {
                // A step with no percentage, or any step when grading is off, gets a null status.
                planStep.setStatus(planStep.getPercentOfTableRows() != null && stepStatusCalculation ? getStepStatus(database, planStep.getPercentOfTableRows()) : null);
                evaluatePredicateIndexedWarning(database, planStep);
            });
            // Steps ordered by share of table rows, largest first, with unknown shares last.
            planSteps.sort(Comparator.comparing(PlanStep::getPercentOfTableRows, Comparator.nullsLast(Comparator.reverseOrder())));
            sqlPlans.add(new SqlPlan(planHash.getHash(), planHash.getCumulativeScore(), getAdvices(database, otherSqlRecommendCounts, adviceList), planSteps));
        });
        // Advice left in the map belongs to plans with no high-IO data; those plans get score 0.0
        // and no steps.
        planHashToAdviceMap.forEach((planHash, adviceList) -> sqlPlans.add(
                new SqlPlan(planHash, 0.0, getAdvices(database, otherSqlRecommendCounts, adviceList), Collections.emptyList())));
        // add plan_fetch_date to each
        Map<Long, LocalDate> planFetchDate = indexAnalysisDao.getPlanFetchDate(database, sqlPlans.stream().map(SqlPlan::getPlanHash).collect(Collectors.toList()));
        sqlPlans.forEach(sqlPlan -> sqlPlan.setPlanFetchDate(planFetchDate.get(sqlPlan.getPlanHash())));
        sqlPlans.sort(Comparator.comparing(SqlPlan::getCumulativeScore).reversed().thenComparingLong(SqlPlan::getPlanHash));
        return sqlPlans;
    }

    /**
     * Runs only when the indexed-predicates parameter is on and the step has predicates. A
     * partially indexed step is flagged as such and its indexed flag is not set here; otherwise
     * the indexed flag comes from the full check.
     */
    private void evaluatePredicateIndexedWarning(MonitoredDatabase database, PlanStep planStep) {
        final List<Predicate> predicates = planStep.getPredicates();
        if (parameterService.getDatabaseParameterValue(database.getId(), Parameter.INDEX_ANALYSIS_INDEXED_PREDICATES).getBoolean() && !predicates.isEmpty()) {
            if (IndexAnalysisUtils.isPlanStepPartiallyIndexed(database.getDatabaseType(), predicates)) {
                planStep.setPartiallyIndexed(true);
            } else {
                planStep.setIndexed(IndexAnalysisUtils.isPlanStepIndexed(database.getDatabaseType(), predicates));
            }
        }
    }

    /**
     * Rescales only steps that are not full scans, measured against the full-scan step with the
     * most rows; when no step is a full scan, the list is left unchanged.
     */
    private void normalizePlanSteps(List<PlanStep> planSteps) {
        if (planSteps.stream().anyMatch(PlanStep::isFullScanOperation)) {
            PlanStep fullScanOperationStep = planSteps.stream()
                    .filter(PlanStep::isFullScanOperation).max(Comparator.comparing(PlanStep::getStepRows)).get();
            long maxTableRows = fullScanOperationStep.getStepRows();
            planSteps.stream()
                    .filter(planStep -> !planStep.isFullScanOperation() && maxTableRows > 0)
                    .forEach(planStep -> {
                        // Rows of each non-full-scan step as a share of the largest full-scan
                        // step, kept to 4 significant digits. Example: 1234 of 5000 rows gives
                        // 24.68. If that step has 0 rows there is no share, and each step keeps
                        // the percent it already has.
                        double percent = 100d * planStep.getStepRows() / maxTableRows;
                        planStep.setPercentOfTableRows(BigDecimal.valueOf(percent).round(new MathContext(4, RoundingMode.HALF_EVEN)).doubleValue());
                    });
        }
    }

    @Override
    public AlarmLevel getIaAlarmLevel(int dbId, ZonedDateTime time) {
        return indexAnalysisDao.getIaAlarmLevel(dbId, time);
    }

    /**
     * Turns one plan's stored advice into recommendations tagged with that plan hash and step
     * number, sets how many other SQLs recommend the same DDL, and orders them by impact, highest
     * first, nulls last.
     */
    private List<IndexRecommendation> getAdvices(MonitoredDatabase database, Map<String, Integer> otherSqlRecommendCounts, List<PlanAdvice> adviceList) {
        return adviceList.stream()
                .map(advice -> {
                    final IndexRecommendation indexRecommendation = PlanAdviceParser.getIndexRecommendationFromAdvice(advice.getAdvice(), database.getDatabaseType());
                    indexRecommendation.setPlanHash(advice.getPlanHash());
                    indexRecommendation.setStepNumber(advice.getStepNumber());
                    return indexRecommendation;
                })
                .peek(advice -> advice.setOtherSqlRecommend(getSqlRecommendCount(advice, otherSqlRecommendCounts)))
                .sorted(Comparator.comparing(IndexRecommendation::getImpact, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

    }

    /**
     * Finds the count by DDL text: the first key whose text, with leading whitespace trimmed,
     * equals the recommendation's DDL, or 0 when no key matches. Each call scans all keys.
     */
    private Integer getSqlRecommendCount(IndexRecommendation advice, Map<String, Integer> otherSqlRecommendCounts) {
        final Optional<String> key = otherSqlRecommendCounts.keySet().stream()
                .filter(sql -> StringUtils.trimLeadingWhitespace(sql).equals(advice.getDdl()))
                .findFirst();
        if (key.isPresent()) {
            return otherSqlRecommendCounts.get(key.get());
        } else {
            return 0;
        }
    }

    /**
     * Grades a step by its share of table rows rounded to a whole number: below the warning
     * threshold gives NORMAL, at or above the critical threshold gives CRITICAL, and anything in
     * between gives WARNING. With thresholds 50 and 80, 49.4 gives NORMAL, 49.5 rounds to 50 and
     * gives WARNING, and 79.5 rounds to 80 and gives CRITICAL. Both thresholds are read again on
     * every call.
     */
    private AlarmLevel getStepStatus(MonitoredDatabase database, Double percentOfTableRows) {
        final int warningThreshold = parameterService.getDatabaseParameterValue(database.getId(), Parameter.INDEX_ANALYSIS_STEP_THRESHOLD_WARNING).getInteger();
        final int criticalThreshold = parameterService.getDatabaseParameterValue(database.getId(), Parameter.INDEX_ANALYSIS_STEP_THRESHOLD_CRITICAL).getInteger();
        if (Math.round(percentOfTableRows) < warningThreshold) {
            return AlarmLevel.NORMAL;
        } else if (Math.round(percentOfTableRows) >= criticalThreshold) {
            return AlarmLevel.CRITICAL;
        }
        return AlarmLevel.WARNING;
    }

    /**
     * Replaces the autowired parameter service.
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * The only place the DAO is assigned.
     */
    public void setIndexAnalysisDao(IndexAnalysisDao indexAnalysisDao) {
        this.indexAnalysisDao = indexAnalysisDao;
    }

    @Override
    public List<IndexRecommendationPerPlan> latestRecommendationsByPlanHash(MonitoredDatabase database, long planHash, ZonedInterval interval, boolean showOracleSqlId) {
        return indexAnalysisDao.getLatestRecommendationsByPlan(database, planHash, interval, showOracleSqlId);
    }
}
