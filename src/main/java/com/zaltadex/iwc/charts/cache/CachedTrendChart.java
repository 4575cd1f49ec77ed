/*
 * Caches a trend chart together with its granularity, duration, last-N-days settings and, for
 * multi-database charts, the list of database IDs. The constructor sets canExpire from the
 * duration and granularity, and setPropertiesHash adds to the base parsing by restoring database
 * IDs from later hash fields. isExpiredImpl always expires detail-granularity charts and expires
 * dynamic ranges once the day changes. Otherwise it asks the repository whether trend or storage
 * data was published in the chart's interval, either for the single database or for any database
 * in the list, and a failed lookup counts as expired.
 */
package com.zaltadex.iwc.charts.cache;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataLastDaysEnding;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cached trend type charts
 *
 */
public class CachedTrendChart extends CachedChart
{
	private TrendChart chartType;
	private TrendDataDuration duration;
	private TrendDataGranularity granularity;
	/**
	 * The constructor replaces these defaults with the temporal properties; the int setters can
	 * change them afterwards.
	 */
	private int lastNDays = 30;
	private TrendDataLastDaysEnding lastDaysEnding = TrendDataLastDaysEnding.LAST_DAY_CAPTURED;
	/**
	 * Null unless the series is the database instance or the chart type supports several
	 * databases; isExpiredImpl uses it only when there is no single database id.
	 */
	private String[] databaseIds;

	CachedTrendChart( DataDimensionChartProperties chartProperties, ChartBuildResult result  )
	{
		super( chartProperties, result );

		TrendChartProperties properties = (TrendChartProperties)chartProperties;
		TrendDataTemporalProperties trendProperties = properties.getTemporalProperties();

		this.granularity = properties.getGranularity();
		this.duration = trendProperties.getDataDuration();
		this.lastNDays = trendProperties.getLastNumberDaysToShow();
		this.lastDaysEnding = trendProperties.getLastDaysEnding();

		// If a trend chart is configured with a duration that is dynamic (i.e. changes when requested (last 7 days for instance)
		// then we want to always refresh the chart.  If not, then we use the data publish time of when the chart is created
		// and compare it with what time data was published when the chart toggling mechanism is used.  If no new data has since
		// been published, there's no need to refresh.
		if ( this.duration.isDateRangeDynamic() )
		{
			setCanExpire( true );
		}
		// If the granularity requires detail data, the chart can only expire while its end time
		// is no more than 5 minutes ago
		else if ( this.granularity.requiresDetailData() )
		{
			// 300000 ms is five minutes. Example: an end time of 10:00 checked at 10:04 stays
			// expirable, but checked at 10:06 it is fixed for good.
			setCanExpire( getChartEndTime() > System.currentTimeMillis() - 300000 );
		}
		else
		{
			// Example: end 2000 and last publish 1500 means it can expire; end 1000 with last
			// publish 1500 means it never can.
			setCanExpire( getChartEndTime() > getLastPublishTime() );
		}

		this.chartType = properties.getTrendChartType();

		try
		{
			// For database-instance series the IDs come from the user-defined parameters. A
			// failure here is logged and leaves databaseIds null.
			if ( properties.getSeriesDimension() == DataDimension.DATABASE_INSTANCE )
			{
				this.databaseIds = properties.getUserDefinedParameterIds();
			}
			else if ( properties.getTrendChartType().supportsMultipleDatabases() )
			{
				this.databaseIds = properties.getDatabaseIds();
			}
		}
		catch ( Exception ex )
		{
			logger.warn( "Error retrieving database IDs from TrendChartProperties", ex );
		}
	}

	@Override
	public void setPropertiesHash( String propertyHash )
	{
		// The base parse runs first so that the database id and chart type it sets are current
		// before they are read below.
		super.setPropertiesHash( propertyHash );

		// The ID list is restored only when the hash gave no single database id.
		if ( getDatabaseId() == null )
		{
			try
			{
				if ( this.chartType != null )
				{
					String[] parts = propertyHash.split( "\\|" );

					if ( this.chartType.getSeriesDimension() == DataDimension.DATABASE_INSTANCE )
					{
						// Field 15 holds "~"-separated IDs and field 17 comma-separated IDs. A
						// hash too short for these fields throws, and the catch logs a warning and
						// keeps the old list.
						if ( !parts[ 15 ].isEmpty() )
							this.databaseIds = parts[ 15 ].split( "~" );
					}
					else if ( this.chartType.supportsMultipleDatabases() )
					{
						if ( !parts[ 17 ].isEmpty() )
							this.databaseIds = parts[ 17 ].split( "," );
					}
				}
			}
			catch ( Exception ex )
			{
				logger.warn( "Error parsing databaseIds from hash [{}]", propertyHash );
			}
		}
	}

	@Override
	void setChartTypeId( String chartTypeId )
	{
		try
		{
			this.chartType = TrendChart.fromString( chartTypeId );
		}
		catch ( Exception ignored )
		{
			this.chartType = null;
		}
	}

	public TrendChart getChartType()
	{
		return this.chartType;
	}

	public TrendDataDuration getDuration()
	{
		return this.duration;
	}

