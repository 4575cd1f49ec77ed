/*
 * Shared base for metric definitions: a mutable bean of display, axis, threshold, unit and
 * category settings, plus values derived from them. setBranch drives the custom and user-defined
 * flags, which in turn decide how getReadableMetricId is built. getMetricName lazily builds and
 * caches a MetricName from name and branch, and getHash and the readable id reuse it. Units come
 * from dataUnit when one is set, and otherwise from the free-text units string.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.units.DataUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class AbstractMetric implements Metric
{
	private static final long serialVersionUID = 3764138341659965914L;

    /**
     * custom and userDefined stay false until setBranch runs, so a metric left on this default
     * branch counts as built-in.
     */
    private String branch = "IGNITE";
    private String category;
    private String categoryOrder = Metric.CATEGORY_ORDER_DEFAULT;
    private boolean custom;
    private boolean userDefined;
    private String description;
    private String displayName;

    /**
     * Protected so subclasses can set it; it has no accessor here but takes part in equals,
     * hashCode and toString.
     */
    protected long heartbeat;

    private long maxY;
	private MetricName metricName;
	private List<MetricThreshold> metricThresholdList = new ArrayList<>();
    private boolean thresholdSettingAllowed = true;
	private long minY;
	private String name;
    private boolean percent;

    private MetricSummaryType summaryType = MetricSummaryType.AVERAGE;
    private String units;
    private boolean scaleDataForDisplay;
    private DataUnit dataUnit;
	private String informationPage;
	private MetricLayer layer;
	private boolean displayInCategoryLayerChart;
	private boolean displayInSummaryLayerChart;
	private long valueAxisThreshold = 0;
	private boolean usingUserDefinedCategory = false;
    
    //Not serialized.
    private transient String readableCategoryId;    
    private transient String readableMetricId;

    public String getBranch()
    {
        return this.branch;
    }

    /**
     * Both flags are recomputed on every call: "USER" makes a metric user-defined and custom,
     * "CUSTOM" makes it custom only, and any other value, null included, clears both.
     */
    public void setBranch(String branch)
    {
        this.branch = branch;
        this.userDefined = "USER".equals(branch);
        this.custom = userDefined || ("CUSTOM".equals(branch)) ;
    }

    public String getCategory()
    {
        return this.category;
    }

   public void setCategory(String category)
    {
        this.category = category;
    }

  public String getCategoryOrder()
    {
        return this.categoryOrder;
    }

    public void setCategoryOrder(String categoryOrder)
    {
        this.categoryOrder = categoryOrder;
    }

  public void setLayerName(String layerName)
  {
    // Enum.valueOf needs the exact constant name, so an unknown name throws
    // IllegalArgumentException and null throws NullPointerException.
    this.layer = MetricLayer.valueOf(layerName);
  }
  	public MetricLayer getLayer()
	{
		return this.layer;
	}

	public void setDisplayedInCategoryLayerChart(boolean displayInCategoryLayerChart)
    {
        this.displayInCategoryLayerChart=displayInCategoryLayerChart;
    }

    public boolean isDisplayedInCategoryLayerChart()
    {
      return this.displayInCategoryLayerChart;
    }

  public void setDisplayedInSummaryLayerChart(boolean displayInSummaryLayerChart)
  {
    this.displayInSummaryLayerChart=displayInSummaryLayerChart;
  }

  public boolean isDisplayedInSummaryLayerChart()
  {
    return this.displayInSummaryLayerChart;
  }

  public boolean isCustomMetric()
    {
        return this.custom;
    }

   public boolean isUserDefinedMetric()
    {
        return this.userDefined;
    }

   public String getDescription()
    {
        return this.description;
    }

   public void setDescription(String description)
    {
        this.description = description;
    }

   public String getDisplayName()
    {
        if (displayName == null)
            return getName();
        return this.displayName;
    }

   public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

   public long getMaxY()
    {
        return this.maxY;
    }

   public void setMaxY(long maxY)
    {
        this.maxY = maxY;
    }

    /**
     * Built on the first call from the current name and branch, then cached. Later setName or
     * setBranch calls leave it unchanged, and with it getHash and the readable metric id.
     */
    public MetricName getMetricName()
    {
        if (metricName == null)
            this.metricName = new MetricName(getName(), getBranch());
        return this.metricName;
    }

	@Override
	public Long getHash()
	{
		return getMetricName().getHash();
	}

  public boolean isThresholdSettingAllowed()
  {
    return this.thresholdSettingAllowed;
  }

  public void setThresholdSettingAllowed(boolean thresholdSettingAllowed)
    {
        this.thresholdSettingAllowed = thresholdSettingAllowed;
    }

   /**
    * Returns the live list, so anything added to it directly skips the sort that
    * addMetricsThreshold does.
    */
   public List<MetricThreshold> getMetricsThresholdList()
    {
        return metricThresholdList;
    }

   public MetricThreshold[] getMetricsThresholds()
    {
        return this.metricThresholdList.toArray(new MetricThreshold[this.metricThresholdList.size()]);
    }

	public MetricThresholdCollection getMetricsThresholdCollection()
	{
		return new MetricThresholdCollection(metricThresholdList);
	}

   /**
    * Sorting after each add keeps the list in MetricThreshold's natural order for
    * getMetricsThresholds and the collection view.
    */
   public void addMetricsThreshold(MetricThreshold metricThreshold)
    {
        metricThresholdList.add(metricThreshold);
        Collections.sort(metricThresholdList);
    }
  
  	public void setMetricThresholdList(List<MetricThreshold> metricThresholdList)
  	{
      this.metricThresholdList = metricThresholdList;
    }
  
  
	public long getMinY()
    {
        return this.minY;
    }

   public void setMinY(long minY)
    {
        this.minY = minY;
    }

   public String getName()
    {
        return this.name;
    }

    /**
     * Name of the metric
     * @param name
     */
   public void setName(String name)
    {
        this.name = name;
    }

   public boolean isPercent()
    {
        return this.percent;
    }

   public void setPercent(boolean percent)
    {
        this.percent = percent;
    }

   public MetricSummaryType getSummaryTypeEnum()
    {
        return this.summaryType;
    }

   public void setSummaryTypeEnum(MetricSummaryType summaryType)
    {
        this.summaryType = summaryType;
    }

   public void setSummaryType(String summaryTypeName)
    {
        this.summaryType = MetricSummaryType.fromShortDescription(summaryTypeName);
    }

   /**
    * A set dataUnit wins over the units string, and its label is lower-cased with Locale.US so the
    * result does not depend on the default locale.
    */
   public String getUnits()
    {
        if(dataUnit != null)
            return dataUnit.getUnitLabel().toLowerCase(Locale.US);
    	return units;
    }

   public void setUnits(String units)
    {
        // Trims the value and maps null to an empty string, so after this call units is never
        // null.
        this.units = (units != null ? units.trim() : "");
    }

   public boolean getScaleDataForDisplay()
    {
        return scaleDataForDisplay && dataUnit != null;
    }

   public void setScaleDataForDisplay(boolean scaleDataForDisplay)
    {
        this.scaleDataForDisplay = scaleDataForDisplay;
    }

  public DataUnit getDataUnit()
  {
    return this.dataUnit;
  }

  public void setDataUnit(DataUnit dataUnit)
  {
    this.dataUnit = dataUnit;
  }

  /**
   * Resolves a fully qualified enum class name and constant by reflection. Any failure is caught
   * and printed to standard error, and dataUnit keeps its old value. Failures include null input,
   * a name with no dot, a non-enum class, an unknown constant, or an enum that does not implement
   * DataUnit.
   */
  public void setDataUnitName(String dataUnitName)
  {
    try
    {
      // The lookahead splits only at the last dot, so "pkg.Units.VALUE" gives "pkg.Units" and
      // "VALUE".
      String [] parts=dataUnitName.split("\\.(?=[^\\.]+$)");
      if(parts.length!=2)
        throw new IllegalArgumentException("Malformed Name");
      String className=parts[0];
      String valueName=parts[1];
      if(!Class.forName(className).isEnum())
        throw new IllegalArgumentException("Does not map to Enum");
      dataUnit=(DataUnit)Enum.valueOf((Class<Enum>)Class.forName(className),valueName);
    }
    catch(Exception e)
    {
      System.err.println("Invalid DataUnitName ["+dataUnitName+"]: "+e);
    }
  }

	public void setInformationPage(String informationPage)
	{
		// Values that StringUtils.hasText rejects are stored as null, so getInformationPage never
		// hands back those values.
		this.informationPage = StringUtils.hasText(informationPage) ? informationPage : null;
	}

	public String getInformationPage()
	{
		return informationPage;
	}

	public long getValueAxisThreshold()
	{
		return this.valueAxisThreshold;
	}

	public void setValueAxisThreshold(long valueAxisThreshold)
	{
		this.valueAxisThreshold = valueAxisThreshold;
	}

  public boolean isUsingUserDefinedCategory()
	{
		return this.usingUserDefinedCategory;
	}

	public void setUsingUserDefinedCategory(boolean usingUserDefinedCategory)
	{
		this.usingUserDefinedCategory = usingUserDefinedCategory;
	}

  /**
   * The raw id is cached in a transient field, so it is rebuilt after deserialization, while the
   * non-alphanumeric filter runs on every call. A user-defined category becomes the decimal form
   * of its 64-bit hash, and the filter strips any minus sign. A built-in category keeps its text,
   * so "Disk Device" becomes "DiskDevice". A null category on the built-in path makes replaceAll
   * throw NullPointerException.
   */
  public String getReadableCategoryId()
  {
    if (readableCategoryId == null)
    {
      if (isUsingUserDefinedCategory())
      {
        readableCategoryId = String.valueOf(StringUtils.hashCode64(category));
      }
      else
      {
        readableCategoryId = category;
      }
    }
    return readableCategoryId.replaceAll("[^A-Za-z0-9]", "");
  }

  /**
   * Caches and filters the same way as getReadableCategoryId. Custom metrics use the decimal hash,
   * which loses any minus sign; built-in ones use the MetricName's name, so "Reads/sec" yields
   * "Readssec".
   */
  public String getReadableMetricId()
  {
    if (readableMetricId == null)
    {
      if (isCustomMetric())
      {
        //If a custom metric, use the metric's hash so each id is unique.
        readableMetricId = String.valueOf(getHash());
      }
      else
      {
        //For built-in metrics, use the metric name.
        readableMetricId = getMetricName().getName();
      }

    }
    return readableMetricId.replaceAll("[^A-Za-z0-9]", "");
  }

  /**
   * Requires exactly the same class, so instances of two different subclasses are never equal. The
   * cached metricName and the readable ids are left out because they derive from compared fields,
   * and the threshold lists are compared element by element.
   */
  @Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		AbstractMetric that = (AbstractMetric)o;
		return custom == that.custom
			&& userDefined == that.userDefined
			&& heartbeat == that.heartbeat
			&& maxY == that.maxY
			&& thresholdSettingAllowed == that.thresholdSettingAllowed
			&& minY == that.minY
			&& percent == that.percent
			&& scaleDataForDisplay == that.scaleDataForDisplay
			&& displayInCategoryLayerChart == that.displayInCategoryLayerChart
			&& displayInSummaryLayerChart == that.displayInSummaryLayerChart
	    && valueAxisThreshold == that.valueAxisThreshold
      && usingUserDefinedCategory == that.usingUserDefinedCategory
			&& Objects.equals(branch, that.branch)
			&& Objects.equals(category, that.category)
			&& Objects.equals(categoryOrder, that.categoryOrder)
			&& Objects.equals(description, that.description)
			&& Objects.equals(displayName, that.displayName)
			&& Objects.equals(metricThresholdList, that.metricThresholdList)
			&& Objects.equals(name, that.name)
			&& summaryType == that.summaryType
			&& Objects.equals(units, that.units)
			&& Objects.equals(dataUnit, that.dataUnit)
			&& Objects.equals(informationPage, that.informationPage)
			&& layer==that.layer;
	}

	/**
	 * Hashes the same fields that equals compares. Because those fields are mutable, adding a
	 * threshold or calling any setter changes the hash of a metric already stored in a hash-based
	 * collection.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(branch, category, categoryOrder, custom, userDefined, description, displayName, heartbeat, maxY, metricThresholdList, thresholdSettingAllowed, minY, name, percent, summaryType, units, scaleDataForDisplay, dataUnit, informationPage, layer, displayInCategoryLayerChart, displayInSummaryLayerChart, valueAxisThreshold, usingUserDefinedCategory);
	}

	/**
	 * Prints the cached metricName and readable ids, which show null until first computed. It
	 * omits dataUnit, layer, the chart flags and several other settings.
	 */
	@Override
  public String toString() {
    return "[" +
      "branch=" + branch +
      ",category=" + category +
      ",categoryOrder=" + categoryOrder +
      ",custom=" + custom +
      ",description=" + description +
      ",displayName=" + displayName +
      ",heartbeat=" + heartbeat +
      ",maxY=" + maxY +
      ",minY=" + minY +
      ",metricName=" + metricName +
      ",metricThresholdList=" + metricThresholdList +
      ",name=" + name +
      ",percent=" + percent +
      ",summaryType=" + summaryType +
      ",units=" + units +
      ",usingCustomCategory=" + usingUserDefinedCategory +
      ",readableCategoryId=" + readableCategoryId +
      ",readableMetricId=" + readableMetricId +
      "]";
  }
}
