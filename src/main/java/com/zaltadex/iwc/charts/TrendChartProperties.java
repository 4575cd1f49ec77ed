/*
 * Holds the settings for drawing one trend chart and also acts as the trend data request behind
 * it. The data-request methods forward to an internal TrendDataRequestImpl that the constructor
 * builds from the same repository, database and chart type. Display-only flags (all hours, custom
 * events, blocking filter) live here, and size, style, legend and title settings come from the
 * inherited chart attributes. getPropertyHash joins the request hash with those display settings
 * into one pipe-separated key, and the constructor checks the chart type against the database
 * before storing anything.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.types.DataDimensionChart;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Properties used for rendering a trend chart.  
 */
public class TrendChartProperties extends DataDimensionChartProperties implements TrendDataRequest
{
	/**
	 * Delegate carrying every query parameter; it is created once in the constructor and never
	 * replaced, so it shares that constructor's repository, database and chart type.
	 */
	private TrendDataRequestImpl dataRequest;
	private TrendChart chartType;
	/**
	 * Defaults are: all hours shown, custom events hidden and no blocking filter; none of these
	 * three reach the data request, but all of them feed getPropertyHash.
	 */
	private boolean showAllHours = true;
	private boolean showCustomEvents = false;
	private BlockingChartFilter blockingFilter = BlockingChartFilter.NONE;
	
	public TrendChartProperties(MonitoredDatabase database, TrendChart chart) 
	{
		// Takes the repository from the database itself, so the database must be non-null here.
		this(database.getRepository(), database, chart);
	}
	
	public TrendChartProperties(Repository repository, MonitoredDatabase db, TrendChart type) 
	{
		// The super call must come first, so a null type is guarded inline and passes null
		// dimensions; the explicit null check that follows then rejects it.
		super(repository, db, 
				type != null ? type.getCategoryDimension() : null, 
				type != null ? type.getSeriesDimension() : null);
		
		if (type == null)
			throw new IllegalArgumentException("TrendChartType argument cannot be null");
		
		// A non-null database must be supported by the type, and a database-specific type needs a
		// database; a null database passes only when the type is not database-specific.
		if (db != null && !type.supportsDatabase(db))
			throw new IllegalArgumentException("ReportType [" + type.getDescription() 
					+ " is not supported for database "
					+ "[databaseName=" + db.getName() 
					+ ", databaseType=" + db.getDatabaseType().toString() + "]");
		
		if (db == null && type.isDatabaseSpecific())
			throw new IllegalArgumentException("No database specified [reportType=" 
					+ type.getDescription() + "]");
		
		chartType = type;
		// Built only after validation, so the request never receives an unsupported type and
		// database pair.
		dataRequest = new TrendDataRequestImpl(repository, db, type);
		
		// initialize default chart properties
		chartAttributes.setChartSize(ChartSize.LARGE);
		chartAttributes.setDefaultChartStyle(ChartStyle.STACKED_BARS);
		chartAttributes.setValueAxisOrientation(ChartOrientation.VERTICAL);
		// Legend visibility comes from the chart type, while size, style and orientation use fixed
		// defaults.
		chartAttributes.setShowLegend(type.getShowLegendByDefault());
		setLegendItemClickAction(ChartItemClickAction.DEFAULT_ACTION);
	}
	
	@Override
	public TrendDataTemporalProperties getTemporalProperties()
	{
		return dataRequest.getTemporalProperties();
	}
	
	@Override
	public DataDimensionChart getDataDimensionChartType() 
	{
		return chartType;
	}
	
	@Override
	public TrendChart getTrendChartType() 
	{
		return chartType;
	}
	
	@Override
	public String getChartDescription()
	{
		try {
			// Assembles the chart type description, then the fixed parameter name in brackets if
			// there is one, then " in " and the database name, then an optional date range.
			StringBuffer buf = new StringBuffer(chartType.getDescription());
			
			if (dataRequest.getFixedDimension() != null)
				buf.append(" [").append(dataRequest.getFixedParameterName()).append("]");
			
			MonitoredDatabase db = getDatabase();
			if (db != null) 
				buf.append(" in ").append(db.getName());
			
			long startTime = getStartTime();
			long endTime = getEndTime();
			
			// 364 days in milliseconds
			if (startTime > 31449600000L) {
				SimpleDateFormat sdf = DateFormatFactory.getMediumDayFormat();
				String startDayDesc = sdf.format(new Date(startTime));
				String endDayDesc = sdf.format(new Date(endTime));
				buf.append(" (").append(startDayDesc).append(" to ").append(endDayDesc).append(")");
			}
			return buf.toString();
		} catch (Exception e) {
			return chartType.getDescription();
		}
	}
	
	@Override
	public boolean valueIsAverage()
	{
		// Whether values are averages is decided by the chart type, not by the request.
		return chartType.showsAverages();
	}
	
	/**
	 * Returns the time data was last published
	 */
	@Override
	public long getTimeOfLastDataPublish()
	{
		// Gives the same value as getLastDataPublishTime; both read the request.
		return dataRequest.getLastDataPublishTime();
	}

