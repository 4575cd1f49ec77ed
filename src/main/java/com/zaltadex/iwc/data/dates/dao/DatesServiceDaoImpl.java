/*
 * Runs three SQL queries against per-database repository tables and turns each result into a map
 * from date to alarm-level counts. Each query text holds a ${dbId} placeholder that StrSubstitutor
 * replaces with the database id, since the table names differ per database. Every result set goes
 * through processResults, which folds the rows for one date into a single EnumMap.
 */
package com.zaltadex.iwc.data.dates.dao;

import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Implementation of data dates dao. 
 * This is render sql to query dao.
 *
 */

public class DatesServiceDaoImpl extends AbstractRepositoryDao implements DatesServiceDao {

  /**
   * For each STARTTIME in the inclusive start-to-end range, only the analysis with the highest ID
   * is kept. Its summary rows are counted per alarm level, and rows without a level are excluded.
   */
  @Language("SQL")
  private static final String QUERY_ADVICE_DATES_QUERY   = "select distinct STARTTIME as D, COUNT(1) as ALARM_COUNT, ALARMLEVEL from CON_PROBLEM_ANALYSIS_${dbId} left outer join CON_PROBLEM_SUMMARY_${dbId} on ID = ANALYSISID where ID in (\tselect max(ID) \tfrom CON_PROBLEM_ANALYSIS_${dbId} \twhere STARTTIME >= ? and STARTTIME <= ?\tgroup by STARTTIME ) and ALARMLEVEL IS NOT NULL group by STARTTIME, ALARMLEVEL order by D desc";
  /**
   * Counts table summary rows per date and alarm level across the whole table, with no date
   * bounds.
   */
  @Language("SQL")
  private static final String INDEX_ADVICE_DATES_QUERY   = "select D, count(1) as ALARM_COUNT, ALARMLEVEL from CON_IA_TABLE_SUMMARY_${dbId} group by D, ALARMLEVEL order by D desc";
  /**
   * Counts distinct recommended indexes per date, skipping those marked DISMISSED 'Y'. Every row
   * carries the fixed level 'Normal'.
   */
  @Language("SQL")
  private static final String INDEX_RECOMMENDATION_DATES = "select src.D, count(distinct src.IDX_ID) as ALARM_COUNT, 'Normal' as ALARMLEVEL from CON_WHATIF_SRC_${dbId} src join CON_WHATIF_IDX_${dbId} idx on src.IDX_ID = idx.ID where idx.DISMISSED is null or idx.DISMISSED <> 'Y' group by D order by D desc";

  @Override
  public Map<Timestamp, EnumMap<AlarmLevel, Integer>> getQueryAdviceDates(int dbId, long startTime, long endTime) {
    logger.trace("getQueryAdviceDates(databaseId=[{}], startTime=[{}], endTime=[{}])", dbId, startTime, endTime);
    // Only the table names are substituted into the text; the time bounds stay bind parameters.
    String query = StrSubstitutor.replace(QUERY_ADVICE_DATES_QUERY, Map.of("dbId", dbId));
    // Epoch milliseconds become JDBC timestamps for the two ? placeholders, start first, matching
    // their order in the query.
    Timestamp startTS = new Timestamp(startTime);
    Timestamp endTS = new Timestamp(endTime);
    Object[] args = {startTS, endTS};
    logger.trace(SQLUtils.getSqlString(query, args, getRepositoryDatabaseType()));
    JdbcTemplate jt = getJdbcTemplate();
    // The cast selects the ResultSetExtractor overload, so processResults receives the whole
    // result set once instead of row by row.
    Map<Timestamp, EnumMap<AlarmLevel, Integer>> qad = jt.query(query, args, (ResultSetExtractor<Map<Timestamp, EnumMap<AlarmLevel, Integer>>>) this::processResults);
    return qad;
  }

  @Override
  public Map<Timestamp, EnumMap<AlarmLevel, Integer>> getIndexAdviceDates(int dbId) {
    logger.trace("getIndexAdviceDates(databaseId=[{}])", dbId);
    String query = StrSubstitutor.replace(INDEX_ADVICE_DATES_QUERY, Map.of("dbId", dbId));
    logger.trace(SQLUtils.getSqlString(query, null, getRepositoryDatabaseType()));
    JdbcTemplate jt = getJdbcTemplate();
    Map<Timestamp, EnumMap<AlarmLevel, Integer>> iad = jt.query(query, (ResultSetExtractor<Map<Timestamp, EnumMap<AlarmLevel, Integer>>>) this::processResults);
    return iad;
  }
  
  @Override
  public Map<Timestamp, EnumMap<AlarmLevel, Integer>> getIndexRecommendationDates(int dbId) {
    logger.trace("getIndexRecommendationDates(databaseId=[{}])", dbId);
    String query = StrSubstitutor.replace(INDEX_RECOMMENDATION_DATES, Map.of("dbId", dbId));
    JdbcTemplate jt = getJdbcTemplate();
    Map<Timestamp, EnumMap<AlarmLevel, Integer>> iad = jt.query(query, (ResultSetExtractor<Map<Timestamp, EnumMap<AlarmLevel, Integer>>>) this::processResults);
    return iad;
  }

  /**
   * Each row carries one level and its count for date D, and merge adds it into that date's
   * existing EnumMap. For example, rows (T, level A, 2) and (T, level B, 5) give T -> {A=2, B=5}.
   * An empty result gives an empty map.
   */
  private Map<Timestamp, EnumMap<AlarmLevel, Integer>> processResults(ResultSet rs) throws SQLException {
    Map<Timestamp, EnumMap<AlarmLevel, Integer>> rsMap = new HashMap<>();
    while (rs.next()) {
      EnumMap<AlarmLevel, Integer> lev = new EnumMap<>(AlarmLevel.class);
      lev.put(AlarmLevel.fromString(rs.getString("ALARMLEVEL")), rs.getInt("ALARM_COUNT"));
      // putAll keeps the later row's count if a date repeats a level; the queries group by date
      // and level, so each pair arrives once.
      rsMap.merge(rs.getTimestamp("D"), lev, (l, r) -> {
        l.putAll(r);
        return l;
      });
    }
    return rsMap;
  }
}
