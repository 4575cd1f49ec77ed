/*
 * Returns the top-N blocking wait-time records for a monitored database over a set of granularity
 * intervals. When no interval holds data it returns an empty list. For root blockers backed by
 * detail data, an inherited summary query is aggregated and trimmed in memory, and missing SQL
 * text and names are looked up afterwards. Every other case runs two substituted SQL templates:
 * one for total blocking time and one for the top rows, with percentages derived from that total.
 * Both paths rank the final list by position, starting at zero.
 */
package com.zaltadex.iwc.data.waitdata.dao;

import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.timeseries.IntervalsProperties;
import com.zaltadex.iwc.data.timeseries.service.AbstractBlockingService;
import com.zaltadex.iwc.data.waitdata.WaitDataRecord;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class BlockingDataDaoImpl extends AbstractBlockingService implements BlockingDataDao {

  /**
   * Column aliases shared by ROW_MAPPER and the row callback in selectTopNFromDatabase; they must
   * match the aliases in SELECT_DATA_QUERY.
   */
  private static final String COLUMN_DIM_ID = "DIM";
  private static final String COLUMN_SQL_TEXT = "SQL_TEXT";

  /**
   * StrSubstitutor fills each ${...} placeholder from the query parameter map. The label falls
   * back to the cast DIM value when the lookup table has no name, and SQL text comes from the
   * CONST_<db id> table row with P=0. Rows are ordered by descending wait time, so the top-N
   * filter keeps the largest rows.
   */
  @Language("SQL")
  private static final String SELECT_DATA_QUERY =
      " select DIM, "
          + "sum(WAITTIMESECS) as WAITTIMESECS, "
          + "${COALESCE_FN}(LOOKUP.NAME, ${CAST_DIM}) as LABEL, ST.ST as SQL_TEXT "
          + "from (${DATA_QUERY}) TMP "
          + " left outer join ${LOOKUP_TABLE_NAME} LOOKUP on DIM=LOOKUP.HASH "
          + "left outer join CONST_${DB_ID} ST on ST.H = DIM "
          + " and ST.P=0 "
          + "group by DIM, ST.ST, ${COALESCE_FN}(LOOKUP.NAME, ${CAST_DIM}) "
          + " order by WAITTIMESECS desc";

  /**
   * Sums the wait time over the same substituted data query; the result is the denominator for
   * every row's percentage.
   */
  @Language("SQL")
  private static final String COMPUTE_TOTAL_BLOCKING_TIME =
      "select sum(WAITTIMESECS) as TOTAL_WAIT from (${DATA_QUERY}) TMP";

  /**
   * Reads the four columns produced by SELECT_DATA_QUERY and is handed to the base class for the
   * root-blocker summary. It sets no percentage, because getTopN assigns that after aggregation.
   */
  private static final RowMapper<WaitDataRecord> ROW_MAPPER = (rs, rowNum) -> new WaitDataRecord()
      .setWaitTime(rs.getDouble("WAITTIMESECS"))
      .setText(rs.getString(COLUMN_SQL_TEXT))
      .setPrimaryDimensionValue(rs.getString(COLUMN_DIM_ID))
      .setDisplayName(rs.getString("LABEL"));

  /**
   * Builds a record from a root-blocker entry, using impact time as the wait time and the entry id
   * as the dimension value. The Long argument is ignored, and text and display name stay null
   * until the lookup methods fill them.
   */
  private static final BiFunction<Long, RootBlockerDimensionTime, WaitDataRecord> ENTRY_MAPPER =
      (id, blockerDimensionTime) ->
          new WaitDataRecord()
              .setWaitTime(blockerDimensionTime.getImpactTime())
              .setPrimaryDimensionValue(Long.toString(blockerDimensionTime.getId()));

  /**
   * The cache key uses the database id, not the database object, together with the dimension,
   * interval list and topN. An empty result is cached like any other return value.
   */
  @Cacheable(
      cacheNames = {"dataExplorer"},
      key = "{#root.method.name, #p0.getId(), #p1, #p2, #p3}"
  )
  @Override
  public List<WaitDataRecord> getBlockingData(final MonitoredDatabase database,
      final NormalizedDataDimension primaryDimension,
      final List<DataGranularityInterval> intervals, final int topN) {

    logger.trace("getBlockingData(database = [{}], dimension = [{}], intervals = [{}], " +
            "topN = [{}])",
        database, primaryDimension, intervals, topN);

    if (HybridDataUtils.filterEmptyDbIntervals(intervals).isEmpty()) {
      return Collections.emptyList();
    }

    final IntervalsProperties intervalsProperties = new IntervalsProperties(intervals);
    final List<WaitDataRecord> data;
    // The in-memory path is taken only when both conditions hold; every other dimension, or root
    // blockers without detail data, goes to SQL.
    if (primaryDimension == NormalizedDataDimension.ROOT_BLOCKERS &&
          intervalsProperties.useDetailData()) {

      // For root blockers, get the summary including the detail data.
      List<WaitDataRecord> summary = getTopNRootBlockersIncludingDetails(primaryDimension,
          database, intervalsProperties, ENTRY_MAPPER, ROW_MAPPER);

      // Get only the TopN data only, otherwise make a call to the lookup table
      //   to lookup the SQL Text and SQL Names only for TopN.
      summary = getTopN(summary, topN);
      // The lookups run after getTopN so that only the surviving records are queried, and before
      // updateRecords, which only stamps the id and dimension.
      lookupMissingSqlText(database, summary);
      lookupMissingSqlName(database, summary);

      updateRecords(summary, database.getId(), primaryDimension);
      data = new ArrayList<>(summary);
    } else {
      data = selectTopNFromDatabase(database, primaryDimension, intervalsProperties, topN);
    }
    // Ranks are zero-based positions. They depend on the list already being in descending
    // wait-time order, which getTopN's sort and the SQL order by both provide.
    for (int i = 0; i < data.size(); ++i) {
      data.get(i).setRank(i);
    }
    return data;
  }

  private void updateRecords(final List<WaitDataRecord> records, final Integer databaseId,
      final NormalizedDataDimension primaryDimension) {
    //Updating all records with same dbId and dimension.
    records.forEach(r -> r.setDatabaseId(databaseId).setPrimaryDimension(primaryDimension));
  }

  /**
   * Builds the shared parameters, then queries the total blocking time and the top-N rows with the
   * same substitutions and time-range bind arguments. Any exception is logged, and the records
   * collected so far are returned, possibly none.
   */
  private List<WaitDataRecord> selectTopNFromDatabase(
      final MonitoredDatabase database, final NormalizedDataDimension primaryDimension,
      final IntervalsProperties intervalsProperties, final int topN) {
    final Map<String, String> queryParams = getCommonQueryParams(database,
        primaryDimension, intervalsProperties);
    queryParams.put("DATA_QUERY", getSelectTopNDataQuery(intervalsProperties));

    // The put overwrites any existing value for the key, so the placeholder substitutes to
    // nothing.
    if (intervalsProperties.useDetailData()) {
      // reset hash exclusions
      queryParams.put("SQLHASH_FILTER_IZHO", "");
    }

    // The SQLHASH_FILTER text is kept only when detail data alone is used; otherwise it is blanked
    // as well.
    if (!intervalsProperties.useDetailDataOnly()) {
      queryParams.put("SQLHASH_FILTER", "");
    }

    final List<WaitDataRecord> records = new ArrayList<>();

    try {
      String tQuery = StrSubstitutor.replace(COMPUTE_TOTAL_BLOCKING_TIME, queryParams);
      Double totalBlockingTime = getJdbcTemplate()
          .queryForObject(tQuery, intervalsProperties.getTimeRanges(), Double.class);
      // A null sum means the data query matched no rows, so the top-N query is skipped.
      if (totalBlockingTime == null) {
        return Collections.emptyList();
      }

      // For example, a total of 200 s gives a multiplier of 0.5, so a row with 50 s gets 25%.
      final double totalWaitTimePercentMultiplier = 100 / totalBlockingTime;
      // createTopNFilterQuery wraps the template with the topN limit before the placeholders are
      // substituted.
      String topNQuery = StrSubstitutor.replace(getSqlTranslator()
          .createTopNFilterQuery(SELECT_DATA_QUERY, topN), queryParams);

      Integer databaseId = database.getId();
      // The cast selects the RowCallbackHandler overload. Rows are appended in result order, and
      // DIM is read as a long and then turned into a string.
      getJdbcTemplate().query(topNQuery, intervalsProperties.getTimeRanges(), (RowCallbackHandler) rs -> {

            double waitTimeSecs = rs.getDouble("WAITTIMESECS");

            records.add(new WaitDataRecord(databaseId, primaryDimension)
                .setWaitTime(waitTimeSecs)
                .setTotalWaitPercentage(waitTimeSecs * totalWaitTimePercentMultiplier)
                .setText(rs.getString(COLUMN_SQL_TEXT))
                .setPrimaryDimensionValue(Long.toString(rs.getLong(COLUMN_DIM_ID)))
                .setDisplayName(rs.getString("LABEL"))
            );
          }
      );

    } catch (Exception ex) {
      logger.error("Exception thrown while retrieving data from DB.", ex);
    }
    return records;
  }

  /**
   * Merges records that share a dimension value by summing their wait times and keeping the first
   * non-null display name; the first record's text is kept. Example: A=10, A=5, B=8 with topN 1
   * gives A=15 and B=8, and the result is [A] with 15 × 100 / 23 ≈ 65.2%.
   */
  private List<WaitDataRecord> getTopN(final List<WaitDataRecord> records, final int topN) {
    // Summing up entries per root level dimension value.
    final Map<String, WaitDataRecord> aggData = new HashMap<>();
    records.forEach((item) -> aggData.merge(
        item.getPrimaryDimensionValue(),
        new WaitDataRecord(item),
        (r1, r2) -> r1.setWaitTime(r1.getWaitTime() + r2.getWaitTime()).setDisplayName(
            r1.getDisplayName() != null ? r1.getDisplayName() : r2.getDisplayName())
        )
    );

    // Order the entries and get only the top records.
    final List<WaitDataRecord> result = aggData.entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .sorted(Comparator.comparing(WaitDataRecord::getWaitTime).reversed())
        .limit(topN)
        .collect(Collectors.toList());

    // Add total percentage to top records only.
    final double totalWaitTime = aggData.values().stream()
        .mapToDouble(WaitDataRecord::getWaitTime).sum();
    // The total covers every aggregated value, not only the kept top records, so the percentages
    // of the top records can sum to less than 100.
    final double percentMultiplier = 100 / totalWaitTime;
    result.forEach(item -> item.setTotalWaitPercentage(percentMultiplier * item.getWaitTime()));
    return result;
  }

  private void lookupMissingSqlText(final MonitoredDatabase database,
      final List<WaitDataRecord> records) {

    // Collects records without text, keyed by dimension value. Collectors.toMap throws
    // IllegalStateException on a duplicate key, and the keys here are unique because getTopN
    // merged them.
    final Map<String, WaitDataRecord> dirtyRecords = records.stream()
        .filter(item -> item.getText() == null)
        .collect(Collectors.toMap(WaitDataRecord::getPrimaryDimensionValue, Function.identity()));

    // if all are clean, no need to go more
    if (dirtyRecords == null || dirtyRecords.isEmpty()) {
      return;
    }

    // One batch call resolves all missing texts; a null SQLText in the result leaves that record's
    // text null.
    final Map<String, SQLText> translations = getSqlStatementDao()
        .getSQLText(database, new ArrayList<>(dirtyRecords.keySet()));
    translations.forEach((k, v) -> dirtyRecords.get(k).setText(v == null ? null : v.getRawText()));
  }

  private void lookupMissingSqlName(final MonitoredDatabase database,
      final List<WaitDataRecord> records) {
    // Same pattern as the text lookup, but for display names: the keys are passed as an array
    // together with the database id.
    final Map<String, WaitDataRecord> dirtyRecords = records.stream()
        .filter(item -> item.getDisplayName() == null)
        .collect(Collectors.toMap(WaitDataRecord::getPrimaryDimensionValue, Function.identity()));

    // if all are clean, no need to go more
    if (dirtyRecords == null || dirtyRecords.isEmpty()) {
      return;
    }

    Map<String, String> translations = getSqlStatementDao()
        .getSQLNameIDByHashMap(database.getId(),
            dirtyRecords.keySet().toArray(new String[dirtyRecords.size()]));

    translations.forEach((k, v) -> dirtyRecords.get(k).setDisplayName(v));
  }

  /**
   * Hands SELECT_DATA_QUERY to the base class, so the root-blocker summary rows have the shape
   * ROW_MAPPER reads.
   */
  @Override
  protected String getRootBlockerSummaryDataQuery() {
    return SELECT_DATA_QUERY;
  }

}
