package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Base class for properties that can be used to generate various charts.
 * Specific chart-property classes will extend from this base in order to
 * support the various ways data can be collected and represented on the
 * different types of charts.
 */
public abstract class AbstractChartProperties implements ChartProperties
{
	/**
	 * Separators for building ids and filter strings in subclasses; changing them changes every id
	 * and filter string built with them.
	 */
	protected static final String ID_DELIMITER = "|";
	protected static final String FILTER_DELIMITER = "~";

	/**
	 * Attributes used to define various rendering aspects of a chart.
	 */
	protected ChartAttributes chartAttributes = new ChartAttributes();

	/**
	 * Indicates if the chart title is system-generated (generally based on the parameter values) or if the title was user-provided.
	 */
	private boolean systemGeneratedTitle = false;

	/**
	 * Indicates whether the chart should include the date range in the title.
	 */
	private boolean includeDateRangeInTitle = true;

	/**
	 * Indicates whether the chart outcome should be forced, bypassing the cache for all underlying requests.
	 */
	private boolean overrideCache = false;

	/**
	 * The repository may be null when the two-argument constructor is given one.
	 */
	private Repository repository;
	private MonitoredDatabase database;

	/**
	 * Constructor with database instance.
	 * Note: if you can determine the repository associated with the database, you should use the {@link #AbstractChartProperties(Repository, MonitoredDatabase)} constructor
	 *
	 * @param database Database instance.
	 */
	protected AbstractChartProperties(MonitoredDatabase database)
	{
		// This call must come first in the constructor, so the null check can only run after
		// delegation; the ternary stops a null database from throwing a NullPointerException
		// before that check.
		this(database != null ? database.getRepository() : null, database);
		if (database == null)
		{
			throw new IllegalArgumentException("Database argument cannot be null");
		}
	}

	/**
	 * Constructor with associated repository and database instances.
	 *
	 * @param repository Repository instance.
	 * @param database   Database instance.
	 */
	protected AbstractChartProperties(Repository repository, MonitoredDatabase database)
	{
		this.repository = repository;
		this.database = database;
	}

	@Override
	public ChartAttributes getChartAttributes()
	{
		return chartAttributes;
	}

	@Override
	public boolean getChartsCanBeCached()
	{
		// Caching support depends only on the data value type, so subclasses control it through
		// getDataValueType().
		return getDataValueType().supportsCaching();
	}

	/**
	 * Indicates whether chart results should be generated using the cache (if applicable) or not.
	 *
	 * @param override Indicates whether the chart generation should bypass the cache.
	 */
	public void setOverrideCache(boolean override)
	{
		// Types without caching support always bypass the cache, whatever value is passed in.
		if (this.getDataValueType().supportsCaching())
		{
			this.overrideCache = override;
		}
		else
		{
			// This forces true so that a non-cacheable type can never be served from the cache.
			this.overrideCache = true;
		}
	}

	@Override
	public boolean getOverrideCache()
	{
		// Returns false until setOverrideCache is called.
		return this.overrideCache;
	}

	/**
	 * Indicates if the chart title is system-generated (generally based on the parameter values) or if the title was user-provided.
	 *
	 * @return Whether the chart title is system-generated (generally based on the parameter values) or if the title was user-provided.
	 */
	public boolean getTitleIsSystemGenerated()
	{
		return systemGeneratedTitle;
	}

	/**
	 * Sets whether the chart title is system-generated (generally based on the parameter values) or if the title was user-provided.
	 *
	 * @param value The desired state.
	 */
	public void setTitleIsSystemGenerated(boolean value)
	{
		this.systemGeneratedTitle = value;
	}

	/**
	 * Gets whether the chart should include the date range in the title.
	 *
	 * @return Whether to include the date range in the title.
	 */
	public boolean getIncludeDateRangeInTitle()
	{
		return this.includeDateRangeInTitle;
	}

	/**
	 * Sets whether the chart should include the date range in the title.
	 *
	 * @param value The desired state.
	 */
	public void setIncludeDateRangeInTitle(boolean value)
	{
		this.includeDateRangeInTitle = value;
	}

	@Override
	public abstract DataValueType getDataValueType();

	@Override
	public Repository getRepository()
	{
		return repository;
	}

	@Override
	public MonitoredDatabase getDatabase()
	{
		return database;
	}
}
