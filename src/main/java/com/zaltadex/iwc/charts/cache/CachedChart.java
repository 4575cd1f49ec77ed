/*
 * Holds everything needed to reuse a rendered chart image: its identifiers, image and image-map
 * file names, size, data-area position, time span, properties hash and data flags. The static
 * factory picks the concrete cached type from the chart category and family, and the constructor
 * copies fields from the properties and the build result. isExpired checks, in a fixed order,
 * whether caching is disabled, whether the chart can expire at all, and whether it expires at
 * once, and only then calls the subclass repository check. setPropertiesHash can rebuild
 * identifiers and the time span from a pipe-delimited hash, and it hands the chart type field to
 * subclasses through setChartTypeId.
 */
package com.zaltadex.iwc.charts.cache;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryDatabaseAccessTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all cached charts
 *
 */
public abstract class CachedChart
{
	/**
	 * Protected so the subclasses log through the same logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger( CachedChart.class );

	// Identifiers
	private String databaseIdStr;
	private String chartId;

	// Image information
	private String imageFileName;
	private String imageMapFileName;
	private String imageMapName;
	/**
	 * Starts at construction time and is moved forward only by accessed().
	 */
	private long lastAccessed = System.currentTimeMillis();

	// Image size
	private int imageWidth;
	private int imageHeight;

	// Chart information
	private double dataAreaX;
	private double dataAreaWidth;
	/**
	 * Stamped at the end of the constructor and replaceable through setCreationTime; the trend
	 * subclass uses it for its same-day and one-hour lookback checks.
	 */
	private long timeCreated;

	private String propertiesHash;
	private DataValueType dataValueType;

	private boolean containsSQL = false;
	private boolean containsDriveData = false;
	/**
	 * Starts true; subclass constructors narrow it, and the detail chart's expiry check can also
	 * turn it off later.
	 */
	private boolean canExpire = true;

	private long chartStartTime;
	private long chartEndTime;
	/**
	 * Set only for data-dimension charts; file-detail charts keep 0.
	 */
	private long lastDataPublishTime;

	// Flag to indicate if caching is disabled
	private boolean cacheDisabled = false;

	/**
	 * The casts assume the properties object matches its reported category; any other category
	 * throws IllegalArgumentException. The disabled-cache flag is applied only after the subclass
	 * constructor has run.
	 */
	public static CachedChart getCachedChart( ChartProperties chartProperties, ChartBuildResult result, boolean cacheDisabled )
	{
		CachedChart cachedChart = null;

		if ( chartProperties.getChartCategory() == ChartCategory.DATA_DIMENSION )
		{
			DataDimensionChartProperties dtcProperties = (DataDimensionChartProperties)chartProperties;

			// Only the DETAIL family gets a detail chart; every other family becomes a trend
			// chart, whose constructor casts to TrendChartProperties.
			if ( dtcProperties.getChartFamily() == DataDimensionChartFamily.DETAIL )
			{
				cachedChart = new CachedDetailChart( dtcProperties, result );
			}
			else
			{
				cachedChart = new CachedTrendChart( dtcProperties, result );
			}
		}
		else if ( chartProperties.getChartCategory() == ChartCategory.FILE_DETAIL )
		{
			IOFileDetailChartProperties properties = (IOFileDetailChartProperties)chartProperties;
			cachedChart = new CachedIOFileChart( properties, result );
		}
		else
		{
			throw new IllegalArgumentException( "Unsupported Chart Category [" + chartProperties.getChartCategory() + "]" );
		}

		cachedChart.setCacheDisabled( cacheDisabled );
		return cachedChart;
	}

	CachedChart( ChartProperties chartProperties, ChartBuildResult result )
	{
		// Left null when the properties carry no database; trend charts then fall back to their
		// databaseIds list.
		if ( chartProperties.getDatabase() != null )
		{
			databaseIdStr = chartProperties.getDatabase().getId().toString();
		}

		this.chartId = result.getId();

		this.imageFileName = result.getImageFileName();
		this.imageMapFileName = result.getImageMapFileName();
		this.imageMapName = result.getImageMapName();
		this.imageHeight = result.getImageHeight();
		this.imageWidth = result.getImageWidth();

		this.dataAreaX = result.getDataAreaX();
		this.dataAreaWidth = result.getDataAreaWidth();
		this.chartStartTime = chartProperties.getStartTime();
		this.chartEndTime = chartProperties.getEndTime();
		this.dataValueType = chartProperties.getDataValueType();

		// Only data-dimension charts record a publish time and the SQL and drive flags; other
		// categories keep 0 and false.
		if ( chartProperties.getChartCategory() == ChartCategory.DATA_DIMENSION )
		{
			DataDimensionChartProperties dataDimensionChartProperties = (DataDimensionChartProperties)chartProperties;
			this.lastDataPublishTime = dataDimensionChartProperties.getTimeOfLastDataPublish();

			this.containsSQL = dataDimensionChartProperties.getCategoryDimension() == DataDimension.SQL
					|| dataDimensionChartProperties.getSeriesDimension() == DataDimension.SQL;

			// Only trend properties have a fixed dimension, so it is read only for the TREND
			// family and only when SQL was not already found.
			if ( !this.containsSQL &&
					dataDimensionChartProperties.getChartFamily() == DataDimensionChartFamily.TREND )
			{
				this.containsSQL = ((TrendChartProperties)chartProperties).getFixedDimension() == DataDimension.SQL;
			}

			// The drive flag looks at the category and series dimensions only, not at the fixed
			// dimension.
			this.containsDriveData = dataDimensionChartProperties.getCategoryDimension() == DataDimension.DRIVE
					|| dataDimensionChartProperties.getSeriesDimension() == DataDimension.DRIVE;
		}

		this.timeCreated = System.currentTimeMillis();
		this.propertiesHash = chartProperties.getPropertyHash();
	}

