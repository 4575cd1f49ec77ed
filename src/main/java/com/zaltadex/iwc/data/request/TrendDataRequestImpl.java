/*
 * Holds the settings of a trend chart data request and turns them into a pipe-delimited key
 * string. The constructor checks its arguments, passes the chart's dimensions and value type to
 * the base class, builds the temporal properties from this request, and then sets granularity,
 * top-N limit, last publish time and the SQL statistics flag from the chart and database. Later
 * setters rely on that constructor state: allowShowSQLStatistics gates setShowSQLStatistics, and
 * fixedGranularity blocks setGranularity. getRequestHash writes every setting at a fixed position,
 * leaving empty fields for unused ones so positions stay stable.
 */
package com.zaltadex.iwc.data.request;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TrendDataRequestImpl extends AbstractDataDimensionDataRequest implements TrendDataRequest
{
	private TrendChart chartType;
	private TrendDataTemporalProperties temporalProperties;
	/**
	 * AUTO makes getGranularity derive the granularity from the start and end times instead of
	 * returning this value.
	 */
	private TrendDataGranularity specifiedGranularity = TrendDataGranularity.AUTO;
	/**
	 * Set to true only by the constructor, for hourly-distribution charts. From then on,
	 * setGranularity ignores every change.
	 */
	private boolean fixedGranularity = false;
	private boolean showAllOthers = false;
	private String allOthersSeriesName = null;
	private boolean filterOutExcludedDataDimensionItems = false;
	private TrendDataParameterSelectionMode paramSelectionMode = TrendDataParameterSelectionMode.TOP_PARAMETERS;
	/**
	 * Default only: the constructor replaces it with the database's limit, or with the
	 * repository's limit when there is no database.
	 */
	private int topN = 15;
	private DatabaseWaitCategory waitCategory = null;
	private DataDimension fixedDimension;
	private DataDimensionParameter fixedParameter;
	/**
	 * Stays null until the first parameter is added, and clearUserDefinedParamterList puts it back
	 * to null. Readers treat null and empty the same.
	 */
	private List<DataDimensionParameter> userDefinedParametersList = null;
	private BlockingChartFilter blockingFilter = BlockingChartFilter.NONE;
	
	/**
	 * Worked out once in the constructor. When false, setShowSQLStatistics can only store false.
	 */
	private boolean allowShowSQLStatistics = true;
	private boolean showSQLStatistics = false;
	private boolean supportsMultipleDatabases = false;
	/**
	 * Ids are kept as strings. The list is only filled when the chart supports multiple databases,
	 * because addDatabase throws otherwise.
	 */
	private List<String> databaseIds;
	
	private SQLStatisticType statisticType;
	
	public TrendDataRequestImpl(Repository repository, MonitoredDatabase database, TrendChart trendChart)
	{
		// The ternaries keep the super call from dereferencing a null chart, so the
		// IllegalArgumentException below is what the caller sees.
		super(repository, database, (trendChart != null ? trendChart.getCategoryDimension() : null), 
				(trendChart != null ? trendChart.getSeriesDimension() : null), (trendChart != null ? trendChart.getDataValueType() : null));
				
		if(repository == null)
			throw new IllegalArgumentException("Repository argument cannot be null");
		
		if(trendChart == null)
			throw new IllegalArgumentException("TrendChartType argument cannot be null");
		
		// A null database is accepted only for charts that are not database specific.
		if(database == null && trendChart.isDatabaseSpecific())
			throw new IllegalArgumentException("Database argument cannot be null");
				
		chartType = trendChart;
		// Must run before setGranularity below, because setGranularity calls
		// temporalProperties.granularityChanged.
		temporalProperties = TrendDataTemporalProperties.getTrendDataDuration(this);
		
		setShowAllOthers(chartType.defaultToShowAllOthers());
		
		// The granularity is set to HOUR before fixedGranularity is raised. Otherwise
		// setGranularity would ignore the change.
		if(chartType.isHourlyDistribution())
		{
			setGranularity(TrendDataGranularity.HOUR);
			fixedGranularity = true;
		}
		
		if (database != null)
		{	
			// IO performance charts take their last publish time from the storage IO summary time
			// rather than the trend publish time.
			if(trendChart.getDataValueType() == DataValueType.IO_PERFORMANCE)
				setLastDataPublishTime(database.getLastStorageIOSummaryTime());
			else
				setLastDataPublishTime(database.getLastTrendDataPublishTime());	

			setTopN(database.getMaximumItemsForTimeSeriesChart());
		}
		else
			setTopN(repository.getMaximumItemsForTimeSeriesChart());
		
		fixedDimension = chartType.getFixedDimension();
		supportsMultipleDatabases = chartType.supportsMultipleDatabases();
				
		// Because && short-circuits, getDatabase() is only called when the fixed dimension is SQL
		// and the chart is single-database.
		allowShowSQLStatistics = (fixedDimension == DataDimension.SQL && !supportsMultipleDatabases && getDatabase().isStatisticsCollected());
		// Turns statistics on only where allowed; otherwise setShowSQLStatistics stores false.
		setShowSQLStatistics(true);	
	}
	
	public DataDimensionDataSetType getDataSetType()
	{
		return DataDimensionDataSetType.TREND;
	}
	
	public TrendChart getTrendChartType()
	{
		return chartType;
	}
	
	public void clearUserDefinedParamterList()
	{
		userDefinedParametersList = null;
	}
	
	/**
	 * Throws before changing anything when multiple databases are unsupported. A repeated id is
	 * ignored, and a null id is stored as a null string.
	 */
	public void addDatabase(Integer databaseId)
	{
		String strId = Objects.toString(databaseId, null);
		
		if(supportsMultipleDatabases == false)
			throw new IllegalStateException("Data request does not support multiple databases");
		
		if(databaseIds == null)
			databaseIds = new ArrayList<String>();
		else
		{			
			if(databaseIds.contains(strId))
				return;
		}
		
		databaseIds.add(strId);
	}
	
	/**
	 * Returns a new array each time, or an empty array when no database was added.
	 */
	public String[] getDatabaseIds()
	{
		if(databaseIds != null)
		{
			String[] strValues = new String[databaseIds.size()];
			return databaseIds.toArray(strValues);
		}
		else
			return new String[0];
	}
	
	/**
	 * Switches the selection mode to USER_DEFINED and builds the parameter on the secondary
	 * dimension. The object overload below leaves the mode unchanged.
	 */
	public void addUserDefinedParameter (String id, String name)
	{
		setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);
		
		addUserDefinedParameter(new DataDimensionParameter(getSecondaryDimension(), id, name));
	}
	
	public void addUserDefinedParameter(DataDimensionParameter parameter)
	{
		if(userDefinedParametersList == null)
			userDefinedParametersList = new ArrayList<DataDimensionParameter>();	
		
		// Duplicates are found through DataDimensionParameter.equals, so adding an equal parameter
		// twice keeps one entry.
		if(userDefinedParametersList.contains(parameter) == false)
			userDefinedParametersList.add(parameter);
	}
	
	/**
	 * Callers get a read-only view, or an empty list when nothing was added.
	 */
	public List<DataDimensionParameter> getUserDefinedParameters()
	{
		if(userDefinedParametersList != null && userDefinedParametersList.isEmpty() == false)
			return Collections.unmodifiableList(userDefinedParametersList);
		else
			return Collections.emptyList();
	}
	
	/**
	 * Ids come back in the order they were added. getRequestHash sorts them itself.
	 */
	public String[] getUserDefinedParameterIds()
	{
		if(userDefinedParametersList != null)
		{
			int count = userDefinedParametersList.size();
			String[] ids = new String[count];
			
			for(int i = 0; i < count; i++)
				ids[i] = userDefinedParametersList.get(i).getId();
			
			return ids;
		}
		else
			return new String[0];
	}
	
	public TrendDataGranularity getGranularity()
	{
		// For example, with AUTO the result is recomputed from the current start and end times on
		// every call, so it follows changes to the temporal properties.
		if(specifiedGranularity == TrendDataGranularity.AUTO)
			return TrendDataUtils.determineGranularity(getStartTime(), getEndTime(), this);
		else
			return specifiedGranularity;
	}
	
	public TrendDataGranularity getSpecifiedGranularity()
	{
		return specifiedGranularity;
	}

	public void setGranularity(TrendDataGranularity granularity)
	{
		// Setting the same value, or any value once granularity is fixed, does nothing, so
		// granularityChanged fires only on a real change.
		if(specifiedGranularity != granularity && fixedGranularity == false)
		{
			specifiedGranularity = granularity;
			temporalProperties.granularityChanged();
		}
	}
	
	public boolean hasFixedDimension()
	{
		return fixedDimension != null;
	}
	
	public DataDimension getFixedDimension()
	{
		return fixedDimension;
	}
	
	public void setFixedParameter(String id, String name)
	{
		setFixedParameter(new DataDimensionParameter(fixedDimension, id, name));
	}
	
	/**
	 * Throws UnsupportedOperationException when the chart has no fixed dimension. A null parameter
	 * is accepted and clears the current one.
	 */
	public void setFixedParameter(DataDimensionParameter dimensionParameter)
	{
		if(hasFixedDimension())
			fixedParameter = dimensionParameter;
		else
			throw new UnsupportedOperationException("The data request does not support a fixed dimension");
	}
	
	public DataDimensionParameter getFixedParameter()
	{
		return fixedParameter;
	}
	
	public String getFixedParameterId()
	{
		return fixedParameter != null ? fixedParameter.getId() : null;
	}
	
	public String getFixedParameterName()
	{
		return fixedParameter != null ? fixedParameter.getName() : null;
	}
	
	public boolean getShowSQLStatistics()
	{
		if(showSQLStatistics)
		{
			// Disable the showing of sql statistics if the current fixed parameter is a 'placeholder' sql statement id
			
			String sqlId = getFixedParameterId();
			
			// A fixed parameter id below 1 is treated as a placeholder and hides statistics. For
			// example, "0" gives false and "42" keeps the stored flag. A non-numeric or null id
			// makes parseLong throw, which is swallowed so the stored flag is returned.
			try
			{
				long l = Long.parseLong(sqlId);			
				if(l < 1)
					return false;				
			}
			catch(Exception exc)
			{
	
			}
		}
		
		return showSQLStatistics;
	}
	
	public void setShowSQLStatistics(boolean showSQLStatistics)
	{
		if(allowShowSQLStatistics)
			this.showSQLStatistics = showSQLStatistics;
		else
			this.showSQLStatistics = false;
	}
	
	public void setShowAllOthers(boolean showAllOthers)
	{
		this.showAllOthers = showAllOthers;
	}
	
	public boolean getShowAllOthers()
	{
		return showAllOthers;
	}	
	
	public String getAllOthersSeriesName()
	{
		return allOthersSeriesName;
	}
	
	public void setAllOthersSeriesName(String allOthersSeriesName)
	{
		this.allOthersSeriesName = allOthersSeriesName;
	}

	public boolean getFilterOutExcludedDataDimensionItems()
	{
		return filterOutExcludedDataDimensionItems;
	}
	
	public void setFilterOutExcludedDataDimensionItems(boolean filterOutExcludedDataDimensionItems)
	{
		this.filterOutExcludedDataDimensionItems = filterOutExcludedDataDimensionItems;
	}
	
	public TrendDataParameterSelectionMode getParameterSelectionMode()
	{
		return paramSelectionMode;
	}
	
	public void setParameterSelectionMode(TrendDataParameterSelectionMode paramSelectionMode)
	{
		// Both checks run before the assignment, so a rejected RAC_EVENTS mode leaves the previous
		// mode in place.
		if(paramSelectionMode == TrendDataParameterSelectionMode.RAC_EVENTS)
		{
			if(getSecondaryDimension() != DataDimension.WAIT)
				throw new IllegalStateException("RAC Events can only be used as selection mode for Wait Event trend data requests");
			
			if(getDatabase() == null || getDatabase().getDatabaseType() != DatabaseType.ORACLE)
				throw new IllegalStateException("RAC Events can only be used for Oracle database reports");
		}
		
		this.paramSelectionMode = paramSelectionMode;
	}
	
	public void setWaitCategory(DatabaseWaitCategory waitCategory)
	{
		this.waitCategory = waitCategory;
	}
	
	public DatabaseWaitCategory getWaitCategory()
	{ 
		return waitCategory;
	}
	
	/**
	 * No range check is made. The value is used as the series limit and written into the request
	 * key in TOP_PARAMETERS mode.
	 */
	public void setTopN(int topN)
	{
		this.topN = topN;
	}
	
	public int getTopN()
	{
		return topN;
	}
	
	public long getStartTime()
	{
		return temporalProperties.getStartTime();
	}
	
	public long getEndTime()
	{
		return temporalProperties.getEndTime();
	}

	public void setSQLStatisticType(SQLStatisticType statisticType)
	{
		this.statisticType = statisticType;
	}

	public SQLStatisticType getSQLStatisticType()
	{
		return statisticType;
	}
	
	public TrendDataTemporalProperties getTemporalProperties()
	{
		return temporalProperties;
	}
	
	public void setBlockingChartFilter(BlockingChartFilter blockingFilter)
	{
		this.blockingFilter = blockingFilter;
	}
	
	public BlockingChartFilter getBlockingChartFilter()
	{
		return blockingFilter;
	}

	/**
	 * Every field is followed by "|" so that positions stay fixed whether or not a setting
	 * applies. For example, an absent database still yields an empty field.
	 */
	public String getRequestHash()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(ChartCategory.DATA_DIMENSION.getId()).append("|");
		sb.append(getTrendChartType().getId()).append("|");
		
		if(getDatabase() != null)
			sb.append(getDatabaseId());
		
		sb.append("|");	
		sb.append(getStartTime()).append("|");
		sb.append(getEndTime()).append("|");
		sb.append(getDataSetType().toInt()).append("|");
		
		TrendDataDuration dataDuration = temporalProperties.getDataDuration();				
		sb.append(dataDuration.getId()).append("|");
		
		// Durations other than LAST_N_DAYS write two empty fields in place of the day count and
		// the ending day.
		if(dataDuration == TrendDataDuration.LAST_N_DAYS)
		{
			sb.append(temporalProperties.getLastNumberDaysToShow()).append("|");
			sb.append(temporalProperties.getLastDaysEnding().toInt()).append("|");
		}
		else
			sb.append("|").append("|");
		

		// Uses the resolved granularity, so an AUTO request keys on the granularity actually used.
		sb.append(getGranularity().toInt()).append("|");
		sb.append(temporalProperties.getStartHour()).append("|");
		sb.append(temporalProperties.getEndHour()).append("|");
		
		// Weekdays are written comma-separated only when the data is limited by weekday; otherwise
		// the field is empty.
		if(temporalProperties.dataIsLimitedByWeekdays())
			sb.append(ArrayUtils.delimit(temporalProperties.getWeekdaysToReport(), ","));
		
		sb.append("|");
	
		sb.append(paramSelectionMode.toInt()).append("|");
		
		// TOP_PARAMETERS writes topN, USER_DEFINED writes the ids, and any other mode leaves the
		// field empty.
		if(paramSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS)
			sb.append(getTopN());
		else if(paramSelectionMode == TrendDataParameterSelectionMode.USER_DEFINED)
		{
			String[] userDefinedParamIds = getUserDefinedParameterIds();
			
			if(userDefinedParamIds.length > 0)
			{
				// Sorting makes the key independent of the order of addition. Ids added as "b","a"
				// both give "a~b".
				Arrays.sort(userDefinedParamIds);
				sb.append(userDefinedParamIds[0]);
				
				for(int i = 1; i < userDefinedParamIds.length; i++)
					sb.append("~").append(userDefinedParamIds[i]);
			}
		}
			
		sb.append("|");
	
		if(hasFixedDimension())
			sb.append(getFixedParameterId());
		
		sb.append("|");
		
		if(supportsMultipleDatabases)
		{
			String[] dbIds = getDatabaseIds();		
			sb.append(ArrayUtils.delimit(dbIds, ","));
		}	
		
		sb.append("|");
		// Goes through the getter, so a placeholder fixed SQL id makes this false even when the
		// stored flag is true.
		sb.append(getShowSQLStatistics()).append("|");
		sb.append(getShowAllOthers()).append("|");
		
		// The series name only counts when all-others is shown, and it is written as its hashCode
		// rather than the text.
		if(getShowAllOthers() && getAllOthersSeriesName() != null)
			sb.append(getAllOthersSeriesName().hashCode());
		
		sb.append("|");
		sb.append(getShowSQLNames()).append("|");
		sb.append(getFilterOutExcludedDataDimensionItems()).append("|");
		
		if(statisticType != null)
			sb.append(statisticType.getId());
		
		sb.append("|");
		
		// The wait category and blocking filter are written through their string form.
		if(getWaitCategory() != null)
			sb.append(getWaitCategory());
		
		sb.append("|");
		sb.append(getBlockingChartFilter()).append("|");
		return sb.toString();
	}
	
}