	@Override
	public DataDimensionChartFamily getChartFamily() 
	{
		return DataDimensionChartFamily.TREND;
	}
	
	public boolean getShowAllHours() 
	{
		return showAllHours;
	}
	
	public void setShowAllHours(boolean showAllHours) 
	{
		this.showAllHours = showAllHours;
	}

	@Override
	public boolean getShowCustomEvents() 
	{
		return showCustomEvents;
	}
	
	@Override
	public void setShowCustomEvents(boolean showCustomEvents) 
	{
		this.showCustomEvents = showCustomEvents;
	}
	
	@Override
	public void setBlockingChartFilter(BlockingChartFilter blockingFilter) 
	{
		this.blockingFilter = blockingFilter;
	}

	@Override
	public BlockingChartFilter getBlockingChartFilter() 
	{
		return blockingFilter;
	}
	
	@Override
	public String getPropertyHash() 
	{
		// The key starts with the request hash and then appends size, style, legend, title, click
		// actions and display flags in a fixed order, each separated by "|".
		StringBuilder buf = new StringBuilder();
		
		buf.append(dataRequest.getRequestHash());
		buf.append("|").append(chartAttributes.getChartSize().getWidth());
		buf.append("|").append(chartAttributes.getChartSize().getHeight());
		buf.append("|").append(chartAttributes.getDefaultChartStyle().getId());
		buf.append("|").append(chartAttributes.getShowLegend());

		// A system-generated title or empty custom text contributes 0; a shown custom title "CPU"
		// contributes "|T66952", since "CPU".hashCode() is 67*961 + 80*31 + 85 = 66952.
		int hc = 0;
		if (!getTitleIsSystemGenerated()) {
			String txt = chartAttributes.getChartTitle().getTitleText();
			hc = StringUtils.hasText(txt) ? txt.hashCode() : 0;			
		}
		buf.append("|").append(chartAttributes.getShowTitle() ? "T" : "F").append(hc);
		buf.append("|").append(getIncludeDateRangeInTitle());
		
		buf.append("|").append(getCategoryLabelClickAction().toInt());
		buf.append("|").append(getChartMarkerClickAction().toInt());
		buf.append("|").append(getLegendItemClickAction().toInt());
		buf.append("|").append(getShowAllHours());
		buf.append("|").append(getShowCustomEvents());
		// The blocking filter must be non-null when the key is built, because its id is read here.
		buf.append("|").append(getBlockingChartFilter().getId());
		
		return buf.toString();
	}
	
	@Override
	public String toString()
	{
		// Needs a repository and a series dimension to be present, since their names are read
		// unconditionally.
		SimpleDateFormat sdf = DateFormatFactory.getOracleLongDateFormat();
		String fromDate = sdf.format(new Date(getStartTime()));
		String toDate = sdf.format(new Date(getEndTime()));

		StringBuffer buf = new StringBuffer();
		buf.append("TrendChartProperties [repository=").append(getRepository().getName());
		if (getDatabase() != null) 
			buf.append(", database=").append(getDatabase().getName());
		buf.append(", type=").append(chartType.getDescription());
		buf.append(", series=").append(getSeriesDimension().getDescription());
		buf.append(", startDate=").append(fromDate);
		buf.append(", endDate=").append(toDate);
		// Reports the specified granularity rather than the value from getGranularity.
		buf.append(", granularity=").append(dataRequest.getSpecifiedGranularity().getDescription());
		buf.append(", duration=").append(dataRequest.getTemporalProperties().getDataDuration().getDescription());
		buf.append(", topN=").append(dataRequest.getTopN());
		buf.append(", showAllOthers=").append(dataRequest.getShowAllOthers());
		buf.append("]");
		return buf.toString();
	}
	
	@Override
	public DataValueType getDataValueType() 
	{
		return dataRequest.getDataValueType();
	}

	/**
	 * Returns the start time in milliseconds for the data 
	 * used when rendering this chart
	 */
	@Override
	public long getStartTime() 
	{
		return dataRequest.getStartTime();
	}
	
	/**
	 * Returns the end time in milliseconds for the data 
	 * used when rendering this chart
	 */
	@Override
	public long getEndTime() 
	{
		return dataRequest.getEndTime();
	}
	

	@Override
	public void setOverrideCache(boolean override)
	{
		// Sets the flag both on the inherited properties and on the request, so the two stay in
		// step.
		super.setOverrideCache(override);		
		dataRequest.setOverrideCache(override);
	}
	
	@Override
	public DataDimension getPrimaryDimension() 
	{
		// Dimensions are read from the request rather than from the values given to the superclass
		// constructor.
		return dataRequest.getPrimaryDimension();
	}

	@Override
	public DataDimension getSecondaryDimension() 
	{
		return dataRequest.getSecondaryDimension();
	}
	
	@Override
	public String getDatabaseId() 
	{
		return dataRequest.getDatabaseId();
	}
	
	@Override
	public DatabaseType getDatabaseType() 
	{
		return dataRequest.getDatabaseType();
	}