	public void setDurationAsInt( int duration )
	{
		this.duration = TrendDataDuration.fromInt( duration );
	}

	public TrendDataGranularity getGranularity()
	{
		return this.granularity;
	}

	public void setGranularityAsInt( int granularity )
	{
		this.granularity = TrendDataGranularity.fromInt( granularity );
	}

	public int getLastNDays()
	{
		return this.lastNDays;
	}

	public void setLastNDays( int nDays )
	{
		this.lastNDays = nDays;
	}

	public TrendDataLastDaysEnding getLastDaysEnding()
	{
		return this.lastDaysEnding;
	}

	public void setLastDaysEndingAsInt( int lastDaysEnding )
	{
		this.lastDaysEnding = TrendDataLastDaysEnding.fromInt( lastDaysEnding );
	}

	@Override
	boolean isExpiredImpl( Repository repository )
	{
		boolean expired = false;

		// Charts built from detail data always expire here.
		if ( this.granularity.requiresDetailData() )
		{
			expired = true;
		}
		// Check if this is a dynamic date range
		else if ( duration.isDateRangeDynamic() )
		{
			// Get the current repository time, based on that, was the last date time range different?
			long repoTime = repository.getRepositoryTime();
			long creation = getCreationTime();

			// Expire once the day has changed since the chart was created
			expired = !DateTimeUtils.inSameDay( repoTime, creation );

			if ( expired && logger.isDebugEnabled() )
			{
				SimpleDateFormat dateFormat = DateFormatFactory.getDateTimeFormat();
				String createTime = dateFormat.format( new Date( creation ) );
				String toggleTime = dateFormat.format( new Date( repoTime ) );

				logger.debug( "Trend Chart expired due to potential change in start/end times [duration={}, creationTime={}, repoTime={}]",
						duration.getDescription(),
						createTime,
						toggleTime );
			}
		}

		// The repository data checks run only if the granularity and date-range checks did not
		// already expire the chart.
		if ( !expired )
		{
			// Single-database path: IO_PERFORMANCE charts check storage summarization and all
			// others check trend publication, in the interval from the last publish time to the
			// chart end.
			Integer databaseId = NumberUtils.tryParseInt( getDatabaseId() );

			if ( databaseId != null )
			{
				try
				{
					// If the repository returns null, the call on db throws inside this try, and
					// the catch marks the chart expired.
					MonitoredDatabase db = repository.getDatabaseById( databaseId );

					if ( this.chartType.getDataValueType() == DataValueType.IO_PERFORMANCE )
					{
						expired = db.storageDataSummarizedInInterval( this.getLastPublishTime(), this.getChartEndTime() );
					}
					else
					{
						expired = db.trendDataPublishedInInterval( this.getLastPublishTime(), this.getChartEndTime() );
					}

					if ( expired && logger.isDebugEnabled() )
					{
						SimpleDateFormat dateFormat = DateFormatFactory.getDateTimeFormat();
						String chartTime = dateFormat.format( new Date( getChartEndTime() ) );
						String lastPublished = dateFormat.format( new Date( getCreationTime() ) );

						logger.debug( "Trend Chart expired due to new trend data within time period being reported [chartEndTime={}, lastPublishTimeSinceChartCreation={}]",
								chartTime,
								lastPublished );
					}
				}
				catch ( Exception e )
				{
					logger.debug( "Error retrieving database for trend chart expiration check [databaseId={}]: {}", databaseId, e );
					expired = true;
				}
			}
			else if ( !ArrayUtils.isEmpty( databaseIds ) )
			{
				// The first database with new data, or the first lookup that throws, expires the
				// chart and stops the loop. Example: with a creation time of 10:00, data published
				// from 09:00 up to the chart end counts.
				for ( int i = 0; i < databaseIds.length; i++ )
				{
					try
					{
						MonitoredDatabase db = repository.getDatabaseById( NumberUtils.tryParseInt( databaseIds[ i ] ) );

						// Look back one hour before chart creation for newly published trend data
						if ( db.trendDataPublishedInInterval( this.getCreationTime() - 3600000L, this.getChartEndTime() ) )
						{
							expired = true;

							if ( logger.isDebugEnabled() )
							{
								SimpleDateFormat dateFormat = DateFormatFactory.getDateTimeFormat();
								String chartTime = dateFormat.format( new Date( getChartEndTime() ) );
								String lastPublished = dateFormat.format( new Date( getCreationTime() ) );

								logger.debug( "Trend Chart expired due to new trend data in database [{}] within time period being reported [chartEndTime={}, expiredChartCreationTime={}]",
										db.getName(),
										chartTime,
										lastPublished );
							}
							break;
						}
					}
					catch ( Exception e )
					{
						logger.debug( "Error retrieving database for trend Chart expiration check [databaseId={}]: {}", databaseIds[ i ], e );
						expired = true;
						break;
					}
				}
			}
			else
			{
				// With neither a single id nor a list there is nothing to check, so the chart is
				// regenerated.
				logger.debug( "Trend Chart expired as no database IDs were available" );
				expired = true;
			}
		}

		return expired;
	}
}
