/*
 * Chooses time buckets for a requested span and reports how far back trend data reaches.
 * determineGranularity depends on getTrendDataRanges, whose array is ordered as oldest trend
 * publish time, oldest hourly data time, then last publish time. When a request names no single
 * database, the ranges of all listed databases are merged.
 */
package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.TrendDataRange;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.NumberUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for trending data 
 * 
 */
public class TrendDataUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TrendDataUtils.class);
	
	public static MetricResolution determineMetricResolution( long fromDate, long toDate )
	{
        long timespan = toDate - fromDate;
        // 30 days in milliseconds; 86400000 is one day and 3600000 is one hour.
        final long THIRTY_DAYS = 2592000000L;
        // Longest spans are checked first: 45 days gives DAILY, 2 days HOURLY, and 2 hours
        // TEN_MINUTE as adjusted by validateTenMinuteResolution. An hour or less gives DETAIL.
        MetricResolution resolution = 	( timespan >= THIRTY_DAYS ? MetricResolution.DAILY : 
        								( timespan > 86400000L ? MetricResolution.HOURLY : 
        								( timespan > 3600000L && timespan <= 86400000L ? MetricResolution.validateTenMinuteResolution(MetricResolution.TEN_MINUTE, fromDate, toDate) : 
        								MetricResolution.DETAIL ) ) );
		return resolution;
	}
	
	public static TrendDataGranularity determineGranularity( long fromDate, long toDate, TrendDataRequest request )
	{
		// The span is rounded to whole days, so 36 hours counts as 2.
		int numDays = Math.round( (toDate - fromDate) / 86400000f );
		TrendDataGranularity granularity = null;
		// numDays*24 < 73 holds only up to 3 days, and the span must also start at or after
		// midnight of the day holding the oldest hourly data.
		if ( numDays*24 < 73 && fromDate >= DateTimeUtils.getTimeAtMidnight(getTrendDataRanges(request)[1]) )
		{
			granularity = TrendDataGranularity.HOUR;
		}
		else if ( numDays <= 95 )
		{
			granularity = TrendDataGranularity.DAY;
		}
		else
		{
			// For example, 100 days is 14 weeks and gives WEEK, while 800 days is 114 weeks and
			// gives MONTH.
			int weeks = numDays / 7;
			granularity = ( weeks <= 104 ? TrendDataGranularity.WEEK : TrendDataGranularity.MONTH );
		}
		return granularity;
	}
	
	public static long[] getTrendDataRanges( MonitoredDatabase database )
    {
        TrendDataRange trendDataRange = database.getTrendDataDateRanges();
        return new long[] { trendDataRange.getOldestTrendPublishTime(), 
        					trendDataRange.getOldestHourlyData(), 
        					trendDataRange.getLastTrendPublishTime() };
    }

    public static long[] getTrendDataRanges( TrendDataRequest request )
    {
        MonitoredDatabase database = request.getDatabase();
        if ( database != null )
        {
            return getTrendDataRanges(database);
        }
        // Start the minimums one year ahead so any database's range replaces them
        long[] returnVal = new long[3];
        returnVal[0] = System.currentTimeMillis() + 31536000000L;
        returnVal[1] = returnVal[0];
        Repository repository = request.getRepository();
        // With DATABASE_INSTANCE as the secondary dimension, the database IDs come from the
        // user-defined parameters.
        String[] dbs = ( request.getSecondaryDimension() == DataDimension.DATABASE_INSTANCE ? request.getUserDefinedParameterIds() : request.getDatabaseIds() );
        for ( String dbId : dbs)
        {
        	try {
        		TrendDataRange trendDataRange = repository.getDatabaseById( NumberUtils.tryParseInt( dbId ) ).getTrendDataDateRanges();
	            // Databases that have never published are skipped; if none qualify, index 2 stays
	            // zero and the minimums stay a year ahead.
	            if (trendDataRange.getLastTrendPublishTime() > 0 )
	            {
	                returnVal[0] = Math.min(returnVal[0], trendDataRange.getOldestTrendPublishTime());
	                returnVal[1] = Math.min(returnVal[1], trendDataRange.getOldestHourlyData());
	                returnVal[2] = Math.max(returnVal[2], trendDataRange.getLastTrendPublishTime());
	            }
        	} catch (Exception e) {
        		// A failing lookup is logged so the remaining databases still count.
        		LOGGER.error("Exception at getTrendDataRanges", e);
        	}
        }
        return returnVal;
    }
}
