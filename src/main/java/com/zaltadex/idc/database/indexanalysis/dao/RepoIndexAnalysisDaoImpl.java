/*
 * Reads and writes the repository tables behind index analysis for one monitored database, whose
 * id (databaseId) is appended to most table names as _<id>. getTopSqlHashes ranks SQL by wait
 * time, and its TopSqlData list is the input that getPlanStepData and getPlanStepDataMi turn into
 * PlanStepData grouped by plan hash, with a separate reader for each database type.
 * insertIndexAnalysisData then maps object names to CON_FQ_OBJECT ids and stores scored steps,
 * predicates and per-table summaries under those ids. Churn polling keeps two alternating snapshot
 * tables, T1 and T2, and diffs the newest against the older under churnTableLock. Most repository
 * calls first take a permit from repositoryDataSourceSemaphore, release it in a finally block, and
 * throw FailedToAcquireRepositoryPermitException when no permit is granted in time.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.dao.SQLPlanDao;
import com.zaltadex.idc.database.exceptions.FailedToAcquireRepositoryPermitException;
import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepDataScore;
import com.zaltadex.idc.database.indexanalysis.domain.Predicate;
import com.zaltadex.idc.database.indexanalysis.domain.PredicateType;
import com.zaltadex.idc.database.indexanalysis.domain.TableSummary;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.idc.database.indexanalysis.sqlserver.SQLServerIndexAnalysisPlanFactory;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SQLExceptionUtils;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Handles database queries to get data needed for the index analysis engine.
 *
 */
public class RepoIndexAnalysisDaoImpl extends AbstractRepositoryDao implements RepoIndexAnalysisDao {
  /**
   * Serializes insertChurnPollData, so only one thread at a time picks, truncates and fills a
   * churn snapshot table. Without it, two polls could choose the same T1/T2 table and interleave
   * their rows.
   */
  private final Object churnTableLock = new Object();
  private KeyGeneratorDao keyGeneratorDao;
  private IgniteParameterService parameterService;
  /**
   * Suffix for most repository table names (CON_STATS_SUM_<id>, CONTT_<id> and so on) and the key
   * for per-database parameter and IndexAnalysisUtils lookups. It is concatenated straight into
   * SQL text, so it must be set before any query runs.
   */
  private Integer databaseId;
  /**
   * Gate on repository connections. Every acquireRepositoryDataSourcePermit call that returns true
   * must be matched by exactly one release, which callers do in finally blocks.
   */
  private LoggingSemaphore repositoryDataSourceSemaphore;
  /**
   * Number of seconds acquireRepositoryDataSourcePermit waits for a permit before giving up; it
   * defaults to 90.
   */
  private Integer permitTimeout = 90;
  /**
   * Optional dependency; when it is null, addPlansToRefresh does nothing.
   */
  private SQLPlanDao sqlPlanDao;
  /**
   * Caches getDBIndexLastUsed results under the buildCacheKeyHash of the requested owner/name
   * pairs. Entries drop out after the timeout given to TimeoutHashMap, so a repeated request
   * within that span reads no new plan data.
   */
  private final TimeoutHashMap<Integer, List<IndexLastUsed>> indexLastUsedCache = new TimeoutHashMap<>(3600000L);
  /**
   * Holds the last SQL text built by getSQLText; each call overwrites it and then reads it back
   * within the same call.
   */
  private String getSqlTextQuery;
  /**
   * Runtime class name, used as the prefix of the label passed with each permit request, such as
   * CLASS_NAME + ".getTopSqlHashes".
   */
  private final String CLASS_NAME = this.getClass().getName();