	@Override
	public long getLastDataPublishTime() 
	{
		return dataRequest.getLastDataPublishTime();
	}

	@Override
	public void setShowSQLNames(boolean showNames) 
	{
		dataRequest.setShowSQLNames(showNames);
	}

	@Override
	public boolean getShowSQLNames() 
	{
		return dataRequest.getShowSQLNames();
	}

	@Override
	public DataDimensionDataSetType getDataSetType() {
		return dataRequest.getDataSetType();
	}

	/**
	 * The user-defined parameter list and the extra database ids are held by the request; these
	 * forwards add no checks of their own.
	 */
	@Override
	public void clearUserDefinedParamterList() {
		dataRequest.clearUserDefinedParamterList();
	}

	@Override
	public void addDatabase(Integer dbId) {
		dataRequest.addDatabase(dbId);
	}

	@Override
	public String[] getDatabaseIds() {
		return dataRequest.getDatabaseIds();
	}


	@Override
	public void addUserDefinedParameter(String paramId, String paramName) {
		dataRequest.addUserDefinedParameter(paramId, paramName);
	}


	@Override
	public void addUserDefinedParameter(DataDimensionParameter param) {
		dataRequest.addUserDefinedParameter(param);
	}


	@Override
	public List<DataDimensionParameter> getUserDefinedParameters() {
		return dataRequest.getUserDefinedParameters();
	}
	
	@Override
	public String[] getUserDefinedParameterIds() {
		return dataRequest.getUserDefinedParameterIds();
	}	

	@Override
	public TrendDataGranularity getGranularity() {
		return dataRequest.getGranularity();
	}
	
	@Override
	public TrendDataGranularity getSpecifiedGranularity() {
		return dataRequest.getSpecifiedGranularity();
	}

	@Override
	public void setGranularity(TrendDataGranularity granularity) {
		dataRequest.setGranularity(granularity);
	}

	@Override
	public boolean hasFixedDimension() {
		return dataRequest.hasFixedDimension();
	}

	@Override
	public DataDimension getFixedDimension() {
		return dataRequest.getFixedDimension();
	}

	/**
	 * A fixed parameter set here also supplies the bracketed name in getChartDescription.
	 */
	@Override
	public void setFixedParameter(String parameterId, String parameterName) {
		dataRequest.setFixedParameter(parameterId, parameterName);
	}

	@Override
	public void setFixedParameter(DataDimensionParameter parameter) {
		dataRequest.setFixedParameter(parameter);
	}

	@Override
	public DataDimensionParameter getFixedParameter() {
		return dataRequest.getFixedParameter();
	}

	@Override
	public String getFixedParameterId() {
		return dataRequest.getFixedParameterId();
	}
	
	@Override
	public String getFixedParameterName() {
		return dataRequest.getFixedParameterName();
	}

	@Override
	public boolean getShowSQLStatistics() {
		return dataRequest.getShowSQLStatistics();
	}

	@Override
	public void setShowSQLStatistics(boolean showStats) {
		dataRequest.setShowSQLStatistics(showStats);
	}
	
	@Override
	public void setShowAllOthers(boolean showAll) {
		dataRequest.setShowAllOthers(showAll);
	}
	
	@Override
	public boolean getShowAllOthers() {
		return dataRequest.getShowAllOthers();
	}

	@Override
	public void setAllOthersSeriesName(String seriesName) {
		dataRequest.setAllOthersSeriesName(seriesName);
	}

	@Override
	public String getAllOthersSeriesName() {
		return dataRequest.getAllOthersSeriesName();
	}
	
	@Override
	public boolean getFilterOutExcludedDataDimensionItems() {
		return dataRequest.getFilterOutExcludedDataDimensionItems();
	}

	@Override
	public void setFilterOutExcludedDataDimensionItems(boolean filterOut) {
		dataRequest.setFilterOutExcludedDataDimensionItems(filterOut);
	}

	@Override
	public TrendDataParameterSelectionMode getParameterSelectionMode() {
		return dataRequest.getParameterSelectionMode();
	}

	@Override
	public void setParameterSelectionMode(TrendDataParameterSelectionMode mode) {
		dataRequest.setParameterSelectionMode(mode);
	}
	
	@Override
	public void setWaitCategory(DatabaseWaitCategory waitCategory) {
		dataRequest.setWaitCategory(waitCategory);
	}
	
	@Override
	public DatabaseWaitCategory getWaitCategory() {
		return dataRequest.getWaitCategory();
	}
	
	@Override
	public void setTopN(int topN) {
		// toString reads the top-N count back from the request.
		dataRequest.setTopN(topN);
	}

	@Override
	public int getTopN() {
		return dataRequest.getTopN();
	}

	@Override
	public void setSQLStatisticType(SQLStatisticType stat) {
		dataRequest.setSQLStatisticType(stat);
	}

	@Override
	public SQLStatisticType getSQLStatisticType() {
		return dataRequest.getSQLStatisticType();
	}

	@Override
	public String getRequestHash() {
		// Returns the same string that opens getPropertyHash, without the display settings.
		return dataRequest.getRequestHash();
	}

}
