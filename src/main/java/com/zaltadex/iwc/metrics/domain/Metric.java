package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.data.units.DataUnit;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only view of a metric definition; the setters live on the implementations.
 */
public interface Metric extends Serializable
{
  /**
   * Order used when a metric has no usable category order; parsed as an int by
   * IntraCategoryMetricComparator.
   */
  public static String CATEGORY_ORDER_DEFAULT="9999";
	public String getBranch();

	public String getCategory();

	public String getCategoryOrder();

  public MetricLayer getLayer();

  public boolean isDisplayedInCategoryLayerChart();

  public boolean isDisplayedInSummaryLayerChart();

	public boolean isCustomMetric();

	public boolean isUserDefinedMetric();

	public String getDescription();

	public String getDisplayName();

	public long getMaxY();

	public MetricName getMetricName();

    public List<MetricThreshold> getMetricsThresholdList();

	public MetricThreshold[] getMetricsThresholds();
	
	public MetricThresholdCollection getMetricsThresholdCollection();
	
	public boolean isThresholdSettingAllowed();

	public long getMinY();

	public String getName();

    /**
     * True - A metric that treats the data as a percentage.
     */
    public boolean isPercent();

    public MetricSummaryType getSummaryTypeEnum();

	public String getUnits();

  public boolean getScaleDataForDisplay();

	public DataUnit getDataUnit();

	public String getInformationPage();

	/**
	 * Where data was retrieved from to create metric.
	 */
	public MetricSource getMetricSource();

	/**
	 * Identity hash of the metric; AbstractMetric takes it from getMetricName().
	 */
	public Long getHash();

	public long getValueAxisThreshold();

	/**
	 * Is this a multi-value metric which has more than one data series?
	 * 
	 * @return 
	 */
	public boolean isMultiValueMetric();

	public boolean isUsingUserDefinedCategory();

	/**
	 * Id of the metric within its category.
	 * @return
	 */
	public String getReadableMetricId();
	/**
	 * Id of the metric's category.
	 * @return
	 */
	public String getReadableCategoryId();

}
