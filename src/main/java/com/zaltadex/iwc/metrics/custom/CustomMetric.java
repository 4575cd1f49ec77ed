package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.idc.database.metrics.domain.SupportedDatabase;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.units.DataUnit;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.metrics.domain.MetricLayer;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSummaryType;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents data needed for a user to specify a custom metric and stores required meta-data for such a metric.
 *
 */
public class CustomMetric {
	
	/**
	 * Every instance of this class reports this branch through getBranch, and it is folded into
	 * the cached MetricName, so changing it moves where stored data is looked up.
	 */
	private static String BRANCH = "USER";
	
	private boolean enabled = true;
	
	private String displayName;
	private String category;
	
	private String description = "";
	private String units = "";
	private boolean percent;
	
	private MetricThreshold warningThreshold;
	private MetricThreshold criticalThreshold;
	private boolean thresholdSettingAllowed = true;
		
	private DatabaseType databaseType;
	private String minimumVersion;
	private String maximumVersion;
	
	private String sql;
	private CustomMetricQueryType metricQueryType = CustomMetricQueryType.SINGLE_VALUE;
	private int queryFrequency = 60;
	private int queryTimeout = 20;
	private int startDelay = 0;
	private Integer internalQueryId;
	private MetricsQueryTarget queryTarget = MetricsQueryTarget.MONITORED_DATABASE;
	
	private boolean displayInCategoryLayerCharts = false;
	private boolean displayInSummaryLayerCharts = false;
	private MetricLayer layer = MetricLayer.DATABASE;
	private String categoryOrder = "9999";
	private MetricSummaryType summaryType = MetricSummaryType.AVERAGE;
	
	private Long heartbeat;
	
	private boolean scaleDataForDisplay;
	private DataUnit dataUnit;
	
	private String name;
	private MetricName metricName;
	
	/**
	 * Picks the concrete class for a type; a null or unlisted type throws IllegalArgumentException
	 * rather than falling back to a plain CustomMetric.
	 */
	public static CustomMetric getCustomMetric(CustomMetricType customMetricType) {
		if(customMetricType == CustomMetricType.CUSTOM_QUERY) {
			return new CustomMetric();
		} else if(customMetricType == CustomMetricType.WAIT_TIME) {
			return new CustomWaitTimeMetric();
		}
		
		throw new IllegalArgumentException("Unknown CustomMetricType [" + customMetricType + "]");
	}
	
	public static CustomMetric getCustomMetric(CustomMetricType customMetricType, String name, Integer queryId) {
		if(customMetricType == CustomMetricType.CUSTOM_QUERY) {
			return new CustomMetric(name, queryId);
		} else if(customMetricType == CustomMetricType.WAIT_TIME) {
			return new CustomWaitTimeMetric(name, queryId);
		}
		
		throw new IllegalArgumentException("Unknown CustomMetricType [" + customMetricType + "]");
	}
	
	/**
	 * Rebuilds a metric from its stored form; both the metric type and the query type must be
	 * present in the data bundle, or IllegalArgumentException is thrown before any field is
	 * copied.
	 */
	public static CustomMetric getCustomMetric(DatabaseMetric databaseMetric, DatabaseMetricsQuery metricsQuery) {
		CustomMetricType customMetricType = (CustomMetricType)databaseMetric.getCustomMetricDataBundle().getData(CustomMetricDataBundle.METRIC_TYPE);
		if(customMetricType == null) {
			throw new IllegalArgumentException("DatabaseMetric does not have CustomMetricType set");
		}
		if(databaseMetric.getCustomMetricDataBundle().getData(CustomMetricDataBundle.QUERY_TYPE) == null) {
			throw new IllegalArgumentException("DatabaseMetric does not have CustomMetricQueryType set");
		}
		if(customMetricType == CustomMetricType.CUSTOM_QUERY) {
			return new CustomMetric(databaseMetric, metricsQuery);
		} else if(customMetricType == CustomMetricType.WAIT_TIME) {
			return new CustomWaitTimeMetric(databaseMetric, metricsQuery);
		}

		throw new IllegalArgumentException("Unknown CustomMetricType [" + customMetricType + "]");

	}

	protected CustomMetric() {

	}

