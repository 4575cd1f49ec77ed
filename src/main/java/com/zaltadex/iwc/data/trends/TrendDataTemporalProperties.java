/*
 * Holds the chosen trend period and turns it into a start and end time in milliseconds. Setters
 * record the period type, day counts, specific calendar values or a custom range, and clear
 * dateRangeInitialized. getStartTime and getEndTime then recompute lazily through
 * calculateDateRange, which asks subclass hooks for database bounds and passes the result to
 * dateRangeCalculated before caching it. Hour and weekday limits are stored alongside but play no
 * part in the range calculation.
 */
package com.zaltadex.iwc.data.trends;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.TrendDataRange;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class TrendDataTemporalProperties {

  /**
   * Every request gets a WaitTimeTrendDataTemporalProperties built from it, whatever its data
   * value type.
   */
  public static TrendDataTemporalProperties getTrendDataDuration(TrendDataRequest request) {
    if (request.getDataValueType() == DataValueType.IO_PERFORMANCE) {
    }

    return new WaitTimeTrendDataTemporalProperties(request);
  }

  /**
   * Field initializers have already run at this point. dataDuration is therefore DETAILED_RANGE,
   * and the specific day, month, quarter and year come from today's date.
   */
  protected TrendDataTemporalProperties() {
    long now = System.currentTimeMillis();
    setSpecificDateProperties(now, now);
  }

  private TrendDataDuration dataDuration = TrendDataDuration.DETAILED_RANGE;

  private int lastNumberOfDays = 30;
  private TrendDataLastDaysEnding lastDaysEnding = TrendDataLastDaysEnding.LAST_DAY_CAPTURED;

  /**
   * Inclusive start and end hours. The default 0 to 23 covers the whole day, which
   * dataIsLimitedByHours reports as no limit.
   */
  private int[] hourRange = new int[] {0, 23};
  private int[] weekdayNumbers = null;

  /**
   * A zero first element means unset; getCustomDateRange then fills both values.
   */
  private long[] userDefinedDates = new long[2];

  private int specificYear;
  private int specificQuarter;
  private int specificMonth;
  private int specificDayInYear;

  protected long startTime;
  protected long endTime;

  private boolean allowPartialDayDuration = false;

  /**
   * Cleared by the setters that change the period, and set again only at the end of
   * calculateDateRange.
   */
  protected boolean dateRangeInitialized = false;

  public TrendDataDuration getDataDuration() {
    return dataDuration;
  }

  public void setDataDuration(TrendDataDuration dataDuration) {
    this.dataDuration = dataDuration;
    dateRangeInitialized = false;
  }

  public void granularityChanged() {
    dateRangeInitialized = false;
  }

  public boolean dataIsLimitedByWeekdays() {
    return weekdayNumbers != null;
  }

  public int[] getWeekdaysToReport() {
    return weekdayNumbers;
  }

  /**
   * Null, empty or seven-plus arrays leave no weekday limit. Otherwise one value from 1 to 7 is
   * enough to keep the whole array as given: {0, 3} is kept, while {0, 9} throws after the old
   * limit has already been cleared.
   */
  public void setWeekdaysToReport(int[] weekdayNumbers) {
    clearWeekdays();
    if (weekdayNumbers == null || weekdayNumbers.length <= 0 || weekdayNumbers.length >= 7) {
      return;
    }
    boolean valid = false;
    for (int i = 0; i < weekdayNumbers.length; i++) {
      if (weekdayNumbers[i] > 0 && weekdayNumbers[i] < 8) {
        valid = true;
        break;
      }
    }
    if (valid) {
      this.weekdayNumbers = weekdayNumbers;
    } else {
      throw new IllegalArgumentException("There are no valid weekday numbers in array [validValues=1-7]");
    }
  }

  public void clearWeekdays() {
    weekdayNumbers = null;
  }

  public void clearHourRange() {
    hourRange = new int[] {0, 23};
  }

  /**
   * Both hours are inclusive and may be equal, so (9, 9) keeps one hour. The range is not marked
   * stale, because hours do not change the start or end time.
   */
  public void setHourRange(int startHour, int endHour) {
    if (startHour < 0 || startHour > 23) {
      throw new IllegalArgumentException("Invalid start hour [" + startHour + "]: Valid values are 0 to 23");
    }

    if (endHour < 0 || endHour > 23) {
      throw new IllegalArgumentException("Invalid end hour [" + endHour + "]: Valid values are 0 to 23");
    }

    if (startHour > endHour) {
      throw new IllegalArgumentException("End hour must be greater than start hour [start="+startHour+", end=" + endHour+"]");
    }

    hourRange[0] = startHour;
    hourRange[1] = endHour;
  }

  public boolean dataIsLimitedByHours() {
    if (hourRange[0] == 0 && hourRange[1] == 23) {
      return false;
    }

    return true;
  }

  public int getStartHour() {
    return hourRange[0];
  }

  public int getEndHour() {
    return hourRange[1];
  }

  /**
   * Zero or negative counts are ignored. An unchanged count leaves the cached range in place.
   */
  public void setLastNumberDaysToShow(int lastNumberOfDays) {
    if (lastNumberOfDays <= 0) {
      return;
    }

    if (this.lastNumberOfDays != lastNumberOfDays) {
      this.lastNumberOfDays = lastNumberOfDays;
      dateRangeInitialized = false;
    }
  }

  public int getLastNumberDaysToShow() {
    return lastNumberOfDays;
  }

  public void setLastDaysEnding(TrendDataLastDaysEnding lastDaysEnding) {
    this.lastDaysEnding = lastDaysEnding;
    dateRangeInitialized = false;
  }

  public TrendDataLastDaysEnding getLastDaysEnding() {
    return lastDaysEnding;
  }

  /**
   * Recomputes only when the range is marked stale. Clock-based periods such as CURRENT_WEEK keep
   * their first result until a setter clears the flag.
   */
  public long getStartTime() {
    if (!dateRangeInitialized) {
      calculateDateRange();
    }
    return startTime;
  }

  public long getEndTime() {
    if (!dateRangeInitialized) {
      calculateDateRange();
    }
    return endTime;
  }

  /**
   * Takes the day, month, quarter and year from the midpoint of the two times, or for
   * SPECIFIC_WEEK from the first day of the midpoint's week. A range from the 10th to the 20th
   * gives the 15th.
   */
  private void setSpecificDateProperties(long startTime, long endTime) {
    long timeBetween = endTime - startTime;
    long midPoint = startTime + (timeBetween / 2);

    int[] values;
    if (dataDuration != TrendDataDuration.SPECIFIC_WEEK) {
      values = DateTimeUtils.getDateValues(midPoint);
    } else {
      values = DateTimeUtils.getDateValues(DateTimeUtils.getFirstDayOfWeek(midPoint));
    }

    specificDayInYear = values[0];
    specificMonth = values[1];
    specificQuarter = values[2];
    specificYear = values[3];
  }

  /**
   * The range is marked stale only when the current duration is dynamic. For the SPECIFIC_
   * durations the new date is stored, but the old range stays until another setter clears the
   * flag.
   */
  public void setDate(long date) {
    setSpecificDateProperties(date, date);
    if (dataDuration.isDateRangeDynamic()) {
      dateRangeInitialized = false;
    }
  }

  public int getSpecificDayInYear() {
    // A negative day is treated as unset and replaced with today.
    if (specificDayInYear < 0) {
      setDate(System.currentTimeMillis());
    }
    return specificDayInYear;
  }

  public void setMonth(int month, int year) {
    if (specificMonth != month || specificYear != year) {
      specificMonth = month;
      specificYear = year;
      dateRangeInitialized = false;
    }
  }

  public int getSpecificMonth() {
    return specificMonth;
  }

  public void setQuarter(int quarter, int year) {
    if (specificQuarter != quarter || specificYear != year) {
      specificQuarter = quarter;
      specificYear = year;
      dateRangeInitialized = false;
    }
  }

  public int getSpecificQuarter() {
    return specificQuarter;
  }

  public void setYear(int year) {
    if (specificYear != year) {
      specificYear = year;
      dateRangeInitialized = false;
    }
  }

  public int getSpecificYear() {
    // A year of zero means unset and falls back to the current calendar year.
    if (specificYear == 0) {
      specificYear = new GregorianCalendar().get(Calendar.YEAR);
    }
    return specificYear;
  }

  /**
   * Equal times are accepted. Only USER_DEFINED stores the times as given; any other duration just
   * sets the specific calendar values from their midpoint.
   */
  public void setCustomDateRange(long startTime, long endTime) {
    if (startTime > endTime) {
      throw new IllegalArgumentException("Start time must less than end time [startTime=" + startTime + ", endTime=" + endTime + "]");
    }

    if (dataDuration == TrendDataDuration.USER_DEFINED) {
      userDefinedDates = new long[]{startTime, endTime};
    } else {
      setSpecificDateProperties(startTime, endTime);
    }

    dateRangeInitialized = false;
  }

  public long[] getCustomDateRange() {
    // An unset range is filled from the database's oldest and last trend publish times, or with
    // the current time at both ends when there is no database. The filled array is kept for later
    // calls.
    if (userDefinedDates[0] == 0) {
      MonitoredDatabase database = getDatabase();
      if (database != null) {
        TrendDataRange dataRange = database.getTrendDataDateRanges();

        userDefinedDates = new long[]{
            dataRange.getOldestTrendPublishTime(),
            dataRange.getLastTrendPublishTime()
        };
      } else {
        long now = System.currentTimeMillis();
        userDefinedDates = new long[]{now, now};
      }
    }

    return userDefinedDates;
  }

  protected abstract MonitoredDatabase getDatabase();
  protected abstract void dateRangeCalculated(long[] newRange);

  protected abstract long[] calculateCustomDateRange();
  protected abstract long[] getDetailDataDateRange();
  protected abstract long[] getTrendDataDateRange();
  protected abstract long[] getDateRangeForAllData();

  /**
   * Each branch produces a start and an end for the current duration. Every branch except
   * USER_DEFINED then has its end pushed to the last second of that day.
   */
  private void calculateDateRange() {
    long[] newRange = new long[2];

    switch (dataDuration) {
      case ALL_DATA:
        long[] earliestAndLatest = getDateRangeForAllData();
        newRange = new long[] {
            DateTimeUtils.getTimeAtMidnight(earliestAndLatest[0]),
            DateTimeUtils.getTimeAtMidnight(earliestAndLatest[1]),
        };
        break;

      case CURRENT_WEEK:
        newRange = DateTimeUtils.getFirstAndLastDayOfWeek(System.currentTimeMillis());
        break;

      case CURRENT_MONTH:
        newRange = DateTimeUtils.getFirstAndLastDayOfMonth(System.currentTimeMillis());
        break;

      case CURRENT_QUARTER:
        newRange = DateTimeUtils.getFirstAndLastDayOfQuarter(System.currentTimeMillis());
        break;

      case DETAILED_RANGE:
        newRange = getDetailDataDateRange();
        break;

      case LAST_N_DAYS:
        newRange = new long[2];
        long endTime;
        if (this.getLastDaysEnding() == TrendDataLastDaysEnding.TODAY) {
          endTime = System.currentTimeMillis();
        } else if (this.getLastDaysEnding() == TrendDataLastDaysEnding.YESTERDAY) {
          endTime = System.currentTimeMillis() - 86400000L;
        } else {
          // LAST_DAY_CAPTURED takes the third element of the trend data range as the end.
          endTime = getTrendDataDateRange()[2];
        }
        newRange[1] = DateTimeUtils.getTimeAtMidnight(endTime);

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(newRange[1]);
        // Counts back N days including the end day. With N = 30 and the end on the 31st, the start
        // is the 2nd, so the range holds 30 days.
        cal.add(Calendar.DAY_OF_YEAR, -((this.getLastNumberDaysToShow() - 1)));
        newRange[0] = DateTimeUtils.getTimeAtMidnight(cal.getTimeInMillis());
        break;

      // step back one hour from the start of the current period to land in the previous one
      case PREVIOUS_WEEK:
        newRange = DateTimeUtils.getFirstAndLastDayOfWeek(DateTimeUtils.getFirstDayOfWeek(System.currentTimeMillis()) - 3600000L);
        break;

      case PREVIOUS_MONTH:
        newRange = DateTimeUtils.getFirstAndLastDayOfMonth(DateTimeUtils.getFirstDayOfMonth(System.currentTimeMillis()) - 3600000L);
        break;

      case PREVIOUS_QUARTER:
        newRange = DateTimeUtils.getFirstAndLastDayOfQuarter(DateTimeUtils.getFirstDayOfQuarter(System.currentTimeMillis()) - 3600000L);
        break;

      case SPECIFIC_DAY:
        // Start and end are the same midnight; the extension below turns this into one full day.
        long time = DateTimeUtils.getTimeAtMidnight(this.getSpecificDayInYear(), this.getSpecificYear());
        newRange = new long[] {time, time};
        break;

      case SPECIFIC_WEEK:
        newRange = DateTimeUtils.getFirstAndLastDayOfWeek(DateTimeUtils.getTimeAtMidnight(this.getSpecificDayInYear(), this.getSpecificYear()));
        break;

      case SPECIFIC_MONTH:
        newRange = DateTimeUtils.getFirstAndLastDayOfMonth(this.getSpecificMonth(), this.getSpecificYear());
        break;

      case SPECIFIC_QUARTER:
        newRange = DateTimeUtils.getFirstAndLastDayOfQuarter(this.getSpecificQuarter(), this.getSpecificYear());
        break;

      case SPECIFIC_YEAR:
        newRange = DateTimeUtils.getFirstAndLastDayOfYear(this.getSpecificYear());
        break;

      case USER_DEFINED:
        newRange = calculateCustomDateRange();
        break;

      default:
        break;
    }

    // extend the end to the last second of its day
    if (dataDuration != TrendDataDuration.USER_DEFINED) {
      // A midnight end plus 86,399,000 ms becomes 23:59:59 on the same day. USER_DEFINED is
      // skipped because calculateCustomDateRange sets its own end.
      newRange[1] += (86400000 - 1000);
    }

    // The hook runs before startTime, endTime and the flag are updated. Calling getStartTime or
    // getEndTime from inside it would start the calculation again.
    dateRangeCalculated(newRange);

    this.startTime = newRange[0];
    this.endTime = newRange[1];

    dateRangeInitialized = true;
  }

  /**
   * Only stored and returned; no range calculation here reads it.
   */
  public void setAllowPartialDayDuration(boolean allowPartialDayDuration) {
    this.allowPartialDayDuration = allowPartialDayDuration;
  }

  public boolean getAllowPartialDayDuration() {
    return allowPartialDayDuration;
  }
}
