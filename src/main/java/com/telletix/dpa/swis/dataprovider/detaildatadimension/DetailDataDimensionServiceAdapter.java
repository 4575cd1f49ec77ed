/*
 * Runs a detail data dimension query and flattens the result into Record rows. queryData validates
 * its arguments, resolves the database and fills in missing time bounds. It maps machine
 * identifiers to machine IDs through the injected DAO, configures DetailChartProperties, and
 * fetches a DataDimensionDataSet from the inherited dataServices. It then walks that data set in
 * one of two layouts: timeslice mode gives one record per series per slice, and interval mode
 * gives one record per category per series. Helper methods strip a name prefix, read the first
 * detail value, and parse execution counts and averages from data point details.
 */
package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetail;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.dpa.machines.dao.DatabaseMachinesDao;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service adapter for detail data dimension data. Uses data dimension
 * services to return detail data dimension data according to given filtering
 * parameters.
 */
public class DetailDataDimensionServiceAdapter extends BaseServiceAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(DetailDataDimensionServiceAdapter.class);

  /**
   * Detail names matched exactly in extractDataPointDetails; a detail with any other name is
   * ignored.
   */
  private static final String DS_EXECUTIONS = "Executions";
  private static final String DS_AVERAGE = "Average (seconds)";
  /**
   * Dimensions whose series names have the SQL ID prefix trimmed and whose series IDs are looked
   * up for SQL text in timeslice mode.
   */
  private static final Set<NormalizedDataDimension> searchSQLDimensions = EnumSet.of(NormalizedDataDimension.SQL,
      NormalizedDataDimension.WAITERS, NormalizedDataDimension.ROOT_BLOCKERS);

  /**
   * Interval units queryData accepts; any other unit, including null, is rejected before any data
   * access.
   */
  public static final Set<TimeUnit> ALLOWED_INTERVALS = Set.of(TimeUnit.HOUR, TimeUnit.TWO_HOURS, TimeUnit.THREE_HOURS,
      TimeUnit.FOUR_HOURS, TimeUnit.SIX_HOURS, TimeUnit.EIGHT_HOURS, TimeUnit.TWELVE_HOURS, TimeUnit.DAY);

  private DatabaseMachinesDao databaseMachinesDao;

  public void setDatabaseMachinesDao(DatabaseMachinesDao databaseMachinesDao) {
    this.databaseMachinesDao = databaseMachinesDao;
  }

  /**
   * topN and databaseId are unboxed in the checks below, so passing null for either throws
   * NullPointerException rather than IllegalArgumentException. sqlHashValues only takes effect
   * under the conditions of hasSqlHashFilter.
   */
  public List<Record> queryData(Repository repo, ZonedDateTime startTime, ZonedDateTime endTime, TimeUnit intervalUnit,
      TimeUnit timesliceUnit, Integer databaseId, NormalizedDataDimension dataDimension,
      Set<String> machineIdentifiers, Integer topN, List<String> sqlHashValues) {
    LOGGER.debug("queryData({}, {}, {}, {}, {}, {}, {}, {})", startTime, endTime, intervalUnit, timesliceUnit,
        databaseId, dataDimension, machineIdentifiers, topN);

    if (repo == null) {
      throw new IllegalArgumentException("repo is null");
    }
    if (intervalUnit == null) {
      throw new IllegalArgumentException("intervalUnit is null");
    }
    if (!ALLOWED_INTERVALS.contains(intervalUnit)) {
      throw new IllegalArgumentException("intervalUnit not allowed: " + intervalUnit);
    }
    if (topN < 1) {
      throw new IllegalArgumentException("topN is less than one: " + topN);
    }
    if (databaseId < 0) {
      throw new IllegalArgumentException("databaseId is less than zero: " + databaseId);
    }
    if (dataDimension == null) {
      throw new IllegalArgumentException("dataDimension is null");
    }

    // A hash filter needs timeslice mode, because it applies only to the SQL dimension with topN
    // exactly 1 and a non-empty hash list.
    if (hasSqlHashFilter(dataDimension, topN, sqlHashValues) && timesliceUnit == null) {
      throw new IllegalStateException("For SQL filtering by Hash you need to specify timeslice unit!");
    }

    List<Record> records = new ArrayList<>();

    final MonitoredDatabase db = repo.getDatabaseById(databaseId);

    // In case a database does not support a certain dimension,
    // return empty result list.
    if (!dataDimension.supportsDatabaseType(db.getDatabaseType())) {
      return records;
    }

    // Missing bounds are filled from the one that is given, or from now. In timeslice mode the
    // window length comes from intervalUnit, not timesliceUnit: with an interval of 3,600,000 ms
    // and only an end of 12:00, the start becomes 11:00. Without a timeslice unit the window is
    // one day.
    ZonedDateTime now = ZonedDateTime.now();
    if (timesliceUnit != null) {
      if (startTime == null) {
        if (endTime == null) {
          startTime = now.minus(intervalUnit.getTimesliceInterval().getIntervalInMillis(), ChronoUnit.MILLIS);
        } else {
          startTime = endTime.minus(intervalUnit.getTimesliceInterval().getIntervalInMillis(), ChronoUnit.MILLIS);
        }
      } else {
        if (endTime == null) {
          endTime = startTime.plus(intervalUnit.getTimesliceInterval().getIntervalInMillis(), ChronoUnit.MILLIS);
        }
      }
    } else {
      if (startTime == null) {
        if (endTime == null) {
          startTime = now.minusDays(1);
        } else {
          startTime = endTime.minusDays(1);
        }
      } else {
        if (endTime == null) {
          endTime = startTime.plusDays(1);
        }
      }
    }

    // Only true when both bounds were null on entry, since then just startTime was derived above;
    // the window then ends at the current time.
    if (endTime == null) {
      endTime = now;
    }

    boolean timesliceMode = timesliceUnit != null;

    // prepare machine IDs, if requested
    List<String> machineIds = new ArrayList<>();
    // A null or empty set means no machine filter.
    boolean filterByMachines = machineIdentifiers != null && !machineIdentifiers.isEmpty();
    if (filterByMachines) {
      for (DatabaseMachinesDao.Machine machine : databaseMachinesDao.getMachines(databaseId, machineIdentifiers)) {
        machineIds.add(String.valueOf(machine.getMachineId()));
      }
    }
    // Identifiers were requested but none resolved to a machine, so nothing can match and the
    // result is empty.
    if (filterByMachines && machineIds.isEmpty()) {
      // no machine ID mapping exists for specified identifiers,
      // nothing matches the request, thus return empty result.
      return records;
    }

    Integer itemsToDisplay = topN;

    // get the detail data dimension chart
    DetailChart chart = DetailChart.fromString(String.valueOf(timesliceMode ? dataDimension.getDetailTimesliceChartId()
        : dataDimension.getDetailChartId()));

    // The chart is taken from the dimension's timeslice chart ID or its plain detail chart ID,
    // depending on the mode. Unpublished data and idle slices are excluded, and an "Other" bucket
    // is shown unless a SQL hash filter turns it off below.
    DetailChartProperties chartProperties = new DetailChartProperties(repo, db, chart);
    chartProperties.setNumberOfItemsToDisplay(itemsToDisplay);
    chartProperties.setIncludeUnpublishedData(false);
    chartProperties.setIncludeIdleTimeSlices(false);
    chartProperties.setShowAllTimeslices(false);
    chartProperties.setShowAllOthers(true);
    if (dataDimension.getBlockingFilter() != null) {
      chartProperties.setBlockingChartFilter(dataDimension.getBlockingFilter());
    }

    if (hasSqlHashFilter(dataDimension, topN, sqlHashValues)) {
      // provide the SQL ID filter
      chartProperties.addDimensionFilter(DataDimension.SQL, sqlHashValues);
      chartProperties.setShowAllOthers(false); // do not show "Other" when
                                               // filtering by SQL ID
    }
    // provide the server filter
    if (filterByMachines) {
      chartProperties.addDimensionFilter(DataDimension.MACHINE, machineIds);
    }
    // Timeslice mode passes the full range and the slice length from timesliceUnit. Interval mode
    // passes only the start and the length of intervalUnit, so endTime does not reach the chart in
    // that mode.
    if (timesliceMode) {
      chartProperties.setTimesliceRangeAndInterval(DateTimeUtils.zdtToMillis(startTime),
          DateTimeUtils.zdtToMillis(endTime), timesliceUnit.getTimesliceInterval());
    } else {
      chartProperties.setStartTimeAndInterval(DateTimeUtils.zdtToMillis(startTime),
          intervalUnit.getTimesliceInterval());
    }

    // get the dataset result
    DataDimensionDataSet dataSet = dataServices.getDataSet(chartProperties);

    // The WAIT dimension is reshaped into top waits per slice, limited to the items-to-display
    // count set from topN.
    if (timesliceMode) {
      if (dataDimension == NormalizedDataDimension.WAIT) {
        dataSet = DataSetAggregator.convertToTopWaitsByTimesliceDataset(dataSet,
            chartProperties.getNumberOfItemsToDisplay());
      }

      // format: string ID, string name, value per category
      String[] ids = dataSet.getSeriesIds();
      // Series are instances and categories are slices; waits is indexed [series][category], hence
      // waits[y][x] below.
      String[] names = dataSet.getSeries();
      Float[][] waits = dataSet.getDataValues();
      String[] categories = dataSet.getCategories();

      // in order to prevent iterating over "searchSQLDimensions" multiple
      // times inside the loops, use a boolean to control searching for SQL
      // texts
      boolean searchSQLTexts = searchSQLDimensions.contains(dataDimension);

      // create a hash map of SQL hashes to SQL texts
      Map<String, String> sqlIdToSqlText = searchSQLTexts ? mapSqlHashToText(ids, db) : null;

      // Records are appended slice by slice, in category order.
      for (int x = 0; x < categories.length; x++) {
        // accumulator for records per one time-slice
        List<Record> periodRecords = new ArrayList<>();

        // extract full timestamp of this time-slice
        ZonedDateTime time;
        try {
          // A category holds an offset in seconds from startTime: "300" gives startTime plus five
          // minutes. A category that cannot be parsed is logged and its whole slice is skipped.
          long offsetInSeconds = Long.parseLong(categories[x]);
          time = startTime.plusSeconds(offsetInSeconds);
        } catch (NumberFormatException e) {
          LOGGER.warn("Could not parse long from timestamp: {}", categories[x]);
          continue;
        }

        for (int y = 0; y < ids.length; y++) {
          if (ids[y] == null) {
            continue;
          }

          // The name is trimmed before its null check, which works because trimSQLIDPrefix passes
          // null through; a null name then skips the record.
          String instanceName = searchSQLTexts ? trimSQLIDPrefix(names[y]) : names[y];
          if (names[y] == null) {
            continue;
          }

          if (waits[y][x] == null) {
            continue;
          }

          String additionalValue;
          // Only root blockers carry an additional value, taken from the first detail of the data
          // point.
          if (dataDimension == NormalizedDataDimension.ROOT_BLOCKERS) {
            DataPointDetails detail = dataSet.getDataPointDetails(x, y);
            additionalValue = getDetailValue(detail);
          } else {
            additionalValue = null;
          }

          // create a record
          Record record = new Record().setWait(waits[y][x]).setAdditionalValue(additionalValue).setTime(time)
              .setInstanceId(ids[y]).setInstanceName(instanceName)
              .setInstanceValue(searchSQLTexts ? sqlIdToSqlText.get(ids[y]) : null);
          // Sets executions and average from the same point's details, leaving them null when
          // absent.
          extractDataPointDetails(record, dataSet.getDataPointDetails(x, y));
          periodRecords.add(record);
        }

        // get records from the period
        records.addAll(periodRecords);
      }
    } else {
      // format: ID, name, time/hash and value per each category
      String[] ids = dataSet.getCategoryIds();
      // Layout is transposed here: categories are instances and series are times or hashes, while
      // waits stays indexed [series][category]. Every record is stamped with startTime and carries
      // the series label as its instance value.
      String[] names = dataSet.getCategories();
      Float[][] waits = dataSet.getDataValues();
      String[] timeOrHashes = dataSet.getSeries();

      for (int x = 0; x < ids.length; x++) {
        if (ids[x] == null) {
          continue;
        }

        String instanceName = names[x];
        if (instanceName == null) {
          continue;
        }

        // accumulator for records from one group
        List<Record> groupRecords = new ArrayList<>();

        for (int y = 0; y < timeOrHashes.length; y++) {
          if (waits[y][x] == null) {
            continue;
          }

          // create a record
          groupRecords.add(new Record().setWait(waits[y][x]).setTime(startTime).setInstanceId(ids[x])
              .setInstanceName(instanceName).setInstanceValue(timeOrHashes[y]));
        }

        // get all records from the group at once
        records.addAll(groupRecords);
      }
    }

    return records;
  }

  /**
   * topN is unboxed for the comparison with 1, so it must not be null.
   */
  private boolean hasSqlHashFilter(NormalizedDataDimension dataDimension, Integer topN, List<String> sqlHashValues) {
    return dataDimension == NormalizedDataDimension.SQL && topN == 1 && sqlHashValues != null
        && !sqlHashValues.isEmpty();
  }

  /**
   * Returns the first detail's value, or null when there are no details.
   */
  private String getDetailValue(DataPointDetails detail) {
    if (detail != null && detail.getNumberOfDetails() >= 1) {
      return detail.getDataPointDetails().get(0).getValue();
    } else {
      return null;
    }
  }

  /**
   * Executions are parsed with the default locale's NumberFormat, so "1,234" becomes 1234 where
   * comma is the grouping separator. The average uses Double.parseDouble. Either value becomes -1
   * when it cannot be parsed, stays null when its detail is absent, and takes the last value seen
   * if a name repeats.
   */
  private static void extractDataPointDetails(Record record, DataPointDetails detail) {
    Long executions = null;
    Double average = null;
    if (detail != null) {
      for (DataPointDetail pointDetail : detail.getDataPointDetails()) {
        if (DS_EXECUTIONS.equals(pointDetail.getName())) {
          String executionsStr = pointDetail.getValue();
          try {
            executions = NumberFormat.getNumberInstance().parse(executionsStr).longValue();
          } catch (NumberFormatException | ParseException e) {
            executions = -1L;
          }
        } else if (DS_AVERAGE.equals(pointDetail.getName())) {
          String averageStr = pointDetail.getValue();
          try {
            average = Double.parseDouble(averageStr);
          } catch (NumberFormatException e) {
            average = -1.0D;
          }
        }
      }
    }
    record.setExecutions(executions);
    record.setAverage(average);
  }

  /**
   * Strips one leading "SQLID~": "SQLID~abc" becomes "abc". Other names and null are returned
   * unchanged.
   */
  private String trimSQLIDPrefix(String name) {
    String trimSQL = "SQLID~";
    if (name != null && name.startsWith(trimSQL)) {
      name = name.substring(trimSQL.length());
    }
    return name;
  }

  /**
   * One output row. Records sort by time ascending and then by wait descending; a null other sorts
   * first, and time must be set on both records.
   */
  static class Record implements Comparable<Record> {
    private double wait;
    private String additionalValue;
    private ZonedDateTime time; // timestamp
    private String instanceId; // SQL hash/WFID/...
    private String instanceName;
    private String instanceValue;
    private Long executions;
    private Double average;

    public double getWait() {
      return wait;
    }

    public Record setWait(double wait) {
      this.wait = wait;
      return this;
    }

    public String getAdditionalValue() {
      return additionalValue;
    }

    public Record setAdditionalValue(String additionalValue) {
      this.additionalValue = additionalValue;
      return this;
    }

    public ZonedDateTime getTime() {
      return time;
    }

    public Record setTime(ZonedDateTime time) {
      this.time = time;
      return this;
    }

    public String getInstanceId() {
      return instanceId;
    }

    public Record setInstanceId(String instanceId) {
      this.instanceId = instanceId;
      return this;
    }

    public String getInstanceName() {
      return instanceName;
    }

    public Record setInstanceName(String instanceName) {
      this.instanceName = instanceName;
      return this;
    }

    public String getInstanceValue() {
      return instanceValue;
    }

    public Record setInstanceValue(String instanceValue) {
      this.instanceValue = instanceValue;
      return this;
    }

    public Long getExecutions() {
      return executions;
    }

    public Record setExecutions(Long executions) {
      this.executions = executions;
      return this;
    }

    public Double getAverage() {
      return average;
    }

    public Record setAverage(Double average) {
      this.average = average;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Record [");
      builder.append("time=").append(time);
      builder.append(", wait=").append(wait);
      builder.append(", instanceId=").append(instanceId);
      builder.append(", instanceName=").append(instanceName);
      builder.append(", instanceValue=").append(instanceValue);
      builder.append(", executions=").append(executions);
      builder.append(", average=").append(average);
      builder.append(']');
      return builder.toString();
    }

    @Override
    public int compareTo(Record other) {
      if (other == null) {
        return 1;
      }
      if (time.isBefore(other.time)) {
        return -1;
      } else if (time.isAfter(other.time)) {
        return 1;
      }
      // With equal times, waits 5 and 3 give d = 3 - 5 = -2 for the record with wait 5, so signum
      // returns -1 and the larger wait comes first.
      double d = other.wait - wait; // descending
      return (int) Math.signum(d);
    }
  }
}