	protected CustomMetric(String name, Integer queryId) {
		if(StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Metric name parameter must be specified");
		}
		if(queryId == null) {
			throw new IllegalArgumentException("QueryId parameter must be specified");
		}
		this.name = name;
		this.internalQueryId = queryId;
	}

	
	/**
	 * Setters are used for the text, version and SQL fields so that stored values are trimmed and
	 * normalized exactly as user input is.
	 */
	protected CustomMetric(DatabaseMetric databaseMetric, DatabaseMetricsQuery metricsQuery) {
		this.enabled = databaseMetric.isEnabled();
		this.name = databaseMetric.getName();
		this.displayName = databaseMetric.getDisplayName();
		this.category = databaseMetric.getCategory();
		
		this.setDescription(databaseMetric.getDescription());
		this.setUnits(databaseMetric.getUnits());
		this.setPercent(databaseMetric.isPercent());
		
		this.setSummaryType(databaseMetric.getSummaryTypeEnum());
		this.setCategoryOrder(databaseMetric.getCategoryOrder());
		
		this.layer = databaseMetric.getLayer();
		this.displayInCategoryLayerCharts = databaseMetric.isDisplayedInCategoryLayerChart();
		this.displayInSummaryLayerCharts = databaseMetric.isDisplayedInSummaryLayerChart();
		this.heartbeat = databaseMetric.getHeartbeat();
		
		this.setThresholdSettingAllowed(databaseMetric.isThresholdSettingAllowed());
		// Only WARNING and CRITICAL levels are kept, and each is copied into a new threshold; if
		// the list holds two of the same level, the later one wins.
		for(MetricThreshold threshold : databaseMetric.getMetricsThresholdList()) {
			if(threshold.getAlarmLevel()== AlarmLevel.WARNING) {
				this.warningThreshold = new MetricThreshold(AlarmLevel.WARNING, threshold.getMinValue(), threshold.getMaxValue());
			} else if(threshold.getAlarmLevel() == AlarmLevel.CRITICAL){
				this.criticalThreshold = new MetricThreshold(AlarmLevel.CRITICAL, threshold.getMinValue(), threshold.getMaxValue());
			}
		}
		
		// Only the first supported database is read, so the query must list at least one; any
		// further entries are ignored here.
		SupportedDatabase monitoredDatabaseVersion = metricsQuery.getSupportedDatabases().get(0);
		this.setDatabaseType(DatabaseType.fromString(monitoredDatabaseVersion.getDatabaseType()));
		this.setMinimumVersion(monitoredDatabaseVersion.getMinimumVersion());
		this.setMaximumVersion(monitoredDatabaseVersion.getMaximumVersion());

		this.setSql(metricsQuery.getRawSql());
		this.setQueryType((CustomMetricQueryType)databaseMetric.getCustomMetricDataBundle().getData(CustomMetricDataBundle.QUERY_TYPE));
		this.setQueryTarget(metricsQuery.getQueryTarget());
		this.setQueryFrequency(metricsQuery.getFrequency());
		this.setQueryTimeout(metricsQuery.getQueryTimeout());
		this.setStartDelay(metricsQuery.getStartDelay());
		this.internalQueryId = metricsQuery.getInternalID();
	}
	
	/**
	 * Returns the CustomMetricType that applies to objects implementing this class
	 */
	public CustomMetricType getType() {
		return CustomMetricType.CUSTOM_QUERY;
	}
	
	/**
	 * Returns internal name of this metric
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Only for use when creating a CustomMetric without the final name that will be used.
	 * Cannot be called while a name is set.
	 */
	void setName(String name) {
		// A name may be assigned only once, so the MetricName cached by getMetricName cannot drift
		// from getName after it has been built.
		if(this.name == null) {
			this.name = name;
		} else {
			throw new IllegalStateException("Cannot set name on existing CustomMetric [currentName=" + this.name + "]");
		}
	}
	
	/**
	 * Returns MetricName for this metric. This includes both the metricName and metricBranch
	 * attributes that are used when storing/retrieving data
	 */
	public MetricName getMetricName() {
		// Built lazily and cached; a call made while the name is still null caches a MetricName
		// holding that null.
		if(this.metricName == null) {
			this.metricName = new MetricName(this.getName(), this.getBranch());
		}
		return this.metricName;
	}

	/**
	 * Returns user assigned display name for this metric.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns user assigned category this metric will be grouped under in graphs and status page.
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Returns user assigned description for this metric.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Null, empty or blank input becomes "", so this getter never returns null.
		this.description = StringUtils.hasText(description) ? description.trim() : "";
	}

	/**
	 * Returns true if these are user assigned thresholds that can be edited.
	 */
	public boolean isThresholdSettingAllowed() {
		return thresholdSettingAllowed;
	}
	
