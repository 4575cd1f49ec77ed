/*
 * Builds blocking statistics for one monitored database over a time window no wider than the HOUR
 * duration. queryData first works out the window from optional start and end times. It then takes
 * one of two paths: for an HOUR timeslice it asks the locking service for a single overview, and
 * otherwise it reads the timesliced blocking chart through dataServices and turns each chart
 * category into one Record. Record objects can only be filled in by this adapter, because their
 * setters are private to the nested class. lockingService must be injected through its setter
 * before an HOUR query is made.
 */
package com.telletix.dpa.swis.dataprovider.blockingoverview;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.locking.BlockingOverview;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.LockingService;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingOverviewServiceAdapter extends BaseServiceAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(BlockingOverviewServiceAdapter.class);
  /**
   * Injected through setLockingService and used only on the HOUR path.
   */
  private LockingService lockingService;

  public void setLockingService(LockingService lockingService) {
    this.lockingService = lockingService;
  }

  /**
   * Returns one Record for an HOUR timeslice, or one Record per parsable chart category otherwise,
   * so the list may be empty. Throws IllegalArgumentException when the repository, database ID or
   * timeslice unit is null; a null start or end time is allowed and filled in below.
   */
  public List<Record> queryData(
      final Repository repo,
      final ZonedDateTime startTime,
      final ZonedDateTime endTime,
      final Integer databaseId,
      final TimeUnit timesliceUnit) {
    LOGGER.debug("queryData(repository, {}, {}, {}, {})", startTime, endTime, databaseId, timesliceUnit);
    // Validate params
    if (repo == null) {
      throw new IllegalArgumentException("repository is null");
    }
    if (databaseId == null) {
      throw new IllegalArgumentException("databaseId is null");
    }
    if (timesliceUnit == null) {
      throw new IllegalArgumentException("timesliceUnit is null");
    }

    // UIProp handling & parameter validation
    boolean startTimePresent = startTime != null;
    // Each of the four presence cases below yields a window no wider than the HOUR duration,
    // applied in milliseconds. With neither time given the window ends now; with one time given it
    // extends the HOUR duration from that time.
    boolean endTimePresent = endTime != null;
    ZonedDateTime tempStartTime = startTime;
    ZonedDateTime tempEndTime = endTime;
    if (!startTimePresent && !endTimePresent) {
      tempEndTime = ZonedDateTime.now();
      tempStartTime = tempEndTime.minus(TimeUnit.HOUR.getDuration(), ChronoUnit.MILLIS);
    } else if (startTimePresent && !endTimePresent) {
      tempEndTime = startTime.plus(TimeUnit.HOUR.getDuration(), ChronoUnit.MILLIS);
    } else if (!startTimePresent && endTimePresent) {
      tempStartTime = endTime.minus(TimeUnit.HOUR.getDuration(), ChronoUnit.MILLIS);
    } else {
      // If an interval is provided, limit it to an hour
      final long intervalMillis = ChronoUnit.MILLIS.between(startTime, endTime);
      // Only the end moves, so the start the caller asked for is kept. For example, if the HOUR
      // duration is 3,600,000 ms, a request for 10:00 to 11:30 becomes 10:00 to 11:00, while 10:00
      // to 10:20 is kept as is. An end before the start gives a negative interval and is left
      // unchanged.
      if (intervalMillis > TimeUnit.HOUR.getDuration()) {
        // Interval is too wide, so going to limit it to an hour from the start time
        tempEndTime = startTime.plus(TimeUnit.HOUR.getDuration(), ChronoUnit.MILLIS);
      }
    }

    // Finished UIProp handling
    final List<Record> recs = new ArrayList<>();
    final MonitoredDatabase database = repo.getDatabaseById(databaseId);
    // An HOUR slice is answered by one aggregate call, so the list holds exactly one Record,
    // stamped with the window start.
    if (timesliceUnit == TimeUnit.HOUR) {
      final BlockingOverview result = lockingService
          .getBlockingOverview(database, DateTimeUtils.zdtToMillis(tempStartTime), DateTimeUtils.zdtToMillis(tempEndTime),
              false);
      recs.add(new Record().setTime(tempStartTime)
          .setBlockingSessions(result.getBlockingSessions())
          .setTotalTimeBlocking(result.getBlockingTime())
          .setBlockedSessions(result.getBlockedSessions())
          .setTotalTimeBlocked(result.getBlockedTime()));
    } else {
      // Use timesliced chart instead
      final DetailChart chart = DetailChart.TIMESLICE_BLOCKING_SQL;
      // The chart is asked for slices of the timeslice unit's interval across the whole resolved
      // window.
      final DetailChartProperties chartProps = new DetailChartProperties(repo, database, chart);
      chartProps.setTimesliceRangeAndInterval(
          DateTimeUtils.zdtToMillis(tempStartTime),
          DateTimeUtils.zdtToMillis(tempEndTime),
          timesliceUnit.getTimesliceInterval());
      final DataDimensionDataSet result = dataServices.getDataSet(chartProps);
      final String[] categoryIds = result.getCategoryIds();
      final String[] seriesIds = result.getSeriesIds();
      final Float[][] dataValues = result.getDataValues();
      final DataPointDetails[][] dataPointDetails = result.getDataPointDetails();

      // The value and detail arrays are read in step with the ID arrays: the first index is the
      // series and the second is the category.
      for (int category = 0; category < categoryIds.length; category++) {
        // Category ID is a millisecond value added to the start time to get the timeslice
        final ZonedDateTime timeslice;
        try {
          // For example, a category ID of "300000" with a window start of 10:00 gives a slice time
          // of 10:05; an unparsable ID skips the whole category.
          timeslice = tempStartTime.plus(Long.parseLong(categoryIds[category]), ChronoUnit.MILLIS);
        } catch (final NumberFormatException e) {
          LOGGER.warn("Could not parse long from timestamp: {}", categoryIds[category]);
          continue;
        }

        final Record rec = new Record().setTime(timeslice);

        for (int serie = 0; serie < seriesIds.length; serie++) {
          // For this, there should only be two series: instance 0 is blockers, instance 1 is blockees
          // If this changes, this code needs to be changed as well
          if (serie > 1) {
            // A third series aborts the whole query rather than being ignored.
            throw new IllegalStateException("Expected blocker & blockee series only");
          }
          // A series ID that is not an integer maps to -1 and is skipped for this category.
          int instanceId = NumberUtils.toInt(seriesIds[serie], -1);
          if (instanceId == -1) {
            // Bad instance ID
            continue;
          }

          // The session count comes from the first detail's value, and the total time from the
          // data value at the same indices. A missing or unparsable count, or a null time, leaves
          // that half of the Record at its default of zero.
          final DataPointDetails detail = dataPointDetails[serie][category];
          int numSessions = -1;
          if (detail != null) {
            // For both details & data values: only 1 point/detail expected per set of indices
            numSessions = NumberUtils.toInt(detail.getDataPointDetails().iterator().next().getValue(), -1);
          }

          if (numSessions == -1) {
            // Bad number of sessions
            continue;
          }
          final Float totalTime = dataValues[serie][category];
          if (totalTime == null) {
            // Bad value
            continue;
          }
          // Instance 0 is blockers and instance 1 is blockees
          switch (instanceId) {
            case 0: {
              // Blocking
              rec.setBlockingSessions(numSessions);
              rec.setTotalTimeBlocking(totalTime);
              break;
            }
            case 1: {
              // Blocked
              rec.setBlockedSessions(numSessions);
              rec.setTotalTimeBlocked(totalTime);
              break;
            }
            default: {
              throw new IllegalStateException("Expected instance ID to be 0 or 1, not " + instanceId);
            }
          }
        }
        // The Record is added even if both series were skipped, in which case all its counts and
        // times are zero.
        recs.add(rec);
      }
    }
    return recs;
  }

  /**
   * Holds one slice's blocker and blockee session counts and total times, stamped with the slice
   * start; the setters return this so the adapter can chain them.
   */
  public static class Record {

    private int blockingSessions;
    private int blockedSessions;
    private double totalTimeBlocking;
    private double totalTimeBlocked;
    private ZonedDateTime time;


    public int getBlockingSessions() {
      return blockingSessions;
    }

    private Record setBlockingSessions(final int blockingSessions) {
      this.blockingSessions = blockingSessions;
      return this;
    }

    public int getBlockedSessions() {
      return blockedSessions;
    }

    private Record setBlockedSessions(final int blockedSessions) {
      this.blockedSessions = blockedSessions;
      return this;
    }

    public double getTotalTimeBlocking() {
      return totalTimeBlocking;
    }

    private Record setTotalTimeBlocking(final double totalTimeBlocking) {
      this.totalTimeBlocking = totalTimeBlocking;
      return this;
    }

    public double getTotalTimeBlocked() {
      return totalTimeBlocked;
    }

    private Record setTotalTimeBlocked(final double totalTimeBlocked) {
      this.totalTimeBlocked = totalTimeBlocked;
      return this;
    }

    public ZonedDateTime getTime() {
      return time;
    }

    private Record setTime(final ZonedDateTime time) {
      this.time = time;
      return this;
    }
  }
}