  public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
    this.keyGeneratorDao = keyGeneratorDao;
  }


  public void setParameterService(IgniteParameterService parameterService) {
    this.parameterService = parameterService;
  }

  public IgniteParameterService getParameterService() {
    return parameterService;
  }

  public void setRepositoryDataSourceSemaphore(LoggingSemaphore repositoryDataSourceSemaphore) {
    this.repositoryDataSourceSemaphore = repositoryDataSourceSemaphore;
  }

  public void setSqlPlanDao(SQLPlanDao sqlPlanDao) {
    this.sqlPlanDao = sqlPlanDao;
  }

  public Integer getDatabaseId() {
    return databaseId;
  }

  public void setDatabaseId(Integer databaseId) {
    this.databaseId = databaseId;
  }

  public void setPermitTimeout(Integer permitTimeout) {
    this.permitTimeout = permitTimeout;
  }

  /**
   * Returns the SQL hashes with the most net wait time between startDate and endDate, where net
   * wait is summed TIMESECS minus summed blocking time. It also returns any hash that ranked
   * within maxHourRank for some hour of the day, along with each hash's summed reads and row
   * count. Only SQL Server family, Oracle and MySQL repositories produce a query; any other
   * repository type yields an empty list without taking a permit.
   */
  @Override
  public List<TopSqlData> getTopSqlHashes(int totalDatabaseBound, int maxHourRank, Date startDate, Date endDate) {
    DatabaseType type = getRepositoryDatabaseType();
    List<TopSqlData> topSqlDataList;
    String topHashesSql = null;
    // Each builder returns the same two-part union in its own dialect: TOP for SQL Server, rownum
    // for Oracle and limit for MySQL. MySQL also needs the number of hourly slots in startDate's
    // day to size its per-hour union.
    switch (type) {
      case AZURESQLMI:
      case SQLSERVER:
      case AZURESQLDB:
        topHashesSql = getSqlServerTopHashesSql(totalDatabaseBound, maxHourRank);
        break;
      case ORACLE:
        topHashesSql = getOracleTopHashesSql(totalDatabaseBound, maxHourRank);
        break;
      case MYSQL:
        topHashesSql = getMySqlTopHashesSql(totalDatabaseBound, maxHourRank, DateTimeUtils.getHoursInDay(startDate).size());
        break;
    }
    if (topHashesSql != null) {
      // Maps each result row to TopSqlData(hash, waitTime, allReads, rowCnt). The outer UNION has
      // no ORDER BY, so the position of an entry in the list carries no ranking.
      ResultSetExtractor<List<TopSqlData>> rse = rs -> {
        List<TopSqlData> rowList = new ArrayList<>();
        while (rs.next()) {
          long hash = rs.getLong("SQLHASH");
          double allReads = rs.getDouble("ALL_READS");
          double rowCnt = rs.getDouble("ROW_COUNT");
          long waitTime = rs.getLong("TOTAL_WAIT_TIME");
          rowList.add(new TopSqlData(hash, waitTime, allReads, rowCnt));
        }
        return rowList;
      };

      //The SQL Server and Oracle queries bind 6 date ranges.
      //The MySQL query binds 4 date ranges followed by one timestamp per hour of the day.
      Timestamp t1 = Timestamp.from(startDate.toInstant());
      Timestamp t2 = Timestamp.from(endDate.toInstant());
      // Default binding for SQL Server and Oracle: start and end alternate, matching each
      // "DATEHOUR >= ? and DATEHOUR < ?" pair in the order the pairs appear in the generated text,
      // for 12 values in all.
      Timestamp[] args = new Timestamp[]{t1, t2, t1, t2, t1, t2, t1, t2, t1, t2, t1, t2};
      // getHoursInDay(startDate) is called both here and in the switch above. Both results must
      // have the same size, or the number of placeholders and the number of arguments disagree.
      // Slots 0 to 7 alternate t1 and t2; with 24 hours in the day the array holds 8 + 24 = 32
      // values.
      if (type == DatabaseType.MYSQL) {
        List<Timestamp> hoursOfDay = DateTimeUtils.getHoursInDay(startDate);
        args = new Timestamp[8 + hoursOfDay.size()];
        int index = 0;
        while (index < 8) {
          args[index] = (index % 2) == 0 ? t1 : t2;
          index++;
        }
        // index is 8 at this point, so hoursOfDay.get(index++ - 8) copies hours 0, 1, 2 and onward
        // into slots 8, 9, 10 and onward.
        int size = index + hoursOfDay.size();
        while (index < size) {
          args[index] = hoursOfDay.get(index++ - 8);
        }
      }
      // The SQL with its arguments filled in is rendered only when trace logging is on, so the
      // string work costs nothing otherwise.
      if (logger.isTraceEnabled()) {
        String sql = SQLUtils.getSqlString(topHashesSql, args, type);
        logger.trace("Top SQL Hash SQL:\n{}\n", sql);
      }
      // The permit is held only around the query and is released in finally even when the query
      // throws. When no permit arrives within permitTimeout seconds, the method throws instead of
      // returning partial data.
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getTopSqlHashes")) {
        try {
          topSqlDataList = getJdbcTemplate().query(topHashesSql, args, rse);
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    } else {
      topSqlDataList = Collections.emptyList();
    }
    return topSqlDataList;
  }

  /**
   * Queues plan hashes in CON_HASH_REFRESH with HASH_TYPE 'P' and the current time, skipping
   * hashes that sqlPlanDao.getPlansToRefresh already reports. An empty input or a missing
   * sqlPlanDao makes this a no-op. If every hash is already queued, the method returns before
   * taking a permit.
   */
  @Override
  public void addPlansToRefresh(List<Long> plansToRefresh) {
    if (!plansToRefresh.isEmpty() && sqlPlanDao != null) {
      List<?> existingPlans = sqlPlanDao.getPlansToRefresh(plansToRefresh);
      // Works on a copy, so removeAll does not change the caller's list.
      List<Long> newPlans = new ArrayList<>(plansToRefresh);
      newPlans.removeAll(existingPlans);
      if (newPlans.isEmpty()) {
        return;
      }

      final Integer dbId = databaseId;
      // CON_HASH_REFRESH has no databaseId suffix; the DBID column tells databases apart instead.
      final String sql = "INSERT INTO CON_HASH_REFRESH (DBID,HASH_TYPE,HASH,D) VALUES (?,?,?,?)";
      final Timestamp now = new Timestamp(System.currentTimeMillis());
      final String hashType = "P";
      final int[] types = new int[]{Types.SMALLINT, Types.CHAR, Types.BIGINT, Types.TIMESTAMP};

      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".addPlansToRefresh")) {
        try {
          List<Object[]> values = new ArrayList<>();
          for (Long planHash : newPlans) {
            values.add(new Object[]{dbId, hashType, planHash, now});
          }
          // A failed batch, or any exception from verifyBatchInsertResults, falls into the catch
          // below and is retried row by row, so one bad row does not lose the whole list.
          int[] insertCounts = getJdbcTemplate().batchUpdate(sql, values, types);
          verifyBatchInsertResults(insertCounts, newPlans.size());
        } catch (Exception ex) {
          // Try inserting the rows individually
          logger.warn("Batch Inserts failed for CON_HASH_REFRESH, will insert 1 at a time.{}", ex.toString());
          // Each row in the retry is inserted on its own. Rows that already exist fail with a
          // duplicate key and are logged only at trace; other failures are logged as errors, and
          // the loop continues with the next hash.
          for (Long planHash : newPlans) {
            try {
              Object[] values = new Object[]{dbId, hashType, planHash, now};
              getJdbcTemplate().update(sql, values, types);
            } catch (Exception e) {
              if (isDupKeyError(e)) {
                logger.trace("Insert failed for CON_HASH_REFRESH: {}", planHash, e);
              } else {
                logger.error("Insert failed for CON_HASH_REFRESH: {}", planHash, e);
              }
            }
          }
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
  }

  /**
   * Builds the SQL Server query in two parts. The first part takes the top totalDatabaseBound
   * hashes by net wait (TIMESECS minus blocking time) over the window. The second part computes
   * the same totals again for every hash that ranked within maxHourRank in at least one hour of
   * the day. UNION merges the two and drops rows that appear in both.
   */
  private String getSqlServerTopHashesSql(int totalDatabaseBound, int maxHourRank) {
    final Integer dbId = databaseId;
    StringBuilder buf = new StringBuilder(2100);
    // Row numbers are partitioned by DATEPART(HOUR, ...), so all days in the window fold into 24
    // hourly buckets. For example, with maxHourRank 3, a hash that was third-highest in the 14:00
    // bucket is kept even if it falls outside the overall top totalDatabaseBound. Both ints are
    // appended as literals rather than bound, and the six placeholder pairs match the argument
    // array built in getTopSqlHashes.
    buf.append("select * from ").append("(select top ").append(totalDatabaseBound)
        .append(" s.SQLHASH, s.ALL_READS, s.ROW_COUNT, (WAIT_TIME - BLOCKING_TIME) TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(coalesce(BLEETIMESECS, 0)) BLOCKING_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ") //Need WAIT_TIME for order by
        .append(") s ")
        .append("where (WAIT_TIME - BLOCKING_TIME) > 0 ")
        .append("order by TOTAL_WAIT_TIME desc, SQLHASH desc ") //Need SQLHASH for tie breaker to insure results return in correct order
        .append(") a ")
        .append("union ")
        .append("select * from ")
        .append("(select s.SQLHASH, s.ALL_READS, s.ROW_COUNT, (WAIT_TIME - BLOCKING_TIME) TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(coalesce(BLEETIMESECS,0)) BLOCKING_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ")
        .append(") s ")
        .append("where s.SQLHASH in ")
        .append("(select distinct SQLHASH ")
        .append("from (select SQLHASH, ")
        .append("ROW_NUMBER() OVER (PARTITION BY DATEHOUR ORDER BY TOTAL_WAIT_TIME DESC) hour_count ")
        .append("from (select * ")
        .append("from (select ss.SQLHASH, DATEPART(HOUR, ss.DATEHOUR) DATEHOUR, (sum(ss.TIMESECS) - sum(coalesce(bs.BLERTIMESECS,0))) TOTAL_WAIT_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("and ss.TIMESECS > 0 ")
        .append("group by DATEPART(HOUR, ss.DATEHOUR), ss.SQLHASH ")
        .append("having sum(ss.TIMESECS) > 0 ")
        .append(") a ")
        .append("where TOTAL_WAIT_TIME > 0 ")
        .append(") osums ")
        .append(") ohour ")
        .append("where hour_count <= ").append(maxHourRank).append(' ') // Limit to sql that were in this position by hour for N days
        .append(") ") //End inner select
        .append(") b "); //End outer select
    return buf.toString();
  }

  /**
   * Oracle version of the same union. The top-N part sorts inside a derived table and applies
   * rownum <= totalDatabaseBound outside it, so rownum counts rows after sorting. The hour of day
   * comes from to_number(to_char(DATEHOUR,'HH24')). It binds the same six start/end pairs as the
   * SQL Server query.
   */
  private String getOracleTopHashesSql(int totalDatabaseBound, int maxHourRank) {
    final Integer dbId = databaseId;
    StringBuilder buf = new StringBuilder(2100);
    buf.append("select * from ")
        .append("(select s.SQLHASH, s.ALL_READS, s.ROW_COUNT, (WAIT_TIME - BLOCKING_TIME) TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(coalesce(BLEETIMESECS, 0)) BLOCKING_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ") //Need WAIT_TIME for order by
        .append(") s ")
        .append("where (WAIT_TIME - BLOCKING_TIME) > 0 ")
        .append("order by TOTAL_WAIT_TIME desc, SQLHASH desc ") //Need SQLHASH for tie breaker to insure results return in correct order
        .append(") a where rownum <= ").append(totalDatabaseBound).append(' ')
        .append("union ").append(' ')
        .append("select * from ")
        .append("(select s.SQLHASH, s.ALL_READS, s.ROW_COUNT, (WAIT_TIME - BLOCKING_TIME) TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(coalesce(BLEETIMESECS,0)) BLOCKING_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ")
        .append(") s ")
        .append("where s.SQLHASH in ")
        .append("(select distinct SQLHASH ")
        .append("from (select SQLHASH, ")
        .append("ROW_NUMBER() OVER (PARTITION BY DATEHOUR ORDER BY TOTAL_WAIT_TIME DESC) hour_count ")
        .append("from (select * ")
        .append("from (select ss.SQLHASH, to_number(to_char(ss.DATEHOUR,'HH24')) DATEHOUR, (sum(ss.TIMESECS) - sum(coalesce(bs.BLERTIMESECS,0))) TOTAL_WAIT_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("and ss.TIMESECS > 0 ")
        .append("group by to_number(to_char(ss.DATEHOUR,'HH24')), ss.SQLHASH ")
        .append("having sum(ss.TIMESECS) > 0 ")
        .append(") a ")
        .append("where TOTAL_WAIT_TIME > 0 ")
        .append(") osums ")
        .append(") ohour ")
        .append("where hour_count <= ").append(maxHourRank).append(' ') // Limit to sql that were in this position by hour for N days
        .append(") ") //End inner select
        .append(") b "); //End outer select
    return buf.toString();
  }

  /**
   * MySQL version. The top-N part filters on the summed net wait with HAVING and cuts the result
   * with limit totalDatabaseBound. The per-hour part uses no ROW_NUMBER. Instead, for each hourly
   * DATEHOUR value it takes the maxHourRank CON_STATS_SUM rows with the largest TIMESECS, so it
   * ranks raw rows rather than net wait.
   */
  private String getMySqlTopHashesSql(int totalDatabaseBound, int maxHourRank, int hourCount) {
    final Integer dbId = databaseId;
    StringBuilder buf = new StringBuilder(2100);
    buf.append("select * from ")
        .append("(select s.SQLHASH, s.ALL_READS, s.ROW_COUNT, s.TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(TIMESECS) - sum(coalesce(BLEETIMESECS, 0)) TOTAL_WAIT_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ")
        .append("HAVING (sum(TIMESECS) - sum(coalesce(BLEETIMESECS, 0))) > 0 ")
        .append(") s ")
        .append("order by TOTAL_WAIT_TIME desc, SQLHASH desc ") //Need SQLHASH for tie breaker to insure results return in correct order
        .append("limit ").append(totalDatabaseBound).append(' ')
        .append(") a ")
        .append("union ")
        .append("select * from ")
        .append("(select s.SQLHASH, s.ALL_READS, s.ROW_COUNT, (WAIT_TIME - BLOCKING_TIME) TOTAL_WAIT_TIME ")
        .append("from (select SQLHASH, sum(DREADS + BGETS) ALL_READS, sum(ROW_COUNT) ROW_COUNT, sum(TIMESECS) WAIT_TIME, sum(coalesce(BLEETIMESECS, 0)) BLOCKING_TIME ")
        .append("from CON_STATS_SUM_").append(dbId).append(" ss ")
        .append("left outer join CON_BLOCKING_SUM_").append(dbId).append(" bs on ss.DATEHOUR = bs.DATEHOUR ")
        .append("and ss.SQLHASH = bs.DIMENSIONID ")
        .append("and ss.PERIOD = bs.PERIOD ")
        .append("and bs.DIMENSIONTYPE = 'S' ")
        .append("and bs.DATEHOUR >= ? and bs.DATEHOUR < ? ")
        .append("and bs.DIMENSIONID > 0 ")
        .append("where ss.DATEHOUR >= ? and ss.DATEHOUR < ? ")
        .append("and ss.SQLHASH > 0 ")
        .append("group by SQLHASH ")
        .append(") s ")
        .append("where s.SQLHASH in ")
        .append("( select SQLHASH from (");
    // One derived table per hour, each with a single "DATEHOUR = ?" placeholder; maxHourRank is
    // appended as a literal limit.
    String sqlRowLimit = "select SQLHASH from (select SQLHASH from CON_STATS_SUM_" + dbId + " where DATEHOUR = ? and SQLHASH > 0 order by TIMESECS desc limit " + maxHourRank + ") hr";
    // Repeats the per-hour select hourCount times, joined by union. For example, hourCount 24
    // gives 24 selects and 24 placeholders, which getTopSqlHashes fills from slot 8 onward.
    buf.append(IntStream.range(0, hourCount).mapToObj(i -> sqlRowLimit).collect(Collectors.joining(System.lineSeparator()+" union "+System.lineSeparator())));
    buf.append(") sqlh").append(')')
        .append(") c "); //End outer select

    return buf.toString();
  }

  /**
   * Loads the plan steps of the given SQL hashes over the window and groups them by plan hash. It
   * dispatches on dbType, the monitored database's type, not on the repository type. Each branch
   * adds its own named parameters to the shared map before its builder reads them. A null or empty
   * list, or any null argument, returns a new mutable HashMap; a type with no branch throws
   * IllegalArgumentException.
   */
  @Override
  public Map<Long, List<PlanStepData>> getPlanStepData(DatabaseType dbType, List<TopSqlData> topSqlDataList, Date startDate, Date endDate) {
    if (topSqlDataList != null && !topSqlDataList.isEmpty() && dbType != null && startDate != null && endDate != null) {
      // Holds startTime, endTime and sqlHashes, the three names that every plan-step query binds.
      Map<String, Object> paramMap = getPlanStepSqlArgs(topSqlDataList, startDate, endDate);

      switch (dbType) {
        case AZURESQLMI:
        case SQLSERVER:
        case AZURESQLDB:
          return getSQLServerPlanStepData(paramMap);
        case ORACLE:
          // getSupportedOperationsOracle splits operations by a Boolean key: FALSE holds exact
          // names for the IN list, and TRUE holds patterns for LIKE.
          Map<Boolean, List<String>> operationMap = IndexAnalysisUtils.getSupportedOperationsOracle(databaseId);

          paramMap.put("operation", operationMap.get(Boolean.FALSE));
          List<String> wildcardOperationList = operationMap.get(Boolean.TRUE);
          // Each pattern gets its own parameter (operationWildcard0, operationWildcard1 and so on)
          // because each LIKE compares against one value. getOraclePlanStepDataSql finds these
          // parameters by scanning the map keys, so the names here and there must stay in step.
          IntStream.range(0, wildcardOperationList.size()).forEach(i -> paramMap.put("operationWildcard" + i, wildcardOperationList.get(i)));

          // Schema exclusions use the same FALSE/TRUE split and become "OBJECT_OWNER not in" and
          // "not like" terms.
          Map<Boolean, List<String>> excludeMap = IndexAnalysisUtils.getSchemaExclusionsOracle(databaseId);

          paramMap.put("exclude", excludeMap.get(Boolean.FALSE));
          List<String> wildcardExcludeList = excludeMap.get(Boolean.TRUE);
          IntStream.range(0, wildcardExcludeList.size()).forEach(i -> paramMap.put("excludeWildcard" + i, wildcardExcludeList.get(i)));

          if (logger.isTraceEnabled()) {
            logger.trace("Using these wildcard Operations for dbId: {}: {}", databaseId, operationMap.get(true));
            logger.trace("Using these Operations for dbId: {}: {}", databaseId, operationMap.get(false));

            logger.trace("Using these wildcard Exclusions for dbId: {}: {}", databaseId, excludeMap.get(true));
            logger.trace("Using these Exclusions for dbId: {}: {}", databaseId, excludeMap.get(false));
          }
          return getOraclePlanStepData(paramMap);
        case MYSQL:
          // MySQL takes operations as a plain list matched against ACCESS_TYPE, with no wildcard
          // form. Schema exclusions are still split into exact names and wildcard patterns.
          List<String> operationListMySQL = IndexAnalysisUtils.getSupportedOperationsMySQL(databaseId);
          paramMap.put("operation", operationListMySQL);

          Map<Boolean, List<String>> excludeMapMySQL = IndexAnalysisUtils.getSchemaExclusionsMySQL(databaseId);
          paramMap.put("exclude", excludeMapMySQL.get(Boolean.FALSE));
          List<String> wildcardExcludeListMySQL = excludeMapMySQL.get(Boolean.TRUE);
          IntStream.range(0, wildcardExcludeListMySQL.size()).forEach(i -> paramMap.put("excludeWildcard" + i, wildcardExcludeListMySQL.get(i)));
          if (logger.isTraceEnabled()) {
            logger.trace("Using these Operations for dbId: {}: {}", databaseId, operationListMySQL);

            logger.trace("Using these wildcard Exclusions for dbId: {}: {}", databaseId, excludeMapMySQL.get(true));
            logger.trace("Using these Exclusions for dbId: {}: {}", databaseId, excludeMapMySQL.get(false));
          }
          Map<Long, List<PlanStepData>> mySQLPlanStepData = getMySQLPlanStepData(paramMap);
          logger.trace("MySQL Plan Step Data: {} with size {}", mySQLPlanStepData, mySQLPlanStepData.size());
          return mySQLPlanStepData;
        case POSTGRESQL:
          // PostgreSQL mirrors MySQL: an exact operation list plus split schema exclusions, read
          // by getPostgresPlanStepDataSql.
          List<String> operationListPostgres = IndexAnalysisUtils.getSupportedOperationsPostgres(databaseId);
          paramMap.put("operation", operationListPostgres);

          Map<Boolean, List<String>> excludeMapPostgres = IndexAnalysisUtils.getSchemaExclusionsPostgreSQL(databaseId);
          paramMap.put("exclude", excludeMapPostgres.get(Boolean.FALSE));
          List<String> wildcardExcludeListPostgres = excludeMapPostgres.get(Boolean.TRUE);
          IntStream.range(0, wildcardExcludeListPostgres.size()).forEach(i -> paramMap.put("excludeWildcard" + i, wildcardExcludeListPostgres.get(i)));
          if (logger.isTraceEnabled()) {
            logger.trace("Using these Operations for dbId: {}: {}", databaseId, operationListPostgres);

            logger.trace("Using these wildcard Exclusions for dbId: {}: {}", databaseId, excludeMapPostgres.get(true));
            logger.trace("Using these Exclusions for dbId: {}: {}", databaseId, excludeMapPostgres.get(false));
          }
          Map<Long, List<PlanStepData>> postgresPlanStepData = getPostgresPlanStepData(paramMap);
          logger.trace("Postgres Plan Step Data: {} with size {}", postgresPlanStepData, postgresPlanStepData.size());
          return postgresPlanStepData;
        default:
          throw new IllegalArgumentException("The database type " + dbType + " is not valid to get plan step data");
      }
    } else {
      return new HashMap<>();
    }
  }

  /**
   * Missing-index variant, supported only for the SQL Server family; it reads index advice rather
   * than plan operators. Invalid input returns the immutable Collections.emptyMap, unlike the
   * mutable HashMap from getPlanStepData.
   */
  @Override
  public Map<Long, List<PlanStepData>> getPlanStepDataMi(DatabaseType dbType, List<TopSqlData> topSqlDataList, Date startDate, Date endDate) {
    if (topSqlDataList != null && !topSqlDataList.isEmpty() && dbType != null && startDate != null && endDate != null) {
      Map<String, Object> paramMap = getPlanStepSqlArgs(topSqlDataList, startDate, endDate);
      switch (dbType) {
        case AZURESQLMI:
        case SQLSERVER:
        case AZURESQLDB:
          return getSqlServerPlanStepDataMi(paramMap);
        default:
          throw new IllegalArgumentException("The database type " + dbType + " is not valid to get missing index plan step data");
      }
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Converts the dates to Timestamps and the hashes to a List<Long>. NamedParameterJdbcTemplate
   * expands a collection bound to :sqlHashes into one placeholder per element.
   */
  private Map<String, Object> getPlanStepSqlArgs(List<TopSqlData> topSqlDataList, Date startDate, Date endDate) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("startTime", Timestamp.from(startDate.toInstant()));
    paramMap.put("endTime", Timestamp.from(endDate.toInstant()));
    paramMap.put("sqlHashes", topSqlDataList.stream().map(TopSqlData::getSqlHash).collect(Collectors.toList()));
    return paramMap;
  }

  /**
   * Reads each plan's XML from CONSPT in pieces, joins the pieces, and parses the result with
   * SQLServerIndexAnalysisPlanFactory. The parser keeps steps according to the supported and
   * excluded logical operations configured for databaseId. One PlanStepData is built per parsed
   * step and tagged with the plan's summed wait time for that SQL hash.
   */
  private Map<Long, List<PlanStepData>> getSQLServerPlanStepData(Map<String, Object> paramMap) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getSQLServerPlanStepData")) {
      try {
        String sql = getSQLServerPlanStepDataSql();
        // Keyed by plan hash, then by SQL hash. One plan can serve several SQL hashes, and each
        // pair keeps its own wait time and its own copy of the XML.
        final Map<Long, Map<Long, PlanStepXMLData>> planMap = new HashMap<>();
        RowCallbackHandler rch = rs -> {
          long sqlHash = rs.getLong("SQLHASH");
          long planHash = rs.getLong("PLANHASH");
          long waitSecs = rs.getLong("totalWaitTime");
          int index = rs.getInt("id");
          String queryPlan = rs.getString("detail");
          Timestamp timestamp = rs.getTimestamp("TIMESTAMP");
          final Map<Long, PlanStepXMLData> planIdHashKeyMap = planMap.computeIfAbsent(planHash, h -> new HashMap<>());
          // Piece 0 starts a new accumulator. The ORDER BY on SQLHASH, PLANHASH and id delivers
          // pieces in order, so later pieces append to the right accumulator. Pieces for a pair
          // whose piece 0 never arrived find no accumulator and are dropped.
          if (index == 0) {
            planIdHashKeyMap.put(sqlHash, new PlanStepXMLData(planHash, sqlHash, waitSecs, timestamp));
          }
          final PlanStepXMLData planStepXMLData = planIdHashKeyMap.get(sqlHash);
          if (planStepXMLData != null) {
            planStepXMLData.addXmlStringPiece(queryPlan);
          }
        };
        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), paramMap);
          logger.trace("Plan Step Data SQL (SQL Server):\n{}\n", sqlWithArgs);
        }
        // The RowCallbackHandler fills planMap as a side effect; the query call itself returns
        // nothing.
        getNamedParameterJdbcTemplate().query(sql, paramMap, rch);

        // These lists are read after the query, while the permit is still held, and are passed to
        // the XML parser for every plan.
        List<String> supportedOperationList = IndexAnalysisUtils.getSupportedOperationsSqlServer(databaseId);
        logger.trace("Using these LogicalOps for dbId: {}: {}", databaseId, supportedOperationList);
        List<String> excludedOperationList = IndexAnalysisUtils.getExcludedOperationsSqlServer(databaseId);
        logger.trace("Excluding these LogicalOps for dbId: {}: {}", databaseId, excludedOperationList);

        Map<Long, List<PlanStepData>> planStepDataMap = new HashMap<>();
        planMap.forEach((planHash, planIdMap) -> {
          for (Long hashKey : planIdMap.keySet()) {
            final PlanStepXMLData planStepXMLData = planIdMap.get(hashKey);
            SQLServerIndexAnalysisPlanFactory.getMissingIndexDataFromXML(planStepXMLData.getPlanXml(), supportedOperationList, excludedOperationList)
                .getPlanSteps().forEach(planStep -> {
              // Estimated rows are rounded up, so 2.3 becomes 3 and 0.4 becomes 1. Database,
              // schema and index names that the parser leaves absent become null.
              PlanStepData planStepData = new PlanStepData.PlanStepDataBuilder(planHash, planStepXMLData.getSqlHash())
                  .waitTimeInSecs(planStepXMLData.getWaitTimeInSecs())
                  .stepNumber(planStep.getStepNumber())
                  .operation(planStep.getStepOperation())
                  .databaseName(planStep.getStepObject().getDatabaseName().orElse(null))
                  .schemaName(planStep.getStepObject().getSchemaName().orElse(null))
                  .tableName(planStep.getStepObject().getTableName())
                  .indexName(planStep.getStepObject().getIndexName().orElse(null))
                  .rows((long) Math.ceil(planStep.getEstimatedRows()))
                  .estimatedRowsRead(planStep.getEstimatedRowsRead())
                  .spoolExist(planStep.getSpoolExists())
                  .parallelExists(planStep.getParallelExists())
                  .timestamp(planStepXMLData.getTimestamp())
                  .predicatesStr(planStep.getPredicates())
                  .seekPredicates(planStep.getSeekPredicates())
                  .informationalReferences(planStep.getInformationalReferences())
                  .build();
              List<PlanStepData> stepDataList = planStepDataMap.computeIfAbsent(planHash, k -> new ArrayList<>());
              stepDataList.add(planStepData);
            });
          }
        });

        return planStepDataMap;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Joins the XML pieces in CONSPT with each plan's wait time, summed from CON_PLAN_SUM for the
   * window and the given hashes. The id alias is the piece number that drives the accumulation in
   * getSQLServerPlanStepData.
   */
  private String getSQLServerPlanStepDataSql() {
    final Integer dbId = databaseId;
    StringBuilder buf = new StringBuilder(600);
    buf.append("select ps.PLANHASH, ps.SQLHASH, ps.totalWaitTime, spt.PIECE id, spt.QUERY_PLAN_XML detail, spt.TIMESTAMP ")
        .append("from CONSPT_").append(dbId).append(" spt ")
        .append("inner join (select PLANHASH, SQLHASH, sum(TIMESECS) totalWaitTime ")
        .append("from CON_PLAN_SUM_").append(dbId).append(" where DATEHOUR >= :startTime and DATEHOUR < :endTime ")
        .append("and SQLHASH in (:sqlHashes) ")
        .append("group by PLANHASH, SQLHASH").append(") ps ")
        .append("ON spt.PLAN_HASH_VALUE = ps.PLANHASH ")
        .append(" order by SQLHASH, PLANHASH, id");

    return buf.toString();
  }

  /**
   * Each 'MI' advice row becomes one step with the operation "Missing Index". The table name is
   * parsed from the advice text; a row whose text yields no table is logged and skipped.
   */
  private Map<Long, List<PlanStepData>> getSqlServerPlanStepDataMi(Map<String, Object> paramMap) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getSqlServerPlanStepDataMi")) {
      try {
        String sql = getSqlServerPlanStepDataMiSql();
        final Map<Long, List<PlanStepData>> planIdMap = new HashMap<>();

        RowCallbackHandler rch = rs -> {
          long sqlHash = rs.getLong("SQLHASH");
          long planHash = rs.getLong("PLANHASH");
          long waitSecs = rs.getLong("totalWaitTime");
          int index = rs.getInt("id");
          String info = rs.getString("detail");
          Timestamp timestamp = rs.getTimestamp("TIMESTAMP");
          ObjectName tn = IndexAnalysisUtils.getTableNameFromIndexAdvice(info);

          if (tn == null) {
            logger.warn("Missing Index step had an unparsable object: {}", info);
          } else {
            // Step numbers here are the negated advice IDs produced by the SQL.
            // deleteAdviceAnalysisRecords later selects rows by STEP_NUMBER < 0.
            PlanStepData stepData = new PlanStepData.PlanStepDataBuilder(planHash, sqlHash)
                .waitTimeInSecs(waitSecs)
                .stepNumber(index)
                .operation("Missing Index")
                .databaseName(tn.getDatabaseName().orElse(null))
                .schemaName(tn.getSchemaName().orElse(null))
                .tableName(tn.getTableName())
                .timestamp(timestamp)
                .build();
            List<PlanStepData> stepDataList = planIdMap.computeIfAbsent(planHash, h -> new ArrayList<>());
            stepDataList.add(stepData);
          }
        };
        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), paramMap);
          logger.trace("Plan Step Missing Index Data SQL (SQL Server):\n{}\n", sqlWithArgs);
        }
        getNamedParameterJdbcTemplate().query(sql, paramMap, rch);

        return planIdMap;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  private String getSqlServerPlanStepDataMiSql() {
    final Integer dbId = databaseId;
    StringBuilder buf = new StringBuilder(600);
    // The inner join to CONSPT piece 0 only supplies the plan's TIMESTAMP, so a plan with no
    // stored piece 0 yields no advice rows.
    buf.append("select ps.PLANHASH, ps.SQLHASH, ps.totalWaitTime, (spa.ID * -1) id, spa.ADVICE detail, pt.TIMESTAMP ")
        .append("from CONSPA_").append(dbId).append(" spa ")
        .append("inner join (select PLANHASH, SQLHASH, sum(TIMESECS) totalWaitTime ")
        .append("from CON_PLAN_SUM_").append(dbId).append(" where DATEHOUR >= :startTime and DATEHOUR < :endTime ")
        .append("and SQLHASH in (:sqlHashes) ")
        .append("group by PLANHASH, SQLHASH) ps ")
        .append("ON spa.PLAN_HASH_VALUE = ps.PLANHASH ")
        .append("inner join CONSPT_").append(dbId).append(" pt on spa.PLAN_HASH_VALUE = pt.PLAN_HASH_VALUE and pt.PIECE = 0 ")
        .append("where spa.ADVICE_TYPE = 'MI' ")
        .append("order by SQLHASH, PLANHASH, id");
    return buf.toString();
  }

  /**
   * Turns Oracle plan rows into steps on tables or indexes. A row is dropped when PlanUtils marks
   * its remarks as skipped, when its option matches %CLUSTER%, or when a non-empty
   * supported-option list has no matching pattern. It is also dropped when OBJECT_TYPE names
   * neither a table nor an index. Rows arrive ordered by SQL hash, plan hash and step ID, and the
   * lookup detection relies on that order.
   */
  private Map<Long, List<PlanStepData>> getOraclePlanStepData(Map<String, Object> paramMap) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getOraclePlanStepData")) {
      try {
        String sql = getOraclePlanStepDataSql(paramMap);

        // An empty list lets every option through except cluster options.
        List<String> supportedOptionList = IndexAnalysisUtils.getSupportedOptionsOracle(databaseId);
        logger.trace("Using these options for dbId: {}: {}", databaseId, supportedOptionList);

        ResultSetExtractor<Map<Long, List<PlanStepData>>> rse = rs -> {
          Map<Long, List<PlanStepData>> planIdMap = new HashMap<>();
          // Records whether the previous row that reached the end of the loop body was a TABLE
          // ACCESS. Rows that leave through continue do not update it.
          boolean prevTableAccess = false;
          while (rs.next()) {
            long sqlHash = rs.getLong("SQLHASH");
            long planHash = rs.getLong("PLANHASH");
            long waitSecs = rs.getLong("totalWaitTime");
            int stepNumber = rs.getInt("ID");
            String operation = rs.getString("OPERATION");
            String option = rs.getString("OPTIONS");
            long cardinality = rs.getLong("CARDINALITY");
            String objectOwner = rs.getString("OBJECT_OWNER");
            String objectName = rs.getString("OBJECT_NAME");
            String objectType = rs.getString("OBJECT_TYPE");
            String accessPredicates = rs.getString("ACCESS_PREDICATES");
            String filterPredicates = rs.getString("FILTER_PREDICATES");
            String remarks = rs.getString("REMARKS");
            Timestamp timestamp = rs.getTimestamp("TIMESTAMP");

            String tableName = null;
            String indexName = null;

            if (PlanUtils.isSkippedPlanStep(remarks)) {
              continue;
            }

            // Skip cluster access, and options not in the supported option list when that list is given
            boolean supportedOption = !StringUtils.wildCardMatch(option, "%CLUSTER%", true);
            // For example, option "RANGE SCAN" with a supported list of ["%SCAN%"] passes, while a
            // cluster option is rejected before the list is consulted.
            if (supportedOption && !supportedOptionList.isEmpty()) {
              supportedOption = supportedOptionList.stream().anyMatch(e -> StringUtils.wildCardMatch(option, e, true));
            }
            if (supportedOption) {

              // TABLE is tested first, so an object type containing both words counts as a table
              // step.
              if (objectType.toUpperCase().contains("TABLE")) {
                tableName = objectName;
              } else if (objectType.toUpperCase().contains("INDEX")) {
                indexName = objectName;
              } else {
                continue;
              }

              // Access and filter predicates each become one Predicate when they contain text; a
              // step with neither gets an empty list.
              List<Predicate> predicateList = new ArrayList<>();
              if (StringUtils.hasText(accessPredicates)) {
                predicateList.add(new Predicate(PredicateType.ACCESS, accessPredicates));
              }
              if (StringUtils.hasText(filterPredicates)) {
                predicateList.add(new Predicate(PredicateType.FILTER, filterPredicates));
              }

              // Flags a lookup when an INDEX operation directly follows a TABLE ACCESS row. For
              // example, step 3 "TABLE ACCESS" followed by step 4 "INDEX" sets lookupExist on step
              // 4.
              PlanStepData stepData = new PlanStepData.PlanStepDataBuilder(planHash, sqlHash)
                  .waitTimeInSecs(waitSecs)
                  .stepNumber(stepNumber)
                  .operation(operation)
                  .option(option)
                  .schemaName(objectOwner)
                  .tableName(tableName)
                  .indexName(indexName)
                  .lookupExist(("INDEX".equals(operation) && prevTableAccess))
                  .rows(cardinality)
                  .predicates(predicateList)
                  .timestamp(timestamp)
                  .build();

              List<PlanStepData> stepDataList = planIdMap.computeIfAbsent(planHash, h -> new ArrayList<>());
              stepDataList.add(stepData);
            }
            // Updated after the step is built, so the flag describes the row before the next one.
            prevTableAccess = "TABLE ACCESS".equals(operation);
          }
          return planIdMap;
        };
        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), paramMap);
          logger.trace("Plan Step Data SQL (Oracle):\n{}\n", sqlWithArgs);
        }
        return getNamedParameterJdbcTemplate().query(sql, paramMap, rse);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Builds the WHERE clause from what getPlanStepData put in the map: an OR group for operations
   * (the IN list plus one LIKE per pattern) and an AND group for owner exclusions. For example,
   * two operation patterns plus an exclusion list give "( OPERATION in (:operation) or OPERATION
   * like :operationWildcard0 or OPERATION like :operationWildcard1 ) and ( OBJECT_OWNER not in
   * (:exclude) )".
   */
  private String getOraclePlanStepDataSql(Map<String, Object> paramMap) {
    final Integer dbId = databaseId;
    // Keys are turned into :name placeholders. Their order follows HashMap iteration, which has no
    // effect because every term in a group is joined by the same operator.
    List<String> operationWildcardList = paramMap.keySet().stream().filter(key -> key.contains("operationWildcard")).map(key -> ":" + key).collect(Collectors.toList());
    List<String> excludeWildcardList = paramMap.keySet().stream().filter(key -> key.contains("excludeWildcard")).map(key -> ":" + key).collect(Collectors.toList());
    boolean hasOperations = hasData("operation", paramMap);
    boolean hasOperationWildcards = !operationWildcardList.isEmpty();
    boolean hasExclusions = hasData("exclude", paramMap);
    boolean hasExclusionWildcards = !excludeWildcardList.isEmpty();

    StringBuilder buf = new StringBuilder(2100);
    buf.append("select ps.PLANHASH, ps.SQLHASH, ps.totalWaitTime, pt.ID, pt.OPERATION, OPTIONS, ")
        .append("pt.OBJECT_OWNER, pt.OBJECT_NAME, pt.OBJECT_TYPE, pt.CARDINALITY, ")
        .append("pt.ACCESS_PREDICATES, pt.FILTER_PREDICATES, pt.REMARKS, pt.TIMESTAMP ")
        .append("from CONPT_").append(dbId).append(" pt ")
        .append("inner join ").append('(')
        .append("select PLANHASH, SQLHASH, sum(TIMESECS) totalWaitTime ")
        .append("from CON_PLAN_SUM_").append(dbId).append(" where DATEHOUR >= :startTime and DATEHOUR < :endTime ")
        .append("and SQLHASH in (:sqlHashes) ")
        .append("group by PLANHASH, SQLHASH").append(") ps ")
        .append("ON pt.PLAN_HASH_VALUE = ps.PLANHASH ")
        .append("where ");
    if (hasOperations || hasOperationWildcards) {
      buf.append("( ");
      if (hasOperations) {
        buf.append("OPERATION in (:operation) ");
      }
      if (hasOperationWildcards) {
        for (int i = 0; i < operationWildcardList.size(); i++) {
          // The connector is written before every term except the first one in the group.
          if (hasOperations || i > 0) {
            buf.append(" or ");
          }
          String wildcard = operationWildcardList.get(i);
          buf.append("OPERATION like ").append(wildcard);
        }
      }
      buf.append(" ) ");
      if (hasExclusions || hasExclusionWildcards) {
        buf.append(" and ");
      }
    }
    // Exclusions are ANDed because a row must avoid every excluded owner and every excluded
    // pattern.
    if (hasExclusions || hasExclusionWildcards) {
      buf.append("( ");
      if (hasExclusions) {
        buf.append("OBJECT_OWNER not in (:exclude) ");
      }
      if (hasExclusionWildcards) {
        for (int i = 0; i < excludeWildcardList.size(); i++) {
          if (hasExclusions || i > 0) {
            buf.append(" and ");
          }
          String wildcard = excludeWildcardList.get(i);
          buf.append("OBJECT_OWNER not like ").append(wildcard);
        }
      }
      buf.append(" ) ");
    }

    buf.append("order by ps.SQLHASH, ps.PLANHASH, pt.ID");

    return buf.toString();
  }

  /**
   * True only for a non-empty List. A missing key, a null value or a non-List value counts as no
   * data, so a null list from the IndexAnalysisUtils maps simply drops that clause.
   */
  private boolean hasData(String key, Map<String, Object> paramMap) {
    Object value = paramMap.get(key);
    if (value instanceof List) {
      return !((List<?>) value).isEmpty();
    } else {
      return false;
    }
  }

  /**
   * Persists one analysis run, stamped with timestamp, and the order of steps matters. New
   * predicates are computed against the repository before anything is written. Object IDs are then
   * loaded and extended. Only after that are scores and table summaries written, because both
   * store TABLE_ID values taken from that ID map.
   */
  @Override
  public void insertIndexAnalysisData(List<PlanStepDataScore> planStepDataScoreList, List<TableSummary> tableSummaryList, Date timestamp) {
    List<PredicateObject> predicates = getPlanPredicatesToAdd(planStepDataScoreList);

    // Get a map of the database objects and their IDs. We will need them to save the IDs rather than object name strings.
    Map<ObjectName, Long> fqCacheMap = getFqObjects();

    // Add new ObjectNames and IDs to the map
    fqCacheMap = insertFqObjects(planStepDataScoreList, fqCacheMap);

    // Store the index analysis scores
    insertScoreData(planStepDataScoreList, timestamp, fqCacheMap);

    // Store the plan predicates
    insertPlanPredicates(predicates);

    // Store the table summary data
    insertTableSummaryData(tableSummaryList, timestamp, fqCacheMap);
  }

  /**
   * Store the index analysis scores
   *
   * @param planStepDataScoreList a List of PlanStepData with their associated score
   * @param timestamp the timestamp to use for the collection
   * @param fqCacheMap the cache collection of ObjectNames and their IDs
   */
  private void insertScoreData(List<PlanStepDataScore> planStepDataScoreList, Date timestamp, Map<ObjectName, Long> fqCacheMap) {
    //Need to filter out duplicate PlanStepDataScore elements.
    List<PlanStepData> planStepDataList = new ArrayList<>();
    // A single pass produces three lists: steps to insert, the score rows that match them index
    // for index, and steps left out because their object has no ID.
    List<PlanStepDataScore> planStepDataScoreInsertList = new ArrayList<>();
    List<PlanStepData> excludeReasonPlanStepData = new ArrayList<>();
    // The dedup key is plan hash plus step number. The first score seen for a pair wins, so the
    // batch never carries two rows for the same step.
    Set<PlanHashStepNumber> duplicateCheckSet = new HashSet<>();
    planStepDataScoreList.forEach(e -> {
      PlanHashStepNumber ph = new PlanHashStepNumber(e.getPlanStepData().getPlanHash(), e.getPlanStepData().getStepNumber());
      if (!duplicateCheckSet.contains(ph)) {
        duplicateCheckSet.add(ph);
        PlanStepData planStepData = e.getPlanStepData();
        // An index step is stored under its table's ID, so it is kept whenever the table name has
        // an ID, even if the index name has none. A table step needs its own name mapped.
        boolean goodCacheHit = fqCacheMap.containsKey(planStepData.getObjectName());
        if (planStepData.isIndexStep()) {
          goodCacheHit = fqCacheMap.containsKey(planStepData.getTableObjectName());
        }
        if (goodCacheHit) {
          planStepDataList.add(planStepData);
          planStepDataScoreInsertList.add(e);
        } else {
          excludeReasonPlanStepData.add(planStepData);
        }
      }
    });

    if (!excludeReasonPlanStepData.isEmpty()) {
      logger.info("Ignoring the following PlanStepData due to missing fqCacheMap entries: {}", excludeReasonPlanStepData);
    }

    if (!planStepDataList.isEmpty()) {
      // Has 14 placeholders, bound in order by setScoreValues.
      String sql = "INSERT INTO CON_INDEX_ANALYSIS_" + databaseId + " (D,SQLHASH,PLANHASH,STEP_NUMBER,SCORE,TABLE_ID,STEP_OPERATION,STEP_OPTION,STEP_ROWS,PRED_WARNINGS_FLAG,LOOKUP_FLAG,SPOOL_FLAG,PARALLEL_FLAG,INDEX_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      Timestamp ts = Timestamp.from(timestamp.toInstant());
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".insertScoreData")) {
        try {
          // The batch reads planStepDataScoreInsertList rather than the input list, so filtered
          // and duplicate entries never reach the database.
          int[] updateCounts = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize() {
              return planStepDataScoreInsertList.size();
            }

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
              PlanStepDataScore planStepDataScore = planStepDataScoreInsertList.get(i);
              setScoreValues(ps, planStepDataScore, ts, fqCacheMap);
            }
          });
          verifyBatchInsertResults(updateCounts, planStepDataScoreInsertList.size());
        } catch (Exception ex) {
          // Try inserting the rows individually
          logger.warn("Batch Inserts failed for CON_INDEX_ANALYSIS_{}, will insert 1 at a time.{}", databaseId, ex);
          // Same row-by-row retry as the other inserts: duplicate keys are logged at trace, other
          // failures are logged as errors, and the loop continues.
          for (PlanStepDataScore planStepDataScore : planStepDataScoreInsertList) {
            try {
              getJdbcTemplate().update(sql, ps -> setScoreValues(ps, planStepDataScore, ts, fqCacheMap));
            } catch (Exception e) {
              if (isDupKeyError(e)) {
                logger.trace("Insert failed for CON_INDEX_ANALYSIS_{}: {}", databaseId, planStepDataScore, e);
              } else {
                logger.error("Insert failed for CON_INDEX_ANALYSIS_{}: {}", databaseId, planStepDataScore, e);
              }
            }
          }
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
  }

  /**
   * Binds one CON_INDEX_ANALYSIS row. For an index step, INDEX_ID comes from the index name and
   * TABLE_ID from its table; for a table step, INDEX_ID is bound as NULL.
   */
  private void setScoreValues(PreparedStatement ps, PlanStepDataScore planStepDataScore, Timestamp timestamp, Map<ObjectName, Long> fqCacheMap) throws SQLException {
    PlanStepData planStepData = planStepDataScore.getPlanStepData();
    Long tableId;
    Long indexId = null;

    // Get the FQ object ID
    if (planStepData.isIndexStep()) {
      indexId = fqCacheMap.get(planStepData.getObjectName());
      tableId = fqCacheMap.get(planStepData.getTableObjectName());
    } else {
      tableId = fqCacheMap.get(planStepData.getObjectName());
    }

    ps.setTimestamp(1, timestamp);
    ps.setLong(2, planStepData.getSqlHash());
    ps.setLong(3, planStepData.getPlanHash());
    ps.setInt(4, planStepData.getStepNumber());
    // Scores are rounded up to whole numbers, so 12.1 is stored as 13.0.
    ps.setDouble(5, Math.ceil(planStepDataScore.getScore()));
    ps.setLong(6, tableId);
    ps.setString(7, planStepData.getOperation());
    // setObject with an explicit SQL type lets a missing option, and a missing index ID at
    // parameter 14, be bound as typed NULLs.
    ps.setObject(8, planStepData.getOption().orElse(null), Types.VARCHAR);
    ps.setLong(9, planStepData.getRows());
    // Booleans are stored as the characters 'Y' or 'N'.
    ps.setString(10, planStepData.isPredicateWarningsExist() ? "Y" : "N");
    ps.setString(11, planStepData.isLookupExist() ? "Y" : "N");
    ps.setString(12, planStepData.isSpoolExist() ? "Y" : "N");
    ps.setString(13, planStepData.isParallelExists() ? "Y" : "N");
    ps.setObject(14, indexId, Types.BIGINT);
  }

  /**
   * Collects the predicates to store, one per plan hash, step number and predicate type, then
   * drops any whose key already exists in CON_PLAN_PREDICATES. Existing rows are matched by key
   * only, so a stored predicate is never replaced, even if its text has changed. An empty input
   * returns an empty list without running a query.
   */
  private List<PredicateObject> getPlanPredicatesToAdd(List<PlanStepDataScore> planStepDataScoreList) {
    if (!planStepDataScoreList.isEmpty()) {
      // Build a Distinct Set of the PredicateObjects to insert
      Set<Long> planHashSet = new HashSet<>();
      Map<String, PredicateObject> predicateMap = new HashMap<>();
      for (PlanStepDataScore planStepDataScore : planStepDataScoreList) {
        PlanStepData planStepData = planStepDataScore.getPlanStepData();
        List<Predicate> predicates = planStepData.getPredicates();
        planHashSet.add(planStepData.getPlanHash());
        for (Predicate predicate : predicates) {
          PredicateObject predicateObject = new PredicateObject(planStepData.getPlanHash(), planStepData.getStepNumber(), predicate.getType().getDbValue(), predicate.getValue());
          // putIfAbsent keeps the first text seen for a key, so a second predicate of the same
          // type on the same step is dropped.
          predicateMap.putIfAbsent(predicateObject.getKey(), predicateObject);
        }
      }

      // Get the existing predicates for the given Plan Hashes
      Map<String, PredicateObject> existingPredicates = getPredicates(planHashSet);

      // Get the list of new predicates
      return predicateMap.values().stream().filter(predicate -> !existingPredicates.containsKey(predicate.getKey())).distinct().collect(Collectors.toList());
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Store the plan predicates
   *
   * @param predicatesToAdd the predicates to add
   */
  private void insertPlanPredicates(List<PredicateObject> predicatesToAdd) {
    // Inserts the new predicates, using the same batch-then-row-by-row pattern as the other
    // inserts.
    if (!predicatesToAdd.isEmpty()) {
      // Add the PlanPredicates to the CON_PLAN_PREDICATES table
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".insertPlanPredicates")) {
        String sql = "INSERT INTO CON_PLAN_PREDICATES_" + databaseId + " (PLANHASH,STEP_NUMBER,PTYPE,PTEXT) VALUES (?,?,?,?)";
        try {
          // Insert Plan Predicates
          int[] updateCounts = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize() {
              return predicatesToAdd.size();
            }

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
              PredicateObject predicate = predicatesToAdd.get(i);
              setPredicateValues(ps, predicate);
            }
          });
          verifyBatchInsertResults(updateCounts, predicatesToAdd.size());
        } catch (Exception ex) {
          // Try inserting the rows individually
          logger.warn("Batch Inserts failed for CON_PLAN_PREDICATES_{}, will insert 1 at a time.{}", databaseId, ex.toString());
          for (PredicateObject predicate : predicatesToAdd) {
            try {
              getJdbcTemplate().update(sql, ps -> setPredicateValues(ps, predicate));
            } catch (Exception e) {
              if (isDupKeyError(e)) {
                logger.trace("Insert failed for CON_PLAN_PREDICATES_{}: {}", databaseId, predicate, e);
              } else {
                logger.error("Insert failed for CON_PLAN_PREDICATES_{}: {}", databaseId, predicate, e);
              }
            }
          }
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
  }

  /**
   * Loads the keys of stored predicates for the given plans. Text is not selected, so the returned
   * PredicateObjects carry null text and serve only for key comparison. The only caller passes a
   * non-empty set, which the IN list needs.
   */
  private Map<String, PredicateObject> getPredicates(Collection<Long> planHashes) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getPredicates")) {
      try {
        // Get the list of predicates
        String sql = "select PLANHASH, STEP_NUMBER, PTYPE from CON_PLAN_PREDICATES_" + databaseId + " where PLANHASH in (:planHashes)";
        Map<String, Object> params = new HashMap<>();
        params.put("planHashes", planHashes);

        Map<String, PredicateObject> existingPredicates = new HashMap<>();

        getNamedParameterJdbcTemplate().query(sql, params, rs -> {
          long planHash = rs.getLong("PLANHASH");
          int stepNumber = rs.getInt("STEP_NUMBER");
          String type = rs.getString("PTYPE");

          PredicateObject predicate = new PredicateObject(planHash, stepNumber, type, null);
          existingPredicates.putIfAbsent(predicate.getKey(), predicate);
        });
        return existingPredicates;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  private void setPredicateValues(PreparedStatement ps, PredicateObject predicate) throws SQLException {
    ps.setLong(1, predicate.planHash);
    ps.setLong(2, predicate.stepNumber);
    ps.setString(3, predicate.type);
    // Predicate text is shortened by StringUtils.ellipsis with a limit of 1995 before it is bound.
    ps.setString(4, StringUtils.ellipsis(predicate.text, 1995));
  }

  /**
   * Add the Table Summary data to the repository DB
   *
   * @param tableSummaryList the list of Table Summary data
   * @param timestamp the timestamp of the data
   */
  private void insertTableSummaryData(List<TableSummary> tableSummaryList, Date timestamp, Map<ObjectName, Long> fqCacheMap) {
    // Writes one CON_IA_TABLE_SUMMARY row per table whose name has an ID in fqCacheMap; tables
    // without an ID are logged and skipped. A null or empty list does nothing.
    if (tableSummaryList != null && !tableSummaryList.isEmpty()) {
      List<TableSummary> tableSummaryInsertList = tableSummaryList.stream().filter(e -> fqCacheMap.containsKey(e.getTableName())).collect(Collectors.toList());
      if (tableSummaryInsertList.size() != tableSummaryList.size()) {
        List<TableSummary> excludeReasonTableSummaryList = new ArrayList<>(tableSummaryList);
        // removeAll relies on TableSummary equality to find the skipped rows for the log message.
        excludeReasonTableSummaryList.removeAll(tableSummaryInsertList);
        logger.info("Ignoring the following TableSummary rows due to missing fqCacheMap entries: {}", excludeReasonTableSummaryList);
      }
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".insertTableSummaryData")) {
        String sql = "insert into CON_IA_TABLE_SUMMARY_" + databaseId + " (D, TABLE_ID, TABLE_SCORE, TABLE_ALARMS_SCORE_PCT, ALARMLEVEL, TABLE_ROW_COUNT) values (?, ?, ?, ?, ?, ?)";
        Timestamp ts = new Timestamp(timestamp.getTime());
        try {
          int[] updateCounts = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
              TableSummary tableSummaryObject = tableSummaryInsertList.get(i);
              setTableSummaryValues(ps, tableSummaryObject, ts, fqCacheMap);
            }

            public int getBatchSize() {
              return tableSummaryInsertList.size();
            }
          });
          this.verifyBatchInsertResults(updateCounts, tableSummaryInsertList.size());
        } catch (Exception ex) {
          // Try inserting the rows individually
          logger.warn("Batch Inserts failed for CON_IA_TABLE_SUMMARY_{}, will insert 1 at a time.{}", databaseId, ex.toString());
          for (TableSummary tableSummary : tableSummaryInsertList) {
            try {
              getJdbcTemplate().update(sql, ps -> {
                setTableSummaryValues(ps, tableSummary, ts, fqCacheMap);
              });
            } catch (Exception e) {
              if (isDupKeyError(e)) {
                logger.trace("Insert failed for CON_IA_TABLE_SUMMARY_{}: {}", databaseId, tableSummary, e);
              } else {
                logger.error("Error occurred inserting row into CON_IA_TABLE_SUMMARY_{}: {}", databaseId, tableSummary, e);
              }
            }
          }
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
  }

  /**
   * Binds values only when the table has an ID; the caller has already filtered on the same
   * lookup.
   */
  private void setTableSummaryValues(PreparedStatement ps, TableSummary tableSummary, Timestamp timestamp, Map<ObjectName, Long> fqCacheMap) throws SQLException {
    Long fqId = fqCacheMap.get(tableSummary.getTableName());
    if (fqId != null) {
      ps.setTimestamp(1, timestamp);
      ps.setLong(2, fqId);
      // Scores are rounded up to one decimal place through BigDecimal with CEILING, so 3.21
      // becomes 3.3 and 4.0 stays 4.0.
      ps.setDouble(3, new BigDecimal(tableSummary.getTableScore()).setScale(1, RoundingMode.CEILING).doubleValue());
      ps.setDouble(4, new BigDecimal(tableSummary.getTableAlarmScorePct()).setScale(1, RoundingMode.CEILING).doubleValue());
      ps.setString(5, tableSummary.getAlarmLevel().toString());
      ps.setLong(6, tableSummary.getTableRowCount());
    }
  }

  /**
   * Insert the Fully Qualified database objects into the repository DB
   *
   * @param planStepDataScoreList the list of score data with PlanStepData
   * @param cache the cache collection of ObjectNames and their IDs
   * @return the updated cache collection including the new object names and their IDs
   */
  private Map<ObjectName, Long> insertFqObjects(List<PlanStepDataScore> planStepDataScoreList, Map<ObjectName, Long> cache) {
    final Integer dbId = databaseId;
    // The new names are each step's own object name plus the table name of each index step, minus
    // names already in the cache. The Set removes duplicates across steps.
    Set<ObjectName> objectNameSet = planStepDataScoreList.stream().map(PlanStepDataScore::getPlanStepData).map(PlanStepData::getObjectName).filter(e -> !cache.containsKey(e)).collect(Collectors.toSet());
    objectNameSet.addAll(planStepDataScoreList.stream().map(PlanStepDataScore::getPlanStepData).filter(PlanStepData::isIndexStep)
        .map(PlanStepData::getTableObjectName).filter(e -> !cache.containsKey(e)).distinct().collect(Collectors.toList()));
    final Map<ObjectName, Long> idMap = new HashMap<>();
    // The batch size is fixed before the batch runs, and objectNameList gives setValues a stable
    // index order over the set.
    final int batchSize = objectNameSet.size();
    if (batchSize > 0) {
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".insertFqObjects")) {
        List<ObjectName> objectNameList = new ArrayList<>(objectNameSet);
        String sql = "insert into CON_FQ_OBJECT_" + dbId + " (ID, OTYPE, ODATABASE, OSCHEMA, ONAME, OINDEX_TABLE) values (?, ?, ?, ?, ?, ?)";
        try {
          int[] updateCounts = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            public int getBatchSize() {
              return batchSize;
            }

            public void setValues(PreparedStatement ps, int i) throws SQLException {
              ObjectName objectName = objectNameList.get(i);
              // IDs are drawn from keyGeneratorDao as each row is bound, so idMap fills while the
              // batch is being prepared.
              Long id = setFqValues(ps, objectName);
              idMap.put(objectName, id);
            }
          });
          verifyBatchInsertResults(updateCounts, batchSize);
        } catch (Exception ex) {
          // Try inserting the rows individually
          logger.warn("Batch Inserts failed for CON_FQ_OBJECT_{}, will insert 1 at a time.{}", databaseId, ex.toString());
          // IDs recorded during the failed batch are discarded, and each retried row draws a fresh
          // ID. A row that fails, including on a duplicate key, gets no entry, so its name stays
          // unmapped. insertScoreData and insertTableSummaryData later skip the steps and
          // summaries that need that name.
          idMap.clear();
          for (ObjectName objectName : objectNameList) {
            try {
              FqPreparedStatementSetter ps = new FqPreparedStatementSetter(objectName);
              getJdbcTemplate().update(sql, ps);
              // The ID is read back from the setter, because JdbcTemplate.update returns only a
              // row count.
              idMap.put(objectName, ps.getId());
            } catch (Exception e) {
              if (isDupKeyError(e)) {
                logger.trace("Insert failed for CON_FQ_OBJECT_{}: {}", databaseId, objectName, e);
              } else {
                logger.error("Error occurred inserting row into CON_FQ_OBJECT_{}: {}", databaseId, objectName, e);
              }
            }
          }
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
    // cache is the map from getFqObjects; it is updated in place and also returned.
    if (!idMap.isEmpty()) {
      cache.putAll(idMap);
    }
    return cache;
  }

  /**
   * Carries the ID drawn while binding a single insert back to insertFqObjects, because
   * PreparedStatementSetter returns nothing.
   */
  private class FqPreparedStatementSetter implements PreparedStatementSetter {
    Long id;
    ObjectName objectName;

    private FqPreparedStatementSetter(ObjectName objectName) {
      this.objectName = objectName;
    }

    @Override
    public void setValues(PreparedStatement ps) throws SQLException {
      id = setFqValues(ps, objectName);
    }

    private Long getId() {
      return id;
    }
  }

  /**
   * Binds one CON_FQ_OBJECT row and returns the new ID. For an index, ONAME holds the index name
   * and OINDEX_TABLE holds its table. For a table, ONAME holds the table name and OINDEX_TABLE
   * holds a single space.
   */
  private Long setFqValues(PreparedStatement ps, ObjectName objectName) throws SQLException {
    Long id = getFqNextId();
    ps.setLong(1, id);
    ps.setString(2, objectName.isIndex() ? "I" : "T");
    // The database name is stored only when it differs from the schema name. The Optionals are
    // compared as wholes, so two empty Optionals also count as equal and nothing is stored.
    String db = objectName.getDatabaseName().equals(objectName.getSchemaName()) ? null : objectName.getDatabaseName().orElse(null);
    // Nulls and empty strings are written as a single space, and getFqObjects reads blanks back as
    // null. This way a stored name maps to the same ObjectName key when it is reloaded.
    ps.setString(3, setEmptyValue(db));
    ps.setString(4, setEmptyValue(objectName.getSchemaName().orElse(null)));
    ps.setString(5, setEmptyValue(objectName.isIndex() ? objectName.getIndexName().orElse(null) : objectName.getTableName()));
    ps.setString(6, setEmptyValue(objectName.isIndex() ? objectName.getTableName() : null));
    return id;
  }

  /**
   * Get the next ID to use when inserting a new row in the CON_FQ_OBJECT table
   *
   * @return the next ID to use
   */
  private Long getFqNextId() {
    return keyGeneratorDao.generateKey("CON_FQ_OBJECT");
  }

  /**
   * Get a cache collection of the fully qualified database object names and their IDs in the repository DB
   *
   * @return the collection of FQ Object Names and their IDs
   */
  private Map<ObjectName, Long> getFqObjects() {
    // Loads every object of this database into a map from ObjectName to ID, taking a permit for
    // the read. The constructor arguments follow the layout written by setFqValues. An 'I' row
    // rebuilds (database, schema, table from OINDEX_TABLE, index from ONAME); any other row
    // rebuilds (database, schema, table, null).
    String sql = "select ID, OTYPE, ODATABASE, OSCHEMA, ONAME, OINDEX_TABLE from CON_FQ_OBJECT_" + databaseId;
    Map<ObjectName, Long> cache = new HashMap<>();
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getFqObjects")) {
      try {
        getJdbcTemplate().query(sql, rs -> {
          String objectType = rs.getString("OTYPE");
          Long id = rs.getLong("ID");
          String databaseName = getEmptyValue(rs.getString("ODATABASE"));
          String schemaName = getEmptyValue(rs.getString("OSCHEMA"));
          String name = getEmptyValue(rs.getString("ONAME"));
          String indexTable = getEmptyValue(rs.getString("OINDEX_TABLE"));
          ObjectName objectName;
          if ("I".equals(objectType)) {
            objectName = new ObjectName(databaseName, schemaName, indexTable, name);
          } else {
            objectName = new ObjectName(databaseName, schemaName, name, null);
          }
          cache.put(objectName, id);
        });
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
    return cache;
  }

  /**
   * Replaces a blank string with a null
   *
   * @param value the value to check
   * @return null if the value is blank, otherwise the same value
   */
  private String getEmptyValue(String value) {
    // Reverses setEmptyValue when rows are read back. Whitespace-only values also become null, not
    // just the single space.
    return value != null && value.trim().isEmpty() ? null : value;
  }

  /**
   * Replaces a null or empty string with a single space
   *
   * @param value the value to check
   * @return a single space if the value is null or empty, otherwise the same value
   */
  private String setEmptyValue(String value) {
    return StringUtils.isEmpty(value) ? " " : value;
  }

  /**
   * A CON_PLAN_PREDICATES row. It is also used as a plain key holder when comparing against rows
   * already stored.
   */
  private static class PredicateObject {
    private final long planHash;
    private final int stepNumber;
    private final String type;
    private final String text;

    /**
     * A predicate object to add to the database
     *
     * @param planHash the plan hash
     * @param stepNumber the step number
     * @param type the type
     * @param text the text, can be null in certain cases, for example when getting a list of predicates already in the database
     */
    PredicateObject(long planHash, int stepNumber, String type, String text) {
      this.planHash = planHash;
      this.stepNumber = stepNumber;
      this.type = type;
      this.text = text;
    }

    /**
     * Identity of a predicate for deduplication: plan hash 123, step 4 and type value X give
     * "123..4..X". Text is not part of the key.
     */
    private String getKey() {
      return planHash + ".." + stepNumber + ".." + type;
    }
  }

  /**
   * Counts the distinct days, after truncating IEDX to the day, that CONTT holds since midnight
   * yesterday, and returns true only when the count is exactly two. The table name uses the
   * databaseId argument, not the field.
   */
  @Override
  public boolean haveIndexAnalysisData(Integer databaseId) {
    String dateTimeTruncation = getSqlTranslator().getDateTruncationPhrase("IEDX", DateTruncationType.DAY);
    // Start of yesterday in the JVM's default time zone. With rows for today as well, the expected
    // count is 2.
    Timestamp data24hrsAgo = Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay());
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".haveIndexAnalysisData")) {
      try {
        // CONTT needs 2 distinct days of data
        StringBuilder buf = new StringBuilder();
        buf.append("select count(distinct ").append(dateTimeTruncation).append(')')
            .append(" from CONTT_").append(databaseId).append(" where IEDX > ?");
        int count = getJdbcTemplate().queryForObject(buf.toString(), Integer.class, data24hrsAgo);

        if (logger.isTraceEnabled()) {
          String sql = SQLUtils.getSqlString(buf.toString(), new Object[]{data24hrsAgo}, getRepositoryDatabaseType());
          logger.trace("Has Index Analysis Data SQL:\n{}\n", sql);
          logger.trace("Returned: {}", count);
        }

        // Exactly two means rows for yesterday and today. Data on one day only, or on more than
        // two days, returns false.
        return count == 2;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Chooses the tables for churn polling. It takes the top CHURN_POLL_NUMBER_OF_TABLES tables by
   * summed TABLE_SCORE over the last CHURN_POLL_NUMBER_OF_DAYS days, counted back from the latest
   * CONTT collection. It adds tables first analysed within CHURN_POLL_NUMBER_OF_NEW_TABLE_DAYS of
   * now. The union of IDs is joined to CON_FQ_OBJECT to get names.
   */
  @Override
  public List<TableObject> getChurnPollTables() {
    int maxTables = parameterService.getDatabaseParameterValue(databaseId, Parameter.CHURN_POLL_NUMBER_OF_TABLES).getInteger();
    int maxDays = parameterService.getDatabaseParameterValue(databaseId, Parameter.CHURN_POLL_NUMBER_OF_DAYS).getInteger();
    // Either parameter set to zero turns churn polling off without taking a permit or running a
    // query.
    if (maxTables == 0 || maxDays == 0) {
      logger.trace("Ignoring churn poll, CHURN_POLL_NUMBER_OF_TABLES or CHURN_POLL_NUMBER_OF_DAYS is set to 0");
      return Collections.emptyList();
    } else if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getChurnPollTables")) {
      try {
        // Get the most recent date of data collection; 
        // We can't be sure CONTT_{dbId} has an entry for today's date
        String dateExpr = getSqlTranslator().subtractDay("MAX(IEDX)", maxDays);
        // The window is anchored on MAX(IEDX), not on the current time. For example, a latest
        // collection on the 10th with maxDays 3 selects summaries dated after the 7th.
        String sqlEntry = "select " + dateExpr + " from CONTT_${dbId}";
        // Get the top N scored tables for the specified time period
        // where D > (DateExpr) instead of D = CONTT_{dbId}.maxD in case we don't have data for every hour
        String scoreQuery = "select TABLE_ID from CON_IA_TABLE_SUMMARY_${dbId} s where D > (" + sqlEntry + ") group by TABLE_ID order by sum(TABLE_SCORE) DESC";
        // The SQL translator wraps scoreQuery in the repository dialect's top-N syntax.
        String topN = getSqlTranslator().createTopNFilterQuery(scoreQuery, maxTables);
        // On MySQL the top-N query is wrapped in a derived table, so the left side of the union is
        // a plain select.
        if (DatabaseType.MYSQL == getRepositoryDatabaseType()) {
          topN = "select TABLE_ID from (" + topN + ") a";
        }

        // This subquery brings in tables first seen within CHURN_POLL_NUMBER_OF_NEW_TABLE_DAYS
        String newTablesQuery = "select TABLE_ID from (select TABLE_ID, MIN(D) MIN_D from CON_INDEX_ANALYSIS_" + databaseId + " group by TABLE_ID having MIN(D) >= " + getNewTableDays() + " ) b";

        // Union of top ranked table scores and new tables
        String combinedTables = topN + " union " + newTablesQuery;

        // Get the table names from FQ Objects for the top tables and the new tables
        String sql = StrSubstitutor.replace("select t.TABLE_ID, o.ODATABASE, o.OSCHEMA, o.ONAME "
            + "from CON_FQ_OBJECT_${dbId} o "
            + "join (" + combinedTables + ") t on t.TABLE_ID = o.ID ", Map.of("dbId", databaseId.toString()));

        ResultSetExtractor<List<TableObject>> rse = rs -> {
          List<TableObject> tableObjectList = new ArrayList<>();
          while (rs.next()) {
            long tableId = rs.getLong("TABLE_ID");
            String databaseName = rs.getString("ODATABASE");
            String schemaName = rs.getString("OSCHEMA");
            String objectName = rs.getString("ONAME");
            tableObjectList.add(new TableObject(tableId, databaseName, schemaName, objectName));
          }

          return tableObjectList;
        };
        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, null, getRepositoryDatabaseType());
          logger.trace("getChurnPollTables SQL:\n{}\n", sqlWithArgs);
        }
        List<TableObject> tableObjectList = getJdbcTemplate().query(sql, rse);

        logger.trace("getChurnPollTables() Returned: {}", tableObjectList);

        return tableObjectList;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Returns a SQL expression for now minus the configured number of days. It uses sysdate on
   * Oracle, NOW() on MySQL, and GETDATE() on any other repository type.
   */
  private String getNewTableDays() {
    int maxNewTableDays = parameterService.getDatabaseParameterValue(databaseId, Parameter.CHURN_POLL_NUMBER_OF_NEW_TABLE_DAYS).getInteger();
    if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
      return getSqlTranslator().subtractDay("sysdate", maxNewTableDays);
    } else if (getRepositoryDatabaseType() == DatabaseType.MYSQL) {
      return getSqlTranslator().subtractDay("NOW()", maxNewTableDays);
    } else {
      return getSqlTranslator().subtractDay("GETDATE()", maxNewTableDays);
    }
  }

  /**
   * Stores one churn poll using two alternating snapshot tables. determineChurnTableNumber picks
   * the table to overwrite (the empty or older one) and returns the newest date in the other. If
   * the gap since that date exceeds the reset window, both snapshots are cleared and this poll
   * becomes the only baseline. Otherwise the chosen table is replaced and insertChurnDiff writes
   * per-object deltas against the other table. Errors are logged, not thrown.
   */
  @Override
  public void insertChurnPollData(List<ChurnData> churnDataList) {
    if (!churnDataList.isEmpty()) {
      // The first row's timestamp stands for the whole poll when checking the gap.
      Timestamp currentDate = churnDataList.get(0).getTimestamp();
      synchronized (churnTableLock) {
        ChurnTableNumber churnTableNumber;
        try {
          churnTableNumber = determineChurnTableNumber();
          if (resetBaselines(churnTableNumber.latestDiffDate, currentDate)) {
            // If this poll data is outside the diff window, truncate both Diff tables and use this data as baseline
            truncateChurnDiffTable(1);
            truncateChurnDiffTable(2);
            insertChurnDiffTable(churnTableNumber.tableNum, churnDataList);
          } else {
            // On the very first poll both tables are empty, so T1 is chosen with no previous date
            // and no reset happens. T1 is filled, and the diff joins against an empty T2, so no
            // rows are inserted. The second poll then fills T2 and produces the first deltas.
            truncateChurnDiffTable(churnTableNumber.tableNum);
            insertChurnDiffTable(churnTableNumber.tableNum, churnDataList);
            insertChurnDiff(churnTableNumber.tableNum);
          }
        } catch (Exception ex) {
          logger.error("Error inserting Churn Poll Data.", ex);
        }
      }
    }
  }

  /*
   * If window between current date and previous date (CHURN_POLL_RESET_BASELINES_HOURS) has grown too large, we can't trust it, so it can be reset.
   */
  private boolean resetBaselines(Timestamp previousDate, Timestamp currentDate) {
    // True when currentDate is more than CHURN_POLL_RESET_BASELINES_HOURS after previousDate. For
    // example, 24 hours gives 86,400,000 ms, and polls at 10:00 one day and 12:00 the next are 26
    // hours apart, so the baselines reset. A null date on either side never causes a reset.
    int resetWindowHours = parameterService.getDatabaseParameterValue(databaseId, Parameter.CHURN_POLL_RESET_BASELINES_HOURS).getInteger();
    // The long literals keep the multiplication in long arithmetic, so large hour values cannot
    // overflow an int.
    long resetWindowMillis = resetWindowHours * 60L * 60L * 1000L;

    boolean reset = false;
    if (currentDate != null && previousDate != null) {
      // If the current date is outside a check window, reset the stored diffs
      reset = currentDate.getTime() - previousDate.getTime() > resetWindowMillis;
      if (reset && logger.isTraceEnabled()) {
        String diffTime = DateTimeUtils.dateDifferenceInTime(previousDate.getTime(), currentDate.getTime(), false, true);
        logger.trace("Time between current data and previous data is greater than {} hours, reset baselines. {}", resetWindowHours, diffTime);
      }
    }

    return reset;
  }

  /**
   * Finds, for each owner/index pair, the latest DATEHOUR of a plan that used the index, looking
   * only after the earliest CONTT collection time. Pairs with no such plan are returned flagged as
   * unused, with that earliest time. Results are cached by request content.
   */
  @Override
  public List<IndexLastUsed> getDBIndexLastUsed(Collection<IndexLastUsed> indexLastUsedList, DatabaseType dbType) {
    if (indexLastUsedList == null || indexLastUsedList.isEmpty()) {
      logger.warn("Ignoring index last used query because there indexLastUsedList is null or empty");
      return Collections.emptyList();
    } else {
      String indxPlanTableName = null;
      String ObjColumnName = "";
      String indexColumnName = "";
      String operationColumnName = "";
      // Each monitored database type keeps plan rows in its own table, with its own column names
      // for owner, index and operation. Any other type leaves the table name null and the column
      // names empty.
      switch (dbType) {
        case ORACLE:
          indxPlanTableName = "CONPT_" + databaseId;
          ObjColumnName = "OBJECT_OWNER";
          indexColumnName = "OBJECT_NAME";
          operationColumnName = "OBJECT_TYPE";
          break;
        case MYSQL:
          indxPlanTableName = "CONMPT_" + databaseId;
          ObjColumnName = "DATABASE_NAME";
          indexColumnName = "INDEX_NAME";
          operationColumnName = "OPERATION";
          break;
        case POSTGRESQL:
          indxPlanTableName = "CONPPT_" + databaseId;
          ObjColumnName = "SCHEMA_NAME";
          indexColumnName = "INDEX_NAME";
          operationColumnName = "OPERATION";
          break;
        default:
          logger.debug("This logic of Last used Index collection is not supported for any other database type");
          break;
      }
      // Build a cache key hash based on unique index owner name and index name combo's provided in indexLastUsedList
      Integer keyHash = buildCacheKeyHash(indexLastUsedList);
      // On a cache hit, do not retrieve last used data again
      List<IndexLastUsed> cachedIndexLastUsedList = indexLastUsedCache.get(keyHash);
      // A cache hit returns the same list instance that was stored, without taking a permit.
      if (cachedIndexLastUsedList != null) {
        return cachedIndexLastUsedList;
      }
      if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getDBIndexLastUsed")) {
        try {
          //Build the where clause based on unique index owner name and index name combo's provided in indexLastUsedList
          StringBuilder whereClause = new StringBuilder();
          List<Object> whereClauseValues = new ArrayList<>();
          // Pairs with an empty owner or name add no term. Each kept pair adds two bind values,
          // owner then name. For example, two pairs on Oracle give "(OBJECT_OWNER= ? and
          // OBJECT_NAME = ?) or (OBJECT_OWNER= ? and OBJECT_NAME = ?)".
          for (IndexLastUsed iu : indexLastUsedList) {
            if (StringUtils.isNotEmpty(iu.getObjectOwner()) && StringUtils.isNotEmpty(iu.getObjectName())) {
              whereClause.append(whereClause.length() == 0 ? "" : "or ").append("(" + ObjColumnName + "= ? and " + indexColumnName + " = ?) ");
              whereClauseValues.add(iu.getObjectOwner());
              whereClauseValues.add(iu.getObjectName());
            }
          }
          //In case we have to consider a Iu as not used we need collector start time, here we'll add minimum data collection time for plans.
          String minIEDXsql = "select min(IEDX) from CONTT_" + databaseId;
          // The earliest collection time is bound last, matching the final "ps.DATEHOUR > ?". It
          // is also the time given to indexes found unused.
          Timestamp minIEDX = getJdbcTemplate().queryForObject(minIEDXsql, Timestamp.class);
          whereClauseValues.add(minIEDX);

          // This check comes after the CONTT query, so a request with no valid pairs still runs
          // that query. Its empty result is returned without being cached.
          if (whereClause.length() == 0) {
            //This is to safe guard the scenario, where we may not have valid index owner name and index name combo's
            logger.warn("Ignoring index last used query because there indexLastUsedList did not contain valid parameters.");
            return Collections.emptyList();
          }

          // LIKE 'INDEX%' keeps only index operations, and grouping by owner and name gives one
          // row per index with its latest hour.
          String sql = "select max(ps.DATEHOUR) INDEX_LAST_SEEN, " + ObjColumnName + " as OBJECT_OWNER," + indexColumnName + " as OBJECT_NAME"
              + " from CON_PLAN_SUM_" + databaseId + " ps"
              + " join " + indxPlanTableName + " pt on pt.PLAN_HASH_VALUE = ps.PLANHASH"
              + " where pt." + operationColumnName + " like 'INDEX%' and (" + whereClause.toString().trim() + ") and ps.DATEHOUR > ?"
              + " group by " + ObjColumnName + "," + indexColumnName;

          if (logger.isTraceEnabled()) {
            String testSql = SQLUtils.getSqlString(sql, whereClauseValues.toArray(), getRepositoryDatabaseType());
            logger.trace(testSql);
          }

          // Every returned row is marked as used, with its last-seen hour in epoch milliseconds.
          RowMapper<IndexLastUsed> rowMapper = (rs, rowNum) -> {
            String indexOwnerName = rs.getString("OBJECT_OWNER");
            String indexName = rs.getString("OBJECT_NAME");
            Timestamp lastSeenDateHour = rs.getTimestamp("INDEX_LAST_SEEN");
            long indexLastSeenDateHourMili = lastSeenDateHour.getTime();

            IndexLastUsed iu = new IndexLastUsed(indexOwnerName, indexName, indexLastSeenDateHourMili, true);
            return iu;
          };

          final List<IndexLastUsed> indexLastUsedListLocal = getJdbcTemplate().query(sql, whereClauseValues.toArray(new Object[0]), rowMapper);

          //Now some indices present in indexLastUsedList may not have been used in a collection interval and results may not have a entry in GroupByed
          //Just in case if we find Ius not in result one, create a entry with time stamp as minimum time stamp if data is present in CONTT table.
          //Filter out qualified Ius
          if (indexLastUsedList.size() != indexLastUsedListLocal.size()) {
            // Runs only when the counts differ. Each requested pair with no matching result row is
            // added with the earliest collection time and used=false. Pairs skipped earlier for
            // empty names also get such an entry.
            List<IndexLastUsed> extraIuList = indexLastUsedList.stream()
                .filter(iu -> indexLastUsedListLocal.stream().
                    filter(e -> e.getObjectOwner().equals(iu.getObjectOwner())).
                    filter(e -> e.getObjectName().equals(iu.getObjectName())).
                    count() < 1)
                .map(e -> new IndexLastUsed(e.getObjectOwner(), e.getObjectName(), minIEDX.getTime(), false))
                .collect(Collectors.toList());
            indexLastUsedListLocal.addAll(extraIuList);
          }
          //stash unique list into cache
          indexLastUsedCache.put(keyHash, indexLastUsedListLocal);

          return indexLastUsedListLocal;
        } finally {
          repositoryDataSourceSemaphore.release();
        }
      } else {
        throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
      }
    }
  }

  /*
   * Helper method to create a key name to be used when storing indexLastUsedList
   * <owner>.<name>
   */
  private String buildFqIdKey(String ownerName, String indexName) {
    return ownerName + "." + indexName;
  }

  /*
   * This method builds a unique key for a collection of IndexLastUsed class. This entire key will be used to verify cache hit.
   * The key is built from the owner and index name combo's in the collection's iteration order.
   */
  private Integer buildCacheKeyHash(Collection<IndexLastUsed> indexLastUsedList) {
    StringBuilder keyBuilder = new StringBuilder();
    for (IndexLastUsed iu : indexLastUsedList) {
      keyBuilder.append(buildFqIdKey(iu.getObjectOwner(), iu.getObjectName())).append("||");
    }
    // The key depends on order, so the same pairs in a different order hash differently and miss
    // the cache. For example, owner A with index I1 followed by owner B with index I2 gives
    // "A.I1||B.I2||".
    return keyBuilder.toString().hashCode();
  }

  /**
   * Deletes missing-index rows for the given plans; the missing-index path stores negated advice
   * IDs, so those rows have step numbers below zero. Returns the number of rows deleted.
   */
  @Override
  public int deleteAdviceAnalysisRecords(List<Long> planHashList) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".deleteAdviceAnalysisRecords")) {
      try {
        String sql = "delete from CON_INDEX_ANALYSIS_" + databaseId + " where PLANHASH in (:PLANS) and STEP_NUMBER < 0";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("PLANS", planHashList);
        return getNamedParameterJdbcTemplate().update(sql, paramMap);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Returns the ITEM values of CON_PROBLEM_SILENCE rows with CATEGORY 'SQL', read as Long hashes.
   */
  @Override
  public List<Long> getDisabledAnalysisSqlHashes() {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getDisabledAnalysisSqlHashes")) {
      try {
        String sql = "select ITEM from CON_PROBLEM_SILENCE_" + databaseId + " where CATEGORY = 'SQL'";
        return getJdbcTemplate().queryForList(sql, Long.class);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Batch-inserts one poll into snapshot table T1 or T2. There is no row-by-row fallback here; a
   * failure propagates to insertChurnPollData, which logs it.
   */
  private void insertChurnDiffTable(int tableNum, List<ChurnData> churnDataList) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".insertChurnDiffTable")) {
      try {
        String sql = "INSERT INTO CON_TABLE_CHURN_T" + tableNum + "_" + databaseId
            + " (D, OBJID, PARTITION_NAME, SUB_PARTITION_NAME, ROW_COUNT, UPDATE_VALUE, INSERT_VALUE, DELETE_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        int[] updateCounts = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
          @Override
          public int getBatchSize() {
            return churnDataList.size();
          }

          @Override
          public void setValues(PreparedStatement ps, int i) throws SQLException {
            ChurnData churnData = churnDataList.get(i);
            ps.setTimestamp(1, churnData.getTimestamp());
            ps.setLong(2, churnData.getFqId());
            ps.setString(3, partitionValue(churnData.getPartitionName()));
            ps.setString(4, partitionValue(churnData.getSubPartitionName()));
            ps.setLong(5, churnData.getRowCount());
            ps.setLong(6, churnData.getUpdateCount());
            ps.setLong(7, churnData.getInsertCount());
            ps.setLong(8, churnData.getDeleteCount());
          }

          private String partitionValue(String value) {
            // A null partition name becomes "0" because insertChurnDiff joins on PARTITION_NAME
            // and SUB_PARTITION_NAME equality, and in SQL NULL never equals NULL.
            return value == null ? "0" : value;
          }
        });
        int insertedCount = verifyBatchInsertResults(updateCounts, churnDataList.size());
        logger.trace("Inserted {} rows into CON_TABLE_CHURN_T{}_{}", insertedCount, tableNum, databaseId);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Writes per-object deltas into CON_TABLE_CHURN by joining the newest snapshot (tableNum) to the
   * other one on object and partition. Each counter delta is the difference between the counts.
   * When the counter went down it is the new value instead, and when the new value is negative it
   * is 0. Partition deltas are summed per object and scaled to a 24-hour rate.
   */
  private void insertChurnDiff(int tableNum) {
    String scalingFactor;
    switch (getRepositoryDatabaseType()) {
      case AZURESQLMI:
      case SQLSERVER:
      case AZURESQLDB:
        // The scaling factor is 24 divided by the hours between polls. For example, snapshots 6
        // hours apart give 21,600 s / 3600 = 6, so the factor is 4 and 150 updates become an
        // UPDATE_DELTA of 600.
        scalingFactor = "(24.0 / (DATEDIFF(SECOND, old.D, new.D) / 60.0 / 60.0)) SCALING_FACTOR, ";
        break;
      case ORACLE:
        // Oracle date subtraction yields days; multiplying by 1440 gives minutes, and dividing by
        // 60 gives hours.
        scalingFactor = "(24.0 / (((new.D - old.D) * 1440) / 60)) AS SCALING_FACTOR, ";
        break;
      case MYSQL:
        scalingFactor = "(24.0 / (TIMESTAMPDIFF(SECOND, old.D, new.D) / 60.0 / 60.0)) SCALING_FACTOR, ";
        break;
      default:
        // PostgreSQL and other repository types throw here, and insertChurnPollData catches and
        // logs the exception.
        throw new IllegalArgumentException("Unsupported Repository type" + getRepositoryDatabaseType().toString());
    }

    // The other table holds the previous poll.
    final int lastTableNum = (tableNum == 1) ? 2 : 1;
    // newest poll data 
    final String newTableName = "CON_TABLE_CHURN_T" + tableNum + "_" + databaseId + " new";
    // oldest poll data
    final String oldTableName = "CON_TABLE_CHURN_T" + lastTableNum + "_" + databaseId + " old";

    StringBuilder buf = new StringBuilder(1600);
    // Examples for the CASE: old 500 and new 800 give 300; old 500 and new 200 give 200. MIN(D),
    // MIN(ROW_COUNT) and MIN(SCALING_FACTOR) collapse an object's partitions into one row.
    buf.append("insert into CON_TABLE_CHURN_").append(databaseId)
        .append(" (D, OBJID, ROW_COUNT, UPDATE_DELTA, INSERT_DELTA, DELETE_DELTA) ")
        .append("select MIN(x.D) D, ")
        .append("x.OBJID, ")
        .append("MIN(ROW_COUNT) ROW_COUNT, ")
        .append("ROUND(SUM(UPDATES_DIFF) * MIN(SCALING_FACTOR), 0) UPDATE_DELTA, ")
        .append("ROUND(SUM(INSERTS_DIFF) * MIN(SCALING_FACTOR), 0) INSERT_DELTA, ")
        .append("ROUND(SUM(DELETES_DIFF) * MIN(SCALING_FACTOR), 0) DELETE_DELTA ")
        .append("from (select new.OBJID, ")
        .append("new.D, ")
        .append("new.ROW_COUNT, ")
        .append(scalingFactor)
        .append("CASE WHEN (new.UPDATE_VALUE >= old.UPDATE_VALUE) THEN (new.UPDATE_VALUE - old.UPDATE_VALUE) ")
        .append("WHEN ((new.UPDATE_VALUE < old.UPDATE_VALUE) AND (new.UPDATE_VALUE >= 0)) THEN new.UPDATE_VALUE ")
        .append("ELSE 0 ") // negative values count as 0
        .append("END UPDATES_DIFF, ")
        .append("CASE WHEN (new.INSERT_VALUE >= old.INSERT_VALUE) THEN (new.INSERT_VALUE - old.INSERT_VALUE) ")
        .append("WHEN ((new.INSERT_VALUE < old.INSERT_VALUE) AND (new.INSERT_VALUE >= 0)) THEN new.INSERT_VALUE ")
        .append("ELSE 0 ")
        .append("END INSERTS_DIFF, ")
        .append("CASE WHEN (new.DELETE_VALUE >= old.DELETE_VALUE) THEN (new.DELETE_VALUE - old.DELETE_VALUE) ")
        .append("WHEN ((new.DELETE_VALUE < old.DELETE_VALUE) AND (new.DELETE_VALUE >= 0)) THEN new.DELETE_VALUE ")
        .append("ELSE 0 ")
        .append("END DELETES_DIFF ")
        .append("from ").append(newTableName).append(" join ").append(oldTableName)
        .append(" on new.OBJID = old.OBJID and new.PARTITION_NAME = old.PARTITION_NAME and new.SUB_PARTITION_NAME = old.SUB_PARTITION_NAME")
        .append(") x group by OBJID");

    if (logger.isTraceEnabled()) {
      String sql = SQLUtils.getSqlString(buf.toString(), null, getRepositoryDatabaseType());
      logger.trace("Churn Poll Diff Insert SQL:\n{}", sql);
    }

    // Returns the number of delta rows written; an empty old snapshot gives 0 because the join is
    // an inner join.
    int insertCount = getJdbcTemplate().update(buf.toString());
    logger.trace("Inserted {} rows into CON_TABLE_CHURN_{}", insertCount, databaseId);
  }

  /**
   * Removes all entries from CON_TABLE_CHURN_TN_X
   *
   * @param tableNum - an integer for which to identify this workload database's table
   */
  private void truncateChurnDiffTable(int tableNum) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".truncateChurnDiffTable")) {
      try {
        String sql = "TRUNCATE TABLE CON_TABLE_CHURN_T" + tableNum + "_" + databaseId;
        getJdbcTemplate().execute(sql);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Returns the snapshot table to overwrite next and the newest D in the other table. The
   * aggregate query always returns exactly one row, so the handler runs once. If the query fails,
   * both tables are truncated and T1 is used with no previous date, so this poll becomes a
   * baseline with no deltas.
   */
  private ChurnTableNumber determineChurnTableNumber() {
    ChurnTableNumber tableNumbers = new ChurnTableNumber();
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".determineChurnTableNumber")) {
      try {
        // Each half of the union fills one column. MAX over the union gives T1 as the newest date
        // in T1 and T2 as the newest date in T2, with NULL for an empty table.
        String sql = "select MAX(T1) T1, MAX(T2) T2 from (select MAX(D) T1, NULL T2 from CON_TABLE_CHURN_T1_" + databaseId
            + " union select NULL T1, MAX(D) T2 from CON_TABLE_CHURN_T2_" + databaseId + ") a";

        RowCallbackHandler rch = rs -> {
          final Timestamp t1Date = rs.getTimestamp("T1");
          final Timestamp t2Date = rs.getTimestamp("T2"); //NULL date will never be older than a valid date
          // Both empty gives T1. Only T1 filled gives T2 with T1's date. Only T2 filled gives T1
          // with T2's date. Both filled gives the older table, and equal dates count T1 as older
          // because compareTo < 1 includes 0.
          if (t1Date == null && t2Date == null) {
            tableNumbers.tableNum = 1; //Both tables are empty, use T1
          } else if (t1Date != null && t2Date == null) {
            tableNumbers.tableNum = 2; //T1 is not empty but T2 is empty, use T2.  T1 is the oldest.
            // The most current date is the last date used for the comparison
            tableNumbers.latestDiffDate = t1Date;

          } else if (t1Date == null && t2Date != null) {
            tableNumbers.tableNum = 1; //T2 is not empty but T1 is empty, use T1 which is the oldest.
            // The most current date is the last date used for the comparison
            tableNumbers.latestDiffDate = t2Date;
          } else {
            // Here, both tables have data
            if (t1Date.compareTo(t2Date) < 1) {
              //T1 is the oldest table.  The next new table will be T2
              tableNumbers.tableNum = 1;
              tableNumbers.latestDiffDate = t2Date;
            } else {
              //T2 is the oldest table.  The next new table will be T1
              tableNumbers.tableNum = 2;
              tableNumbers.latestDiffDate = t1Date;
            }
          }

          logger.trace("Initial diff table: CON_TABLE_CHURN_T{}_{} [T1: {}, T2: {}]", tableNumbers.tableNum, databaseId, t1Date, t2Date);
        };

        if (logger.isTraceEnabled()) {
          String testSql = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), null);
          logger.trace("Table Churn Diff Table SQL:\n{}\n", testSql);
        }

        getJdbcTemplate().query(sql, rch);
      } catch (Exception ex) {
        // Truncation failures are ignored so that a table number is still returned.
        logger.warn("Error trying to determine which Churn table to use: {}", ex.toString());
        try {
          //Clear both tables
          truncateChurnDiffTable(1);
          truncateChurnDiffTable(2);
        } catch (Exception ignored) {
        }
        //We need a table to use, use table 1.
        tableNumbers.tableNum = 1;
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
    return tableNumbers;
  }

  /**
   * Value key for deduplicating steps in insertScoreData; equals and hashCode both use plan hash
   * and step number.
   */
  static class PlanHashStepNumber {
    private final long planhash;
    private final int stepNumber;

    PlanHashStepNumber(long planhash, int stepNumber) {
      this.planhash = planhash;
      this.stepNumber = stepNumber;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PlanHashStepNumber that = (PlanHashStepNumber) o;
      return planhash == that.planhash &&
          stepNumber == that.stepNumber;
    }

    @Override
    public int hashCode() {
      return Objects.hash(planhash, stepNumber);
    }

    @Override
    public String toString() {
      return this.getClass().getSimpleName() + " [planhash=" + planhash + ", stepNumber=" + stepNumber + "]";
    }
  }

  /**
   * tableNum is the snapshot table (1 or 2) to write next. latestDiffDate is the newest date in
   * the other table, and it stays null when that table is empty or the lookup failed.
   */
  private static class ChurnTableNumber {
    private int tableNum;
    private Timestamp latestDiffDate;
  }

  /**
   * Accumulates the XML pieces of one plan/SQL-hash pair, together with its wait time and the
   * timestamp from piece 0.
   */
  private static class PlanStepXMLData {
    private final long planHash;
    private final long sqlHash;
    private final long waitTimeInSecs;
    private final Timestamp timestamp;
    private final StringBuilder sb = new StringBuilder(2000);

    PlanStepXMLData(long planHash, long sqlHash, long waitTimeInSecs, Timestamp timestamp) {
      this.planHash = planHash;
      this.sqlHash = sqlHash;
      this.waitTimeInSecs = waitTimeInSecs;
      this.timestamp = timestamp;
    }

    private long getPlanHash() {
      return planHash;
    }

    private long getSqlHash() {
      return sqlHash;
    }

    private long getWaitTimeInSecs() {
      return waitTimeInSecs;
    }

    private Timestamp getTimestamp() {
      return timestamp;
    }

    private String getPlanXml() {
      return sb.toString();
    }

    private void addXmlStringPiece(String xmlStringPiece) {
      sb.append(xmlStringPiece);
    }
  }

  /**
   * Only a DataIntegrityViolationException is checked for a duplicate key, using the repository's
   * dialect. Any other exception counts as not a duplicate and is logged at error level by the
   * callers.
   */
  private boolean isDupKeyError(Exception ex) {
    if (ex instanceof DataIntegrityViolationException) {
      return SQLExceptionUtils.isDupKeyError((DataIntegrityViolationException) ex, getRepositoryDatabaseType());
    } else {
      return false;
    }
  }

  /**
   * Waits up to permitTimeout seconds. An interrupt during the wait is swallowed and reported as
   * false, which callers turn into FailedToAcquireRepositoryPermitException. The wait time is
   * recorded as INDEX_ANALYSIS_PWAIT whether or not a permit was granted.
   */
  private boolean acquireRepositoryDataSourcePermit(String src) {
    long t1 = TimingService.getStartTime();
    boolean acquired = false;
    try {
      acquired = repositoryDataSourceSemaphore.tryAcquire(permitTimeout, TimeUnit.SECONDS, src);
    } catch (InterruptedException ignore) {
    } finally {
      TimingService.end(TimingEvent.INDEX_ANALYSIS_PWAIT, t1, databaseId, 1);
    }
    return acquired;
  }

  /**
   * Builds the PostgreSQL plan-step query. It joins plan nodes from CONPPT to each plan's wait
   * time, filters by OPERATION in the operation list and by schema exclusions, and orders by SQL
   * hash, plan hash and node id.
   */
  private String getPostgresPlanStepDataSql(Map<String, Object> paramMap) {
    final Integer dbId = databaseId;
    List<String> excludeWildcardList = paramMap.keySet().stream().filter(key -> key.contains("excludeWildcard")).map(key -> ":" + key).collect(Collectors.toList());
    boolean hasExclusions = hasData("exclude", paramMap);
    boolean hasExclusionWildcards = !excludeWildcardList.isEmpty();
    boolean hasOperations = hasData("operation", paramMap);

    StringBuilder buf = new StringBuilder();
    buf.append(" select ps.PLANHASH, ps.SQLHASH, ps.TOTALWAITTIME, ppt.NODE_ID, ppt.OPERATION, ppt.PLAN_NODE, ")
        .append(" ppt.DATABASE_NAME, ppt.SCHEMA_NAME, ppt.TABLE_NAME, ppt.FILTER, ppt.COST, ppt.NO_OF_ROWS, ppt.TIMESTAMP ")
        .append(" from CONPPT_").append(dbId).append(" ppt ")
        .append(" inner join ").append('(')
        .append(" select PLANHASH, SQLHASH, sum(TIMESECS) totalWaitTime ")
        .append(" from CON_PLAN_SUM_").append(dbId).append(" where DATEHOUR >= :startTime and DATEHOUR < :endTime ")
        .append(" and SQLHASH in (:sqlHashes) ")
        .append(" group by PLANHASH, SQLHASH").append(" ) ps ")
        .append(" ON ppt.PLAN_HASH_VALUE = ps.PLANHASH ")
        .append(" where ");
    if (hasOperations) {
      buf.append(" ppt.OPERATION in (:operation) ");
    }
    if (hasExclusions || hasExclusionWildcards) {
      buf.append(" and ");
      buf.append("( ");
      if (hasExclusions) {
        buf.append("ppt.SCHEMA_NAME not in (:exclude) ");
      }
      if (hasExclusionWildcards) {
        for (int i = 0; i < excludeWildcardList.size(); i++) {
          // Schema exclusions are ANDed, so a row must avoid every excluded name and every
          // excluded pattern.
          if (hasExclusions || i > 0) {
            buf.append(" AND ");
          }
          String wildcard = excludeWildcardList.get(i);
          buf.append("SCHEMA_NAME not like ").append(wildcard);
        }
      }
      buf.append(" ) ");
    }
    buf.append(" order by ps.SQLHASH, ps.PLANHASH, ppt.NODE_ID");
    return buf.toString();
  }

  /**
   * Keeps only plan nodes that have FILTER text, each as one step whose single predicate is that
   * filter; nodes without a filter are skipped.
   */
  private Map<Long, List<PlanStepData>> getPostgresPlanStepData(Map<String, Object> paramMap) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getPostgresPlanStepData")) {
      try {
        String sql = getPostgresPlanStepDataSql(paramMap);

        ResultSetExtractor<Map<Long, List<PlanStepData>>> rse = rs -> {
          Map<Long, List<PlanStepData>> planIdMap = new HashMap<>();
          while (rs.next()) {
            long planHash = rs.getLong("PLANHASH");
            int nodeId = rs.getInt("NODE_ID");
            String filterText = rs.getString("FILTER");

            if (!StringUtils.hasText(filterText)) {
              continue;
            }
            List<Predicate> predicateList = new ArrayList<>();
            predicateList.add(new Predicate(PredicateType.FILTER, filterText));

            PlanStepData stepData = getTableStep(rs, predicateList);
            List<PlanStepData> stepDataList = planIdMap.computeIfAbsent(planHash, h -> new ArrayList<>());
            stepDataList.add(stepData);
            
            logger.trace("Step {} for planhash {} is identified as inefficient step with Predicate as {}", nodeId, planHash, filterText);
          }

          if (planIdMap.isEmpty()) {
            logger.debug("No Step identified as inefficient step");
          }

          return planIdMap;
        };

        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), paramMap);
          logger.trace("Plan Step Data SQL (Postgres):\n{}\n", sqlWithArgs);
        }
        return getNamedParameterJdbcTemplate().query(sql, paramMap, rse);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Maps the current PostgreSQL row to a PlanStepData, with NODE_ID as the step number. The caller
   * has already decided to keep the row.
   */
  private PlanStepData getTableStep(ResultSet rs, List<Predicate> predicateList) throws SQLException {
    long planHash = rs.getLong("PLANHASH");
    long sqlHash = rs.getLong("SQLHASH");
    long waitSecs = rs.getLong("TOTALWAITTIME");
    int nodeId = rs.getInt("NODE_ID");
    String operation = rs.getString("OPERATION");
    String schemaName = rs.getString("SCHEMA_NAME");
    String tableName = rs.getString("TABLE_NAME");
    long rows = rs.getLong("NO_OF_ROWS");
    Timestamp timestamp = rs.getTimestamp("TIMESTAMP");

    PlanStepData stepData = new PlanStepData.PlanStepDataBuilder(planHash, sqlHash)
        .waitTimeInSecs(waitSecs)
        .stepNumber(nodeId)
        .operation(operation)
        .databaseName(rs.getString("DATABASE_NAME"))
        .schemaName(schemaName)
        .tableName(tableName)
        .predicates(predicateList)
        .timestamp(timestamp)
        .rows(rows)
        .build();
    return stepData;
  }

  /**
   * MySQL plan-step query over CONMPT. It keeps only nodes that name a table, optionally limited
   * to ACCESS_TYPE in the operation list, with schema exclusions ANDed. FORMAT_TYPE, NODE_KEY,
   * USING_INDEX and PARENT_NODE_ID are selected for the per-row logic in getMySQLPlanStepData.
   */
  private String getMySQLPlanStepDataSql(Map<String, Object> paramMap) {
    final Integer dbId = databaseId;
    List<String> excludeWildcardList = paramMap.keySet().stream().filter(key -> key.contains("excludeWildcard")).map(key -> ":" + key).collect(Collectors.toList());
    boolean hasExclusions = hasData("exclude", paramMap);
    boolean hasExclusionWildcards = !excludeWildcardList.isEmpty();
    boolean hasOperations = hasData("operation", paramMap);

    StringBuilder buf = new StringBuilder();
    buf.append(" select ps.PLANHASH, ps.SQLHASH, ps.TOTALWAITTIME, ppt.NODE_ID, ppt.PARENT_NODE_ID, ppt.ACCESS_TYPE, ppt.PLAN_NODE, ppt.USING_INDEX, ")
        .append(" ppt.DATABASE_NAME, ppt.SCHEMA_NAME, ppt.TABLE_NAME, ppt.INDEX_NAME, ppt.FILTER, ppt.COST, ppt.TIMESTAMP, ppt.FORMAT_TYPE, ")
        .append(" ppt.OPERATION, ppt.POSSIBLE_KEYS, ppt.NODE_KEY, ppt.NO_OF_ROWS ")
        .append(" from CONMPT_").append(dbId).append(" ppt ")
        .append(" inner join ").append('(')
        .append(" select PLANHASH, SQLHASH, sum(TIMESECS) totalWaitTime ")
        .append(" from CON_PLAN_SUM_").append(dbId).append(" where DATEHOUR >= :startTime and DATEHOUR < :endTime ")
        .append(" and SQLHASH in (:sqlHashes) ")
        .append(" group by PLANHASH, SQLHASH").append(" ) ps ")
        .append(" ON ppt.PLAN_HASH_VALUE = ps.PLANHASH ")
        .append(" where ppt.TABLE_NAME is not null");
    if (hasOperations) {
      buf.append(" and ppt.ACCESS_TYPE in (:operation) ");
    }
    if (hasExclusions || hasExclusionWildcards) {
      buf.append(" and ");
      buf.append("( ");
      if (hasExclusions) {
        buf.append("ppt.SCHEMA_NAME not in (:exclude) ");
      }
      if (hasExclusionWildcards) {
        for (int i = 0; i < excludeWildcardList.size(); i++) {
          if (hasExclusions || i > 0) {
            buf.append(" AND ");
          }
          String wildcard = excludeWildcardList.get(i);
          buf.append("SCHEMA_NAME not like ").append(wildcard);
        }
      }
      buf.append(" ) ");
    }
    buf.append(" order by ps.SQLHASH, ps.PLANHASH, ppt.NODE_ID");
    return buf.toString();
  }

  /**
   * For each row, finds the filter text, tests whether the step counts as inefficient, and if so
   * builds a step. Rows with FORMAT_TYPE 2 read their filter from the parent node, at the cost of
   * one extra query per row. Steps whose table name cannot be validated against the SQL text are
   * dropped.
   */
  private Map<Long, List<PlanStepData>> getMySQLPlanStepData(Map<String, Object> paramMap) {
    if (acquireRepositoryDataSourcePermit(CLASS_NAME + ".getMySQLPlanStepData")) {
      try {
        String sql = getMySQLPlanStepDataSql(paramMap);

        ResultSetExtractor<Map<Long, List<PlanStepData>>> rse = rs -> {
          Map<Long, List<PlanStepData>> planIdMap = new HashMap<>();
          while (rs.next()) {
            long planHash = rs.getLong("PLANHASH");
            long sqlhash = rs.getLong("SQLHASH");
            int nodeId = rs.getInt("NODE_ID");
            int parentNodeId = rs.getInt("PARENT_NODE_ID");
            String accessType = rs.getString("ACCESS_TYPE");
            String filter = "";

            boolean hasFilterFlag = rs.getInt("FORMAT_TYPE") == 2;

            if (hasFilterFlag) {
              filter = getMySQLFilterForFormatTwo(parentNodeId, planHash, sqlhash);
            } else {
              // Backticks are stripped, so `t`.`c` = 1 becomes t.c = 1.
              filter = rs.getString("FILTER").replace("`", "");
            }

            if (isMySQLInefficientStep(rs)) {
              List<Predicate> predicateList = new ArrayList<>();
              // An empty filter leaves the predicate list empty, but the step can still be kept.
              if (filter != null && !filter.isEmpty()) {
              predicateList.add(new Predicate(PredicateType.FILTER, filter));
              }
              PlanStepData stepData = getMySQLTableStep(rs, predicateList, accessType);
              // getMySQLTableStep returns null when the table name fails validation.
              if (stepData != null) {
              List<PlanStepData> stepDataList = planIdMap.computeIfAbsent(planHash, h -> new ArrayList<>());
              stepDataList.add(stepData);
              logger.trace("Step {} for planhash {} is identified as inefficient step with Predicate as {}", nodeId, planHash, (filter != null && filter.length() != 0) ? filter : "Not Available");
              }
            }
          }
          if (planIdMap.isEmpty()) {
            logger.debug("No Step identified as inefficient step");
          }
          return planIdMap;
        };

        if (logger.isTraceEnabled()) {
          String sqlWithArgs = SQLUtils.getSqlString(sql, getRepositoryDatabaseType(), paramMap);
          logger.trace("Plan Step Data SQL (MySQL):\n{}\n", sqlWithArgs);
        }
        return getNamedParameterJdbcTemplate().query(sql, paramMap, rse);
      } finally {
        repositoryDataSourceSemaphore.release();
      }
    } else {
      throw new FailedToAcquireRepositoryPermitException("Failed to acquire repository datasource permit.", repositoryDataSourceSemaphore.getPermitHoldersString());
    }
  }

  /**
   * Returns false only when NODE_KEY is non-empty and either USING_INDEX is empty or the access
   * type is not INDEX. For example, NODE_KEY 'PRIMARY' with ACCESS_TYPE 'ref' is not inefficient,
   * while an empty NODE_KEY always is.
   */
  private boolean isMySQLInefficientStep(ResultSet rs) throws SQLException {
    String accessType = rs.getString("ACCESS_TYPE");
    String nodeKey = rs.getString("NODE_KEY");
    String usingIndex = rs.getString("USING_INDEX");
    if (!nodeKey.isEmpty() && (usingIndex.isEmpty() || !"INDEX".equalsIgnoreCase(accessType))) {
      return false;
    }
    return true;
  }

  /**
   * The index name is taken only for INDEX, REF and EQ_REF access, compared ignoring case. The
   * table name is checked against the full SQL text of the hash, which costs one query per step.
   */
  private PlanStepData getMySQLTableStep(ResultSet rs, List<Predicate> predicate, String accessType) throws SQLException {
    String indexName = null;
    String sqlHashText = getSQLText(rs.getLong("SQLHASH"));
    String tableName = rs.getString("TABLE_NAME");

    if (Stream.of("INDEX", "REF", "EQ_REF").anyMatch(e -> e.equalsIgnoreCase(accessType))) {
      indexName = rs.getString("INDEX_NAME");
    }
    String sanitizedTableName = IndexAnalysisUtils.getValidTableNameForFormatOne(tableName, sqlHashText);
    if (sanitizedTableName == null) {
      return null;
    }

    PlanStepData stepData = new PlanStepData.PlanStepDataBuilder(rs.getLong("PLANHASH"), rs.getLong("SQLHASH"))
        .waitTimeInSecs(rs.getLong("TOTALWAITTIME"))
        .stepNumber(rs.getInt("NODE_ID"))
        .operation(rs.getString("ACCESS_TYPE"))
        .schemaName(rs.getString("SCHEMA_NAME"))
        .tableName(sanitizedTableName)
        .predicates(predicate)
        .timestamp(rs.getTimestamp("TIMESTAMP"))
        .rows(rs.getLong("NO_OF_ROWS"))
        .indexName(indexName)
        .build();
    return stepData;
  }

  /**
   * Rebuilds the full SQL text for a hash from the CONST pieces ordered by P, concatenated with no
   * separator. No rows give an empty string.
   */
  private String getSQLText(Long sqlHash) {
    //SQL hash is a unique value to identifies each SQL; a long text is stored in pieces (P), joined in order.
    StringBuilder sqlQuery = new StringBuilder();
    //@formatter:off
    sqlQuery.append("SELECT ST FROM CONST_")
        .append(getDatabaseId())
        .append(" WHERE H = :sqlHash ORDER BY P");
    //@formatter:on
    this.getSqlTextQuery = sqlQuery.toString();
    return String.join("", getNamedParameterJdbcTemplate().queryForList(getSqlTextQuery, Map.of("sqlHash", sqlHash), String.class));
  }

  /**
   * Reads the FILTER of the FILTER-type node that is the parent of the current node, within the
   * same plan and SQL hash. With several matches the last row read wins; with none the result is
   * null.
   */
  private String getMySQLFilterForFormatTwo(int parentNodeId, Long planHash, Long sqlHash) {
    StringBuilder queryString = new StringBuilder();
    final AtomicReference<String> filterString = new AtomicReference<>();
    // provide dynamic values for parameters
    Map<String, Object> params = Map.of("PARENT_NODE_ID", parentNodeId, "PLAN_HASH_VALUE", planHash, "SQLHASH", sqlHash);

    //@formatter:off
    queryString.append("SELECT FILTER FROM CONMPT_")
        .append(databaseId)
        .append(" WHERE ACCESS_TYPE = 'FILTER' AND NODE_ID = :PARENT_NODE_ID AND PLAN_HASH_VALUE = :PLAN_HASH_VALUE AND SQLHASH = :SQLHASH");
    //@formatter:on

    getNamedParameterJdbcTemplate().query(queryString.toString(), params,
        (RowCallbackHandler) rs -> filterString.set(rs.getString("FILTER")));

    String filter = filterString == null ? null : filterString.get();
    return filter;
  }

}
