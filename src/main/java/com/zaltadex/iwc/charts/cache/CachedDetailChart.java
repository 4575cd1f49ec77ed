package com.zaltadex.iwc.charts.cache;

import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cached detail chart implementation
 *
 */
public class CachedDetailChart extends CachedChart
{
	// Data
	private DetailChart chartType;

	CachedDetailChart( DataDimensionChartProperties chartProperties, ChartBuildResult result )
	{
		super( chartProperties, result );

		DetailChartProperties properties = (DetailChartProperties)chartProperties;

		this.chartType = properties.getDetailChartType();
		// An end time of zero or less, or one after the last publish at creation, keeps the chart
		// expirable; an end time already covered by published data never expires.
		setCanExpire( getChartEndTime() <= 0 || getChartEndTime() > getLastPublishTime() );
	}
	
	@Override
	void setChartTypeId( String chartTypeId )
	{
		try
		{
			this.chartType = DetailChart.fromString( chartTypeId );
		}
		catch ( Exception ignored )
		{
			this.chartType = null;
		}
	}
	
	public DetailChart getChartType()
	{
		return this.chartType;
	}

	@Override
	public boolean expiresImmediately()
	{
		// A non-positive end time makes the chart expire on every check.
		return getChartEndTime() <= 0;
	}

	@Override
	boolean isExpiredImpl( Repository repository )
	{
		boolean expired = true;

		// No matching database leaves expired true, so the chart is rebuilt.
		MonitoredDatabase db = repository.getDatabaseById( NumberUtils.tryParseInt( getDatabaseId() ) );

		if ( db != null )
		{
			// Check if new data has been collected under the time period of the chart since the last
			// time the chart data was published
			if ( getLastPublishTime() > 0 )
			{
				expired = db.detailedDataPublishedInInterval( getLastPublishTime(), getChartEndTime() );

				if ( expired && logger.isDebugEnabled() )
				{
					SimpleDateFormat dateFormat = DateFormatFactory.getDateTimeFormat();
					String chartTime = dateFormat.format( new Date( getChartEndTime() ) );
					String lastPublished = dateFormat.format( new Date( getLastPublishTime() ) );
					
					logger.debug( "Detail Chart expired due to new data within time period being reported [chartEndTime={}, lastDataPublishTimeAtChartCreation={}]",
							chartTime,
							lastPublished );
				}
			}

			// Even if we didn't expire the chart due to the above check, check if the chart time period
			// is never expected to contain new data ever again, if so, mark the chart as never being able to expire
			if ( !expired )
			{
				try
				{
					TimeSlice latestSlice = db.getLastPublishedTimeSlice();

					if ( latestSlice != null )
					{
						// Once the chart end is at or before the latest published slice's end, no
						// later data can fall inside it and it stops expiring; e.g. end 10:00 and
						// slice end 10:05 gives false.
						setCanExpire( getChartEndTime() > latestSlice.getEndTime() );

						if ( !canExpire() && logger.isDebugEnabled() )
						{
							logger.debug( "Detail Chart will not expire as no new data will be available for chart" );
						}
					}
				}
				catch ( Exception e )
				{
					logger.warn( "Error occurred when determining if detail chart will ever expire", e );
				}
			}
		}

		return expired;
	}
}