	private void setCacheDisabled( boolean cacheDisabled )
	{
		this.cacheDisabled = cacheDisabled;
	}

	public boolean canExpire()
	{
		return this.canExpire;
	}

	public String getId()
	{
		return this.chartId;
	}

	public void setId( String chartId )
	{
		this.chartId = chartId;
	}

	public String getDatabaseId()
	{
		return this.databaseIdStr;
	}

	public DataValueType getDataValueType()
	{
		return this.dataValueType;
	}

	public String getPropertiesHash()
	{
		return this.propertiesHash;
	}

	/**
	 * Example: "h|7|12|x|1000|2000" splits into 6 parts, giving chart type id "7", database id
	 * "12", start 1000 and end 2000. A hash with 5 or fewer parts is stored without being parsed,
	 * and an empty third field keeps the current database id.
	 */
	public void setPropertiesHash( String propertiesHash )
	{
		this.propertiesHash = propertiesHash;

		String[] parts = propertiesHash.split( "\\|" );

		if ( parts.length > 5 )
		{
			setChartTypeId( parts[ 1 ] );

			if ( !parts[ 2 ].isEmpty() )
			{
				this.databaseIdStr = parts[ 2 ];
			}

			try
			{
				// If parsing fails, the times keep their earlier values, except that a valid start
				// followed by an invalid end updates only the start.
				this.chartStartTime = Long.valueOf( parts[ 4 ] );
				this.chartEndTime = Long.valueOf( parts[ 5 ] );
			}
			catch ( NumberFormatException ignored )
			{
			}
		}
	}

	/**
	 * Each subclass turns the second hash field into its own chart type.
	 */
	abstract void setChartTypeId( String chartTypeId );

	public String getImageFileName()
	{
		return this.imageFileName;
	}
	
	public void setImageFileName( String imageFileName )
	{
		this.imageFileName = imageFileName;
	}

	public String getImageMapFileName()
	{
		return this.imageMapFileName;
	}

	public void setImageMapFileName( String imageMapFileName )
	{
		this.imageMapFileName = imageMapFileName;
	}
	
	public String getImageMapName()
	{
		return imageMapName;
	}
	
	public void setImageMapName( String imageMapName )
	{
		this.imageMapName = imageMapName;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight( int imageHeight )
	{
		this.imageHeight = imageHeight;
	}

	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth( int imageWidth )
	{
		this.imageWidth = imageWidth;
	}

	public double getDataAreaX()
	{
		return dataAreaX;
	}

	public double getDataAreaWidth()
	{
		return dataAreaWidth;
	}

	public long getCreationTime()
	{
		return timeCreated;
	}

	public void setCreationTime( long timeCreated )
	{
		this.timeCreated = timeCreated;
	}

	public long getChartStartTime()
	{
		return this.chartStartTime;
	}

	public long getChartEndTime()
	{
		return this.chartEndTime;
	}

	public long getLastPublishTime()
	{
		return this.lastDataPublishTime;
	}

	public void setLastPublishTime( long lastPublished )
	{
		this.lastDataPublishTime = lastPublished;
	}

	/**
	 * @return true if the chart contains SQL, false otherwise
	 */
	public boolean getChartContainsSQL()
	{
		return this.containsSQL;
	}

	public boolean getChartContainsDriveData()
	{
		return this.containsDriveData;
	}

	void setCanExpire( boolean canExpire )
	{
		this.canExpire = canExpire;
	}

	/**
	 * Sets the access time to now; getLastAccessedTime reads it back.
	 */
	public void accessed()
	{
		this.lastAccessed = System.currentTimeMillis();
	}

	public long getLastAccessedTime()
	{
		return this.lastAccessed;
	}

	/**
	 * Reports only the disabled-cache flag, without running any of the other expiry checks.
	 */
	public final boolean isExpiredDueToDisabledCache()
	{
		return cacheDisabled;
	}

	/**
	 * The base type never expires at once; subclasses override this.
	 */
	public boolean expiresImmediately()
	{
		return false;
	}

	/**
	 * The order decides the result: a disabled cache expires even a chart marked as never
	 * expiring, and the repository is queried only when the first three checks pass.
	 */
	public final boolean isExpired( Repository repository )
	{
		try
		{
			// Check if caching is allowed, if allowed check if this chart can expire at all
			if ( cacheDisabled )
			{
				return true;
			}
			else if ( !canExpire() )
			{
				return false;
			}
			else if ( expiresImmediately() )
			{
				return true;
			}
			else
			{
				return isExpiredImpl( repository );
			}
		}
		catch ( RepositoryDatabaseAccessTimeoutException ex )
		{
			logger.warn( "Chart expiration check timed out" );
			// Timeouts are rethrown so the caller can tell them apart from an ordinary expiry.
			throw ex;
		}
		catch ( Exception ex )// something went wrong in this method so best expire the chart
		{
			logger.warn( "Forcing chart expiration due to error: {}", ex.toString() );
			return true;
		}
	}

	/**
	 * Called only when caching is enabled, the chart can expire and it does not expire at once.
	 */
	abstract boolean isExpiredImpl( Repository repository );
}
