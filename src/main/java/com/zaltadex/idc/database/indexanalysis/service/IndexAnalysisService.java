/*
 * Defines a per-database index analysis job as a default pipeline over a repository DAO and a
 * parameter service, both supplied by the implementing class. The run reads the top SQL for the
 * day that contains the instant 24 hours ago and drops disabled hashes. It then loads plan steps
 * for high-CRE or stat-less SQL, filters and prunes them by age and row counts, scores them per
 * table and stores the results. Last, it optionally runs what-if analysis and polls table churn.
 * Implementations supply sizes, churn, index names and what-if logic, and may override the
 * pass-through hooks. The LAST_IA_DATE parameter links the two entry points: runIndexAnalysis
 * writes it, and isOkToRun reads it to avoid repeating a day.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.exceptions.FailedToAcquireRepositoryPermitException;
import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanScoreData;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepDataScore;
import com.zaltadex.idc.database.indexanalysis.domain.TableSummary;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.idc.database.service.Service;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

public interface IndexAnalysisService extends Service {

   /**
    * Interface fields are implicitly public static final, so every implementation and every
    * default method shares this one logger.
    */
   Logger log = LoggerFactory.getLogger(IndexAnalysisService.class);
   
   RepoIndexAnalysisDao getRepoIndexAnalysisDao();
   void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao);
   
   IgniteParameterService getParameterService();
   
   /**
    * Runs index analysis over the previous day's data, followed by table churn polling
    */
   default void runIndexAnalysis() {
      // Both timing events are always closed in finally blocks, so a run that returns early or
      // fails is still timed.
      long startTime = TimingService.getStartTime();
      final DatabaseType databaseType = getMonitoredDatabaseProperties().getDatabaseType();
      boolean status = true;
      final Integer id = getMonitoredDatabaseProperties().getId();
      // Subtracting a full day before rounding makes the window the day that contains the instant
      // 24 hours ago. At 10:00 this is the day before today, bounded by the two rounding helpers.
      final long nowMinus24H = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
      final Date startDate = Date.from(DateTimeUtils.roundToBeginningOfDay(nowMinus24H).toInstant());
      final Date endDate = Date.from(DateTimeUtils.roundToBeginningOfNextDay(nowMinus24H).toInstant());

      try {
         // These three limits are read once per run. A missing parameter surfaces here as an
         // exception, which the generic catch turns into status false.
         final int numTopSqlPerDay = getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_TOP_SQLS_PER_DAY).getInteger();
         final int numTopSqlPerHour = getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_TOP_SQLS_PER_HOUR).getInteger();
         final int creScoreThreshold = getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_CRE_SCORE).getInteger();

         // Get the top SQL for the entire day as well as all top SQL for each hour of the day
         List<TopSqlData> allTopSqlData = getRepoIndexAnalysisDao().getTopSqlHashes(numTopSqlPerDay, numTopSqlPerHour, startDate, endDate);
         // An early return still runs the finally block with status true, so LAST_IA_DATE is
         // recorded and churn polling still runs for a day with no top SQL.
         if (allTopSqlData.isEmpty()) {
            log.trace("Index Analysis complete, no Top SQLs found.");
            return;
         }

         List<Long> disabledSqlHashes = getRepoIndexAnalysisDao().getDisabledAnalysisSqlHashes();
         if (!disabledSqlHashes.isEmpty()) {
            // removeIf changes the DAO's list in place, so getTopSqlHashes must return a mutable
            // list.
            allTopSqlData.removeIf(data -> disabledSqlHashes.contains(data.getSqlHash()));
         }
         // The 20 highest wait times are taken after disabled hashes are removed. They feed only
         // the baseline in getTableSummary, not the set of SQL that is analysed.
         List<TopSqlData> top20Sqls = allTopSqlData.stream()
                 .sorted(Comparator.comparingLong(TopSqlData::getWaitTimeInSecs).reversed())
                 .limit(20).collect(Collectors.toList());
         // The expected ceiling is one daily batch plus one batch per hour. For example, 10 per
         // day and 5 per hour give 10 + 5 * 24 = 130.
         final int maxTopSqls = (numTopSqlPerDay + (numTopSqlPerHour * 24));
         if (allTopSqlData.size() > maxTopSqls) {
            log.warn("The number of Top SQLs returned for Index Analysis exceeded the maximum number expected.  Maximum expected [{}] Top SQLs returned was [{}].  Only running analysis on the first {}", maxTopSqls, allTopSqlData.size(), maxTopSqls);
         }
         
         final Map<Long, List<PlanStepData>> missingIndexSteps = getMissingIndexSteps(startDate, endDate, allTopSqlData);
         if (log.isTraceEnabled()) {
            missingIndexSteps.forEach((key, value) -> {
               log.trace("Missing Index Steps for Plan Hash [{}]", key);
               value.forEach(step -> log.trace("      {}", step));
            });
         }
      
         // The cap from maxTopSqls is applied here, after filtering. The list is cut to the first
         // maxTopSqls entries in DAO order, not in wait-time order.
         final List<TopSqlData> highCreSqls = allTopSqlData.stream().filter(data -> (data.getCreScore() > creScoreThreshold) || (data.hasNoStats())).limit(maxTopSqls).collect(Collectors.toList());
         log.trace("Running Index Analysis found the following SQLs with high CRE score [{}] or no stats: {}", creScoreThreshold, highCreSqls);
         
         Map<Long, List<PlanStepData>> planStepDataMap = getRepoIndexAnalysisDao().getPlanStepData(databaseType, highCreSqls, startDate, endDate);
         if (planStepDataMap.isEmpty()) {
            if (log.isTraceEnabled()) {
               log.trace("Index Analysis complete, no Plan Steps found in query.");
            }
            return;
         }
         // Add missing steps
         if (!missingIndexSteps.isEmpty()) {
            // Merging runs only when the hook returned steps, and it changes planStepDataMap's
            // lists in place.
            mergePlanStepData(planStepDataMap, missingIndexSteps);   
         }
         // Apply exclusions and drop steps without table access
         planStepDataMap  = filterExclusions(planStepDataMap);
         planStepDataMap  = filterPlanStepDataIfNoTableAccess(planStepDataMap);

         // Get plan hashes from all non-excluded plan steps with last updated time stamp
         Map<Long, Timestamp> planHashTimeStampMap = planStepDataMap.values().stream().
                 flatMap(Collection::stream).filter(data ->!data.isExcluded()).collect(HashMap::new, (m, v) -> m.put(v.getPlanHash(), v.getTimestamp()), HashMap::putAll);
         
         // Queue plans last refreshed longer ago than the configured number of days
         Integer daysUntilPlanIsOld = getParameterService().getDatabaseParameterValue(id, Parameter.DAYS_UNTIL_PLAN_IS_OLD).getInteger();
         Integer daysUntilPlanIsExpired = getParameterService().getDatabaseParameterValue(id, Parameter.DAYS_UNTIL_PLAN_IS_EXPIRED).getInteger();
         // A value of zero or less for both parameters turns off all age handling.
         if ((daysUntilPlanIsOld > 0) || (daysUntilPlanIsExpired > 0)) {
            
            // Limit the age of plans to be considered for index analysis
            daysUntilPlanIsExpired = Math.max(daysUntilPlanIsOld, daysUntilPlanIsExpired);

            final ZonedDateTime now = ZonedDateTime.now();
            
            final Instant daysUntilPlanIsOldInstant = now.minusDays(daysUntilPlanIsOld).toInstant();
            final Instant daysUntilPlanIsExpiredInstant = now.minusDays(daysUntilPlanIsExpired).toInstant();
            
            final List<Long> plansToMark = new ArrayList<>();
            final List<Long> plansToIgnore = new ArrayList<>();
            // Each plan hash is tested against both cutoffs on its own, so one plan can land in
            // both lists.
            for (Entry<Long, Timestamp> entry : planHashTimeStampMap.entrySet()) {
               if (daysUntilPlanIsOld > 0) {
                  final Instant updatedInstant = entry.getValue().toInstant();
                  if (updatedInstant.isBefore(daysUntilPlanIsOldInstant)) {
                     plansToMark.add(entry.getKey());
                  }
               }
               if (daysUntilPlanIsExpired > 0) {
                  final Instant updatedInstant = entry.getValue().toInstant();
                  if (updatedInstant.isBefore(daysUntilPlanIsExpiredInstant)) {
                     plansToIgnore.add(entry.getKey());
                  }
               }
            }
            
            // Remove the old plans and queue plans that are getting old
            if (!plansToIgnore.isEmpty()) {
               for (Long planHash : plansToIgnore) {
                  // Plans are removed only from planStepDataMap. planHashTimeStampMap is not used
                  // again after this loop.
                  planStepDataMap.remove(planHash);
               }
               log.info("Ignoring index analysis for the following planhash values due to excessively old plans: {}", plansToIgnore);
            }
            if (!plansToMark.isEmpty()) {
               getRepoIndexAnalysisDao().addPlansToRefresh(plansToMark);
            }
         }
         
         // Get table names for all eligible index steps or index missing steps
         final Map<Long, List<PlanStepData>> tableIndexStepData = getTableNamesForIndexes(planStepDataMap);
         // Only non-excluded steps contribute table names. The set removes duplicate tables before
         // the size lookup.
         final Set<ObjectName> objectNames = tableIndexStepData.values().stream().flatMap(Collection::stream).filter(data -> !data.isExcluded()).map(PlanStepData::getTableObjectName).collect(Collectors.toSet());
         final Map<ObjectName, ObjectData> additionalTableInformation = getAdditionalTableInformation(objectNames);
         
         // Make adjustments to plan steps
         Map<Long, List<PlanStepData>> stepsWithTableRows = IndexAnalysisUtils.updatePlanStepRowCountForMatchingSteps(tableIndexStepData, additionalTableInformation, IndexAnalysisUtils.getUseTableRowCountsSteps(id));
         // Pruning runs in order: row counts are first overwritten with table row counts for the
         // configured step types, then steps are excluded by percentile and minimum rows, then by
         // the minimum percentage of table rows.
         Map<Long, List<PlanStepData>> stepsEliminatedByTableRows = IndexAnalysisUtils.excludePlanSteps(stepsWithTableRows, getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_STEP_MIN_ROW_PERCENTILE).getInteger(),
                 getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_STEP_MIN_ROWS).getInteger());
         stepsEliminatedByTableRows = IndexAnalysisUtils.eliminatePlanStepsByRowCount(stepsEliminatedByTableRows, additionalTableInformation, getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_STEP_MIN_TABLE_ROWS_PERCENT).getDouble());
         if (stepsEliminatedByTableRows.isEmpty()) {
            if (log.isTraceEnabled()) {
               log.trace("Index Analysis complete, no Plan Steps found after exclusions.");
            }
            return;
         }
         
         // Predicate columns come from the pruned steps. They are passed to what-if analysis only
         // for the database types listed in the switch below.
         final Map<String, List<String>> columnsForPredicate = getColumnsForPredicates(stepsEliminatedByTableRows);
         
         if (log.isTraceEnabled()) {
            stepsEliminatedByTableRows.forEach((key, value) -> {
               log.trace("Steps for Plan Hash [{}]", key);
               value.forEach(step -> log.trace("      {}", step));
            });
         }
         
         // Create the score
         final Set<ObjectName> additionalIndexObjectNames = new HashSet<>();
         final List<PlanScoreData> steps = new ArrayList<>();
         // Each plan's steps are grouped by SQL hash, so one PlanScoreData is built per pair of
         // plan hash and SQL hash. The index names each one needs are gathered for a single bulk
         // size lookup.
         stepsEliminatedByTableRows.forEach((key, value) -> value.stream()
                 .collect(Collectors.groupingBy(PlanStepData::getSqlHash))
                 .values().forEach(sqlHashPlanSteps -> {
                   PlanScoreData pd = new PlanScoreData(key, sqlHashPlanSteps);
                   steps.add(pd);
                   additionalIndexObjectNames.addAll(pd.getAdditionalObjectNames());
                   }));
         
         final Map<ObjectName, ObjectData> additionalIndexInformation;
         if (!additionalIndexObjectNames.isEmpty()) {
            // A fresh HashMap in the empty case keeps the putAll below working whichever branch
            // runs.
            additionalIndexInformation = getAdditionalIndexInformation(additionalIndexObjectNames);
         } else {
            additionalIndexInformation = new HashMap<>();
         }
         // Table data is added after index data, so a table entry replaces an index entry that has
         // an equal ObjectName key.
         additionalIndexInformation.putAll(additionalTableInformation);
         
         // The cast comes before the division, so an integer setting of 25 gives 0.25 rather than
         // 0.
         final double defaultScorePercent = (double) getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_DEFAULT_SCORE_PERCENT).getInteger() / 100;
         // peek is used for its side effect. collect drains the stream, so calculateScores runs on
         // each PlanScoreData before its scored steps are read.
         final List<PlanStepDataScore> planStepScores = steps.stream()
         .peek(data -> data.calculateScores(additionalIndexInformation, defaultScorePercent))
         .map(PlanScoreData::getPlanStepDataScored).flatMap(Collection::stream).collect(Collectors.toList());

         final List<TableSummary> tableSummaries = getTableSummary(top20Sqls, planStepScores, additionalIndexInformation);
         if (log.isTraceEnabled()) {
            tableSummaries.forEach(val -> log.trace(val.toString()));
         }
         // A DuplicateKeyException from this insert is caught below and still counts as a success
         // for the date update.
         getRepoIndexAnalysisDao().insertIndexAnalysisData(planStepScores, tableSummaries, startDate);
         
         switch(databaseType) {
         case MYSQL:
         case POSTGRESQL:
         case ORACLE:
         case SQLSERVER:
         case AZURESQLDB:
         case AZURESQLMI:
            // INDEX_ADVISORS_BACKFILLED is set only after runWhatIfAnalysis returns without
            // throwing.
            if (getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ADVISORS_ENABLED).getBoolean()) {
               final Map<String, List<String>> tablesForPredicates = getIndexNameMap(objectNames);
               runWhatIfAnalysis(DateTimeUtils.roundToBeginningOfDay(nowMinus24H), tablesForPredicates, columnsForPredicate);
               getParameterService().updateDatabaseParameterValue(id, Parameter.INDEX_ADVISORS_BACKFILLED, ParameterValue.TRUE_VALUE);
            }
            break;
         default:
            break;
         }
      } catch (FailedToAcquireRepositoryPermitException tm) {
         // If we were not able get enough permits to complete this run, don't update the last date run so we try again
         status = false;
         final String message = "Unable to run index analysis, will try again later: {}. Permits are being held by: {}";
         if (log.isTraceEnabled()) {
            log.trace(message, tm.getMessage(), tm.getPermitHoldersString(), tm);
         } else {
            log.warn(message, tm.getMessage(), tm.getPermitHoldersString());
         }
      } catch (DuplicateKeyException de) {
         // Data already stored for this day is treated as done, so LAST_IA_DATE advances and the
         // day is not retried.
         status = true;
         log.error("The data is already available , therefore Index Analysis job failed: {}", de.getMessage(),
               de);
      } catch (Exception e) {
         status = false;
         log.error("Unable to run index analysis: {}", e.getMessage(), e);
      } finally {
         if (status) {
            // LAST_IA_DATE is written only on success. After a permit failure or any other
            // exception it keeps its old value, so isOkToRun allows a retry.
            getParameterService().updateDatabaseParameterValue(id, Parameter.LAST_IA_DATE, new ParameterValue(startDate));
         }
         TimingService.end(TimingEvent.INDEX_ANALYSIS, startTime, id);
      }
      
      if (status) {
         final long churnStartTime = TimingService.getStartTime();
         try {
            // Churn polling allows at most three attempts and sleeps 30 seconds after each of the
            // first two permit failures. The third failure is rethrown and logged by the outer
            // catch, and other exceptions skip retrying. The churn step runs only when status is
            // true.
            for (int retries = 0; retries < 3; retries++) {
               try {
                  log.trace("Table churn started...");
                  final List<TableObject> tablesToPoll = getRepoIndexAnalysisDao().getChurnPollTables();
                  final List<ChurnData> tableChurn = getTableChurn(tablesToPoll);
                  getRepoIndexAnalysisDao().insertChurnPollData(tableChurn);
                  break;
               } catch (FailedToAcquireRepositoryPermitException tm) {
                  if (retries == 2) {
                     throw tm;
                  }
                  Thread.sleep(30 * 1000L);
               }
            }
         } catch (Exception e) {
            if (log.isTraceEnabled()) {
               log.trace("Unable to get table churn: {}", e.getMessage(), e);
            } else {
               log.warn("Unable to get table churn: {}", e.getMessage());
            }
         } finally {
            TimingService.end(TimingEvent.INDEX_ANALYSIS_CHURN, churnStartTime, getMonitoredDatabaseProperties().getId());
         }
      }
   }

   default List<TableSummary> getTableSummary(List<TopSqlData> top20Sqls, List<PlanStepDataScore> planStepScores, Map<ObjectName, ObjectData> additionalIndexInformation) {
      // The settings are read as integers, so a non-integer property value throws
      // NumberFormatException. Inside runIndexAnalysis that exception ends the run with status
      // false.
      final double baselineForTopSqlPercentile = Integer.parseInt(System.getProperty("com.zaltadex.idc.index.analysis.baseline.wait.percentile", "70"));
      final double indexAnalysisCriticalPercentOfBaseline = Integer.parseInt(System.getProperty("com.zaltadex.idc.index.analysis.critical.threshold.percent", "110"));
      final double indexAnalysisWarningPercentOfBaseline = Integer.parseInt(System.getProperty("com.zaltadex.idc.index.analysis.warning.threshold.percent", "70"));
      
      List<TableSummary> tableSummaryList = new ArrayList<>();
      
      // Calculate the baseline as a percentile of the top SQL wait times
      final DataSetStatistics dsTopTwenty = new DataSetStatistics();
      top20Sqls.stream().mapToDouble(TopSqlData::getWaitTimeInSecs).forEach(dsTopTwenty::addValue);
      // The baseline is the configured percentile (70 by default) of the top-20 wait times, in
      // seconds. Scores are later expressed as a percentage of it.
      final double baseline = dsTopTwenty.getPercentile(baselineForTopSqlPercentile);
      
      if (log.isTraceEnabled()) {
         log.trace(top20Sqls.stream().map(d -> "{\"sql\":" + d.getSqlHash() + ", waitTime:\"" + d.getWaitTimeInSecs() + "s\"}").collect(Collectors.joining(",", "{\"top20Sqls\":[", "]}")));
         log.trace("TableSummary, baselineWaitTime: {}", baseline);
      }
      
      // Summarize
      final Map<ObjectName, Double> aggregateScore = planStepScores.stream().collect(
              Collectors.groupingBy(score -> score.getPlanStepData().getTableObjectName(), Collectors.summingDouble(PlanStepDataScore::getScore)));
      aggregateScore.forEach((k, v) -> {
         if (log.isTraceEnabled()) {
            log.trace("TableSummary, Table name: {} Aggregate Table Score: {}", k.getTableName(), v);
         }
         
         // For example, with a baseline of 50 s, scores of 60, 40 and 30 give 120%, 80% and 60%.
         // With the default thresholds these become CRITICAL (at least 110), WARNING (at least 70)
         // and NORMAL. With a zero baseline a positive score becomes Infinity and is CRITICAL,
         // while a zero score becomes NaN, fails both checks and stays NORMAL.
         final double percentOfBaseline = 100 * (v / baseline);
         
         AlarmLevel severity = AlarmLevel.NORMAL;
         if (percentOfBaseline >= indexAnalysisCriticalPercentOfBaseline) {
            severity = AlarmLevel.CRITICAL;
         } else if (percentOfBaseline >= indexAnalysisWarningPercentOfBaseline) {
            severity = AlarmLevel.WARNING;
         }

         final ObjectData objectData = additionalIndexInformation.get(k);
         // Tables with no size data are reported with a row count of 0 rather than left out.
         long rowCount = 0;
         if (objectData != null) {
            rowCount = objectData.getRowCount();
         }
         tableSummaryList.add(new TableSummary(k, severity, v, percentOfBaseline, rowCount));
      });
      return tableSummaryList;
   }
   
   /**
    * Adds the additional steps to the plan step data; for plans present in both, the steps are appended and sorted
    * 
    * @param planStepData
    * @param additionalPlanStepData
    */
   default void mergePlanStepData(
           Map<Long, List<PlanStepData>> planStepData,
           Map<Long, List<PlanStepData>> additionalPlanStepData) {
      // When a key is absent, the additional list itself is stored, not a copy. When a key is
      // present, the existing list is extended and re-sorted by SQL hash and then step number, so
      // its lists must be mutable.
      additionalPlanStepData.forEach((k,v) -> planStepData.merge(k, v, (x, y) -> {
         x.addAll(y);
         x.sort(Comparator.comparingLong(PlanStepData::getSqlHash).thenComparingInt(PlanStepData::getStepNumber));
         return x;
         })
      );
   }
   
   /**
    * The default hook adds no missing-index steps, so the merge in runIndexAnalysis is skipped.
    */
   default Map<Long, List<PlanStepData>> getMissingIndexSteps(Date startDate, Date endDate, List<TopSqlData> allTopSqlData) {
      return Collections.emptyMap();
   }
   
   /**
    * The default hooks from here to getColumnsForPredicates pass the map through unchanged or
    * return an empty, immutable map. An override that returns a map may be changed later by
    * runIndexAnalysis, for example by plan removals, so it must be mutable.
    */
   default Map<Long, List<PlanStepData>> getTableNamesForIndexes(Map<Long, List<PlanStepData>> planStepData) {
      return planStepData;
   }
   
   default Map<Long, List<PlanStepData>> filterExclusions(Map<Long, List<PlanStepData>> planStepData) {
      return planStepData;
   }
   
   default Map<Long, List<PlanStepData>> filterPlanStepDataIfNoTableAccess(Map<Long, List<PlanStepData>> planStepData) {
      return planStepData;
   }
   
   default Map<String, List<String>> getColumnsForPredicates(Map<Long, List<PlanStepData>> stepsEliminatedByTableRows) {
      return Collections.emptyMap();
   }
   
   /**
    * The checks run from cheapest to most costly. CDB, support, the enable flag and monitor state
    * are checked before the repository query for rolled-up data.
    */
   default boolean isOkToRun() {
      
      if (isCDB()) {
         return false;
      }
      
      if (!getMonitoredDatabaseProperties().isIndexAnalysisSupported()) {
         if (log.isTraceEnabled()) {
            log.trace("Ignoring index analysis because database type [{}] and version [{}] are not supported.", getMonitoredDatabaseProperties().getDatabaseType(),
                    getMonitoredDatabaseProperties().getDatabaseVersionString());
         }
         return false;
      }
      
      final Integer id = getMonitoredDatabaseProperties().getId();
      
      if (!getParameterService().getDatabaseParameterValue(id, Parameter.INDEX_ANALYSIS_ENABLED).getBoolean()) {
         log.trace("Ignoring index analysis because {} is false.", Parameter.INDEX_ANALYSIS_ENABLED);
         return false;
      }
      
      if (!(getMonitoredDatabaseProperties().getStatus() == DatabaseStatus.STARTED && getMonitoredDatabaseProperties().isMonitorSetToRun())) {
         if (log.isTraceEnabled()) {
            log.trace("Ignoring index analysis because monitor is not running or is in a blackout");
         }
         return false;
      }
      
      // Check if it was already run for yesterday's data
      boolean ranToday = false;
      ParameterValue lastRun = getParameterService().getDatabaseParameterValue(id, Parameter.LAST_IA_DATE);
      LocalDateTime yesterdayDate = null;
      if (!lastRun.isEmpty()) {
         Instant instant = lastRun.getDate().toInstant();
         // Both dates are cut to the start of day in the system time zone. A last run for
         // yesterday or any later day counts as already done. If today is the 12th, a stored date
         // of the 11th skips the run and the 10th allows it.
         LocalDateTime lastRunDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate().atStartOfDay();
         yesterdayDate = LocalDate.now().minusDays(1).atStartOfDay();
         ranToday = lastRunDate.equals(yesterdayDate) || lastRunDate.isAfter(yesterdayDate);
      }
      
      if (ranToday) {
         log.trace("Ignoring index analysis because it was already run for {}", yesterdayDate);
         return false;
      } else {
         
         // Check for stats rollup
         boolean dataRolledUp = getRepoIndexAnalysisDao().haveIndexAnalysisData(id);
         // A false result is returned whether or not trace logging is on. Only the log line
         // depends on the log level.
         if (!dataRolledUp && log.isTraceEnabled()) {
            log.trace("Ignoring index analysis because yesterday's data does not exist or it has not been rolled up yet.");
         }
         return dataRolledUp;
      }
   }
   
   default Map<ObjectName, ObjectData> getAdditionalTableInformation(Collection<ObjectName> objectNames) {
      
      // Only names for which isTable is true are sent to getTableSizes. Duplicate result names
      // keep the last entry, and a null or empty result gives an empty map.
      List<ObjectData> tablesSizes = getTableSizes(objectNames.stream().filter(ObjectName::isTable).collect(Collectors.toList()));
      
      final HashMap<ObjectName, ObjectData> tableDataMap = new HashMap<>();
      if (CollectionUtils.isNotEmpty(tablesSizes)) {
         tablesSizes.forEach(data -> tableDataMap.put(data.getObjectName(), data));
      }
      return tableDataMap;
   }
   
   default Map<ObjectName, ObjectData> getAdditionalIndexInformation(Collection<ObjectName> objectNames) {
      
      // This mirrors the table lookup, but filters with isIndex before calling getIndexSizes.
      List<ObjectData> indexSizes = getIndexSizes(objectNames.stream().filter(ObjectName::isIndex).collect(Collectors.toList()));
      
      final HashMap<ObjectName, ObjectData> indexDataMap = new HashMap<>();
      if (CollectionUtils.isNotEmpty(indexSizes)) {
    	  indexSizes.forEach(data -> indexDataMap.put(data.getObjectName(), data));
      }
      return indexDataMap;
   }
   
   List<ObjectData> getTableSizes(Collection<ObjectName> objectNames);
   List<ObjectData> getIndexSizes(Collection<ObjectName> objectNames);
   
   Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames);
   
   List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexesLastUsed);
   
   
   void processTopSqls(Collection<TopSqlData> allTopSqlData, Date startDate, Date endDate);
   
   
   List<ChurnData> getTableChurn(List<TableObject> tablesToPoll);
   
   void runWhatIfAnalysis(ZonedDateTime startOfDay, Map<String, List<String>> indexNamesForTables, Map<String, List<String>> columnsForTables);
   
   /**
    * Evaluates the Oracle CDB option
    * @return true if the ORACLE_IS_CDB parameter is set to true
    */
   private boolean isCDB() {
      // This is a private interface method, so it is visible only to the default methods above.
      // isOkToRun calls it first, so a database flagged as CDB never reaches the other checks.
      return getParameterService().getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(),
              Parameter.ORACLE_IS_CDB).
              getBoolean();
   }
   
}