	public void setThresholdSettingAllowed(boolean b) {
		this.thresholdSettingAllowed = b;
	}

	public MetricThreshold getWarningThreshold() {
		return warningThreshold;
	}
	
	public void removeWarningThreshold() {
		warningThreshold = null;
	}
	
	public void setWarningThreshold(Long min, Long max) {
		warningThreshold = new MetricThreshold(AlarmLevel.WARNING, min, max);
	}

	public MetricThreshold getCriticalThreshold() {
		return criticalThreshold;
	}
	
	public void removeCriticalThreshold() {
		criticalThreshold = null;
	}
	
	public void setCriticalThreshold(Long min, Long max) {
		criticalThreshold = new MetricThreshold(AlarmLevel.CRITICAL, min, max);
	}
	
	
	/**
	 * Critical comes before warning in the returned list; a threshold that is not set is left out,
	 * so the list may be empty.
	 */
	public List<MetricThreshold> getThresholds() {
		List<MetricThreshold> thresholdList = new ArrayList<MetricThreshold>();
		if(criticalThreshold != null){
			thresholdList.add(criticalThreshold);
		}
		if(warningThreshold != null){
			thresholdList.add(warningThreshold);
		}
		return thresholdList;
	}

	/**
	 * Returns true if this metric should be collected (if it applies to monitored database).
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns user assigned units this metric uses. Cannot be null.
	 */
	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		// Like the description, blank or null units collapse to "", which is why getUnits cannot
		// return null.
		this.units = StringUtils.hasText(units) ? units.trim() : "";
	}

	/**
	 * Returns true if this is a percent based metric
	 */
	public boolean isPercent() {
		return percent;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
	}
	
	/**
	 * Returns user assigned MetricSummaryType for this metric
	 */
	public MetricSummaryType getSummaryType() {
		return summaryType;
	}

	public void setSummaryType(MetricSummaryType summaryType) {
		this.summaryType = summaryType;
	}

	/**
	 * Set whether this metric will be included on charts for other metrics from the same MetricCategory
	 */
	public void setDisplayedInCategoryLayerCharts(boolean displayInCombinedCharts) {
		this.displayInCategoryLayerCharts = displayInCombinedCharts;
	}

	/**
	 * Returns true if this metric will be included on charts for other metrics from the same MetricCategory
	 */
	public boolean getDisplayedInCategoryLayerCharts() {
		return displayInCategoryLayerCharts;
	}
	
	/**
	 * Set whether this metric will be included on charts for other metrics from the same MetricLayer
	 */
	public void setDisplayedInSummaryLayerCharts(boolean displayInCombinedCharts) {
		this.displayInSummaryLayerCharts = displayInCombinedCharts;
	}

	/**
	 * Returns true if this metric will be included on charts for other metrics from the same MetricLayer
	 */
	public boolean getDisplayedInSummaryLayerCharts() {
		return displayInSummaryLayerCharts;
	}

	public void setLayerName(String layerName) {
		this.layer = MetricLayer.valueOf(layerName);
	}
	
	public MetricLayer getLayer() {
		return layer;
	}
	
	public void setCategoryOrder(String order) {
		this.categoryOrder = order;
	}
	
	public String getCategoryOrder() {
		return categoryOrder;
	}
	
	/**
	 * Returns the DatabaseType this metric applies to
	 */
	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	/**
	 * Returns the minimum version of the monitored_database this metric should execute against.
	 * This value may be null indicating there is no minimum version.
	 */
	public String getMinimumVersion() {
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion) {
		// A blank bound is stored as null instead of "", which is what
		// getAllDatabaseVersionsSupported tests for.
		if(StringUtils.hasText(minimumVersion)) {
			this.minimumVersion = minimumVersion.trim();
		} else {
			this.minimumVersion = null;
		}
	}

	/**
	 * Returns the maximum version of the monitored_database this metric should execute against.
	 * This value may be null indicating there is no maximum version.
	 */
	public String getMaximumVersion() {
		return maximumVersion;
	}

	public void setMaximumVersion(String maximumVersion) {
		if(StringUtils.hasText(maximumVersion)) {
			this.maximumVersion = maximumVersion.trim();
		} else {
			this.maximumVersion = null;
		}
	}

	/**
	 * Returns true if this metric does not store range of versions and will execute against all versions of matching database type.
	 */
	public boolean getAllDatabaseVersionsSupported() {
		return this.minimumVersion == null && this.maximumVersion == null;
	}
	
	/**
	 * Returns SQL statement that will be executed to gather this metric
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * A single trailing semicolon is stripped, so "SELECT 1;" is stored as "SELECT 1"; any
	 * whitespace after the semicolon keeps it. A null argument throws NullPointerException.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		if(this.sql.endsWith(";")) {
			this.sql = this.sql.substring(0, this.sql.length() -1);
		}
	}

	/**
	 * Returns type of result the metric will return - see CustomMetricQueryType
	 */
	public CustomMetricQueryType getQueryType() {
		return metricQueryType;
	}

	public void setQueryType(CustomMetricQueryType queryType) {
		this.metricQueryType = queryType;
	}

	public void setHeartbeat(long heartbeat) {
		this.heartbeat = Long.valueOf(heartbeat);
	}
	
	public long getHeartbeat() {
		// With no explicit heartbeat this is three query periods, so the default 60 second
		// frequency gives 180.
		return this.heartbeat != null ? this.heartbeat.longValue() : this.queryFrequency * 3;
	}
	
	/**
	 * Returns frequency in seconds at which this metric should be collected
	 */
	public int getQueryFrequency() {
		return queryFrequency;
	}

	public void setQueryFrequency(int queryFrequency) {
		this.queryFrequency = queryFrequency;
	}

	/**
	 * Returns amount of time in seconds that the query for this metric should be given to complete before timing out
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}
	
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}
	
	/**
	 * Returns internal query identifier for this metric
	 */
	public Integer getInternalQueryId() {
		return internalQueryId;
	}

	/**
	 * Returns string that should used for MetricBranch when referencing metric.
	 */
	public String getBranch() {
		return BRANCH;
	}
	
	public boolean getScaleDataForDisplay() {
		return scaleDataForDisplay;
	}

	public void setScaleDataForDisplay(boolean scaleDataForDisplay) {
		this.scaleDataForDisplay = scaleDataForDisplay;
	}
	
	/**
	 * Returns the DataUnit in which the collected values are stored
	 */
	public DataUnit getDataUnit() {
		return dataUnit;
	}

	public void setDataUnit(DataUnit dataUnit) {
		this.dataUnit = dataUnit;
	}
	
	/**
	 * Returns amount of time to delay execution of the query
	 */
	public int getStartDelay() {
		return startDelay;
	}

	public void setStartDelay(int queryStartDelay) {
		this.startDelay = queryStartDelay;
	}

	/**
	 * Returns QueryTarget that specifies whether this metric should be executed against the monitored_database or the monitored_node
	 */
	public MetricsQueryTarget getQueryTarget() {
		return queryTarget;
	}

	public void setQueryTarget(MetricsQueryTarget queryTarget) {
		this.queryTarget = queryTarget;
	}
	
	/**
	 * Prints thresholds as "none" when unset, and prints dataUnit only when one is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Custom Metric [").append("name=").append(this.getName());
		sb.append(",enabled=").append(this.isEnabled());
		sb.append(",displayName=").append(this.getDisplayName());
		sb.append(",category=").append(this.getCategory());
		sb.append(",description=").append(this.getDescription());
		sb.append(",warningThreshold=");
		if(warningThreshold != null) {
			sb.append("(min=").append(warningThreshold.getMinValue()).append(",max=").append(warningThreshold.getMaxValue()).append(")");
		} else {
			sb.append("none");
		}
		sb.append(",criticalThreshold=");
		if(criticalThreshold != null) {
			sb.append("(min=").append(criticalThreshold.getMinValue()).append(",max=").append(criticalThreshold.getMaxValue()).append(")");
		} else {
			sb.append("none");
		}
		sb.append(",units=").append(this.getUnits());
		if(this.getDataUnit() != null) {
			sb.append(",dataUnit=").append(this.getDataUnit());
		}
		sb.append(",percentMetric=").append(this.isPercent());
		sb.append(",databaseType=").append(this.databaseType);
		sb.append(",minimumVersion=").append(this.minimumVersion);
		sb.append(",maximumVersion=").append(this.maximumVersion);
		sb.append(",sql=").append(this.getSql());
		sb.append(",queryType=").append(this.getQueryType());
		sb.append(",queryTarget=").append(this.getQueryTarget());
		sb.append(",queryFrequency=").append(this.getQueryFrequency());
		sb.append(",queryTimeout=").append(this.getQueryTimeout());
		sb.append(",startDelay=").append(this.getStartDelay());
		sb.append(",queryId=").append(this.getInternalQueryId());
		sb.append("]");
		return sb.toString();
		
	}
}
