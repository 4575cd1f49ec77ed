/*
 * Works out the date ranges used for wait-time and SQL trends from the TrendDataRequest held at
 * construction. Each protected override answers one range question: the custom range, the
 * detail-data range, the trend-data range, or the range covering all data. dateRangeCalculated
 * widens a finished range in place so that it lines up with week or month buckets. Detail ranges
 * come from the request's single database when one is set. Otherwise the ranges of every listed
 * database are merged.
 */
package com.zaltadex.iwc.data.trends;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.NumberUtils;

/**
 * This class is responsible for the retrieval of WaitTime and SQL specific time information.
 */
public class WaitTimeTrendDataTemporalProperties extends TrendDataTemporalProperties
{
    /**
     * The only state the class has. Every range is derived from this request, and it is never
     * replaced after construction.
     */
    private TrendDataRequest dataRequest;

    public WaitTimeTrendDataTemporalProperties(TrendDataRequest dataRequest)
    {
        this.dataRequest = dataRequest;
    }

    @Override
    protected MonitoredDatabase getDatabase()
    {
        // May be null. getDetailDataDateRange treats null as the case where several databases are
        // merged.
        return dataRequest.getDatabase();
    }

    @Override
    protected void dateRangeCalculated(long[] dateRange)
    {
        TrendDataGranularity specifiedGranularity = dataRequest.getSpecifiedGranularity();
        // AUTO is resolved from the span of the range before the alignment checks, so an automatic
        // pick of week or month still widens the range.
        if (specifiedGranularity == TrendDataGranularity.AUTO)
        {
            specifiedGranularity = TrendDataUtils.determineGranularity(dateRange[0], dateRange[1], dataRequest);
        }

        TrendDataDuration dataDuration = getDataDuration();

        // The array is changed in place, so the caller sees the widened bounds. No widening
        // happens when the duration is already week-based or month-based. For example, with weekly
        // granularity a range from a Wednesday to the next day grows to the first and last day of
        // that week, as DateTimeUtils defines them.
        if (specifiedGranularity == TrendDataGranularity.WEEK && !dataDuration.isWeekBased())
        {
            dateRange[0] = DateTimeUtils.getFirstDayOfWeek(dateRange[0]);
            dateRange[1] = DateTimeUtils.getLastDayOfWeek(dateRange[1]);
        }
        else if (specifiedGranularity == TrendDataGranularity.MONTH && !dataDuration.isMonthBased())
        {
            dateRange[0] = DateTimeUtils.getFirstDayOfMonth(dateRange[0]);
            dateRange[1] = DateTimeUtils.getLastDayOfMonth(dateRange[1]);
        }
    }

    /**
     * Returns the custom date range currently specified.  Custom date ranges may span multiple days.
     */
    @Override
    protected long[] calculateCustomDateRange()
    {
        long[] customDataRange = getCustomDateRange();
        long []dateRange = new long[2];

        // When partial days are allowed, both bounds are copied unchanged. Otherwise the range is
        // snapped to whole days.
        if (getAllowPartialDayDuration())
        {
            dateRange[0] = customDataRange[0];
            dateRange[1] = customDataRange[1];
        }
        else
        {
            // For example, a start of 10:30 on day 1 and an end of 08:00 on day 3 become midnight
            // on day 1 and 23:59:59.000 on day 3.
            dateRange[0] = DateTimeUtils.getTimeAtMidnight(customDataRange[0]);
            dateRange[1] = DateTimeUtils.getTimeAtMidnight(customDataRange[1]);
            // 86,399,000 ms is one second less than a full day of 86,400,000 ms, so the end stays
            // within the same calendar day.
            dateRange[1] += 86399000L;  // set to 23:59:59.  i.e. end of day.
        }

        return dateRange;
    }

    /**
     * Returns the date range encompassing all detailed wait information for all databases being trended.
     * If no data is available [0,0] is returned.
     */
    @Override
    protected long[] getDetailDataDateRange()
    {
        if (dataRequest.getDatabase() != null)
        {
            return dataRequest.getDatabase().getDetailedDataDateRange();
        }
        else
        {
            // min starts at Long.MAX_VALUE so that the first usable range replaces it. max starts
            // at 0 for the same reason.
            long min = Long.MAX_VALUE;
            long max = 0;
            Repository repository = dataRequest.getRepository();
            // With a DATABASE_INSTANCE secondary dimension, the user-defined parameter ids are
            // looked up in place of the database ids.
            String[] ids = dataRequest.getSecondaryDimension() == DataDimension.DATABASE_INSTANCE ?
                    dataRequest.getUserDefinedParameterIds() : dataRequest.getDatabaseIds();
            for (int i = 0; i < ids.length; i++)
            {
                try
                {
                    // Any exception thrown while parsing the id, looking up the database or
                    // reading its range skips only that id.
                    long[] range = repository.getDatabaseById(NumberUtils.tryParseInt(ids[i])).getDetailedDataDateRange();
                    // A range whose start is 0 or less counts as having no data. It is left out so
                    // it cannot drag min down to 0.
                    if (range[0] > 0)
                    {
                        min = Math.min(range[0], min);
                        // For example, ranges [100,200] and [150,300] merge to [100,300], and a
                        // [0,0] range adds nothing.
                        max = Math.max(range[1], max);
                    }
                }
                catch (Exception e)
                {
                    // Skip databases whose range cannot be determined.
                }
            }

            // When no database gave a usable range, the result is [0,0].
            if (min == Long.MAX_VALUE)
            {
                min = 0;
            }

            return new long[] { min, max };
        }
    }

    /**
     * Returns the trend data date ranges for the databases being trended.
     */
    @Override
    protected long[] getTrendDataDateRange()
    {
        // getDateRangeForAllData reads elements 0, 1 and 2 of this array.
        return TrendDataUtils.getTrendDataRanges(dataRequest);
    }

    @Override
    protected long[] getDateRangeForAllData()
    {
        long[] trendRanges = getTrendDataDateRange();

        long time1;
        // Hour granularity starts from element 1 of the trend ranges, and every other granularity
        // starts from element 0. The end is always element 2.
        if (dataRequest.getSpecifiedGranularity() == TrendDataGranularity.HOUR)
        {
            time1 = trendRanges[1];
        }
        else
        {
            time1 = trendRanges[0];
        }

        long[] dateRange = new long[]
        {
                time1,
                trendRanges[2]
        };
        return dateRange;
    }
}
