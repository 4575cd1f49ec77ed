/*
 * Binds a metric definition to one monitored entity and adds per-instance state: its own threshold
 * list, disabled state, polling frequency, category order, and override, custom and user-defined
 * flags. Most descriptive getters forward to the wrapped definition, while thresholds, enabled
 * state and category order come from this instance. The custom and user-defined flags and the
 * category order are copied from the definition once, at construction. Subclasses supply the
 * metric id, the entity type and the heartbeat.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.units.DataUnit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class MetricInstance implements Metric {
    
	private static final long serialVersionUID = -5642678857475562985L;
	
	/**
     * This is the metric meta-data (Metric Definition) for this metric instance
     */
	protected Metric metric;
    
    /**
     * This is the Primary Key (a.k.a. source ID) for the Monitored Entity that this metric instance is monitoring.
     */
	protected Long entityId;
    
    /**
     * This flag indicates if the metric definition was overridden for this metric instance.
     */
    private boolean overridden = false;

    /**
     * Indicates the metric instance and definition is a custom metric.
     */
    private boolean custom = false;

    /**
     * Indicates the metric instance and definition is a user defined metric.
     */
    private boolean userDefined = false;

    /**
     * Indicates the Polling frequency.
     */
    protected Integer frequency;
    
    /**
     * Indicates if a metric instance is disabled.
     */
    protected MetricDisabled metricDisabled;

    /**
     * A list of this metric instance's thresholds
     */
    private List<MetricThreshold> metricThresholdList;
    
    /**
     * Used as is only by the no-argument constructor; the full constructor copies the definition's
     * order instead.
     */
    private String categoryOrder = String.valueOf(9999);

    // Default constructor is protected; subclasses may use it
    protected MetricInstance() {
        super();
    }
    
    /**
     * @param overridden true if this MetricInstance is self-defined and not inherited from the Metric Definition
     */
    protected MetricInstance(Metric metric,
            Long entityId, 
            MetricDisabled metricDisabled,
            MetricThreshold[] metricThresholdArray,
            boolean overridden) {
        super();
        
        this.entityId = entityId;
        this.metric = metric;
        this.overridden = overridden;
        custom = metric.isCustomMetric();
        userDefined = metric.isUserDefinedMetric();
        
        // A null array falls back to the definition's thresholds. That list is wrapped without
        // sorting, and unmodifiableList needs it to be non-null.
        if (metricThresholdArray != null) {
            // Arrays.asList is backed by the caller's array, so the sort below reorders that array
            // as well.
            List<MetricThreshold> thresholds = Arrays.asList(metricThresholdArray);
            // Sorts by alarm severity through MetricThreshold.compareTo; hasThresholds depends on
            // this order because it inspects only the first entry.
            Collections.sort(thresholds);
           
            // Wrapped as unmodifiable so callers cannot add or remove thresholds through the list.
            this.metricThresholdList = Collections.unmodifiableList(thresholds);
        } else {
            /**
             * If no metric thresholds are explicitly provided with the use of this class then default to the ones from
             * the overall metric
             */
            this.metricThresholdList = Collections.unmodifiableList(metric.getMetricsThresholdList());
        }
        
        this.metricDisabled = metricDisabled;
        this.categoryOrder = metric.getCategoryOrder();
    }
    
    public Long getEntityId() {
        return entityId;
    }
    public abstract Long getMetricId();
    public abstract MonitoredEntityType getMonitoredEntityType();
    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }
    
    /**
     * Enabled when there is no disabled record or its flag is negative; a flag of 0 or above
     * disables the instance.
     */
    public boolean isEnabled() {
        return (metricDisabled == null || metricDisabled.getFlag() < 0);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * isDisabled guarantees metricDisabled is non-null before it is dereferenced here.
     */
    public boolean isDisabledByUser() {
        return isDisabled() && metricDisabled.isDisabledByUser();
    }

    /**
     * Returns null for an enabled instance, even when a disabled record carrying a reason is
     * present.
     */
    public String getDisabledReason() {
        return isDisabled() ? metricDisabled.getReason() : null;
    }
    
    @Override
    public boolean isCustomMetric() {
        return custom;
    }

    @Override
    public boolean isUserDefinedMetric() {
        return userDefined;
    }
    
    public boolean isOverridden() {
        return overridden;
    }
    
    @Override
    public boolean isThresholdSettingAllowed() {
        return metric.isThresholdSettingAllowed();
    }
    
    @Override
    public List<MetricThreshold> getMetricsThresholdList() {
        return this.metricThresholdList;
    }
    
    @Override
    public MetricThreshold[] getMetricsThresholds() {
        // Copies into a new array on each call, so changing the returned array does not alter the
        // list.
        return metricThresholdList.toArray(new MetricThreshold[metricThresholdList.size()]);
    }
    
    @Override
    public MetricThresholdCollection getMetricsThresholdCollection() {
        // Builds a new collection from the current list on every call.
        return new MetricThresholdCollection(this.metricThresholdList);
    }

    @Override
    public String getCategoryOrder() {
        return categoryOrder;
    }

    /**
     * Overrides the order copied from the definition; getCategory still comes from the definition.
     */
    public void setCategoryOrder(String categoryOrder) {
        this.categoryOrder = categoryOrder;
    }



    @Override
    public String getBranch() {
        return metric.getBranch();
    }


    @Override
    public String getCategory() {
        return metric.getCategory();
    }


    @Override
    public MetricLayer getLayer() {
        return metric.getLayer();
    }


    @Override
    public boolean isDisplayedInCategoryLayerChart() {
        return metric.isDisplayedInCategoryLayerChart();
    }


    @Override
    public boolean isDisplayedInSummaryLayerChart() {
        return metric.isDisplayedInSummaryLayerChart();
    }


    @Override
    public String getDescription() {
        return metric.getDescription();
    }


    @Override
    public String getDisplayName() {
        return metric.getDisplayName();
    }


    /**
     * Abstract here, unlike the other descriptive getters, so each subclass decides the value;
     * MetricDataResult.isStale multiplies it by 1000 to compare it with ages in milliseconds.
     */
    public abstract long getHeartbeat();


    @Override
    public String getInformationPage() {
        return metric.getInformationPage();
    }


    @Override
    public long getMaxY() {
        return metric.getMaxY();
    }


    @Override
    public MetricName getMetricName() {
        return metric.getMetricName();
    }

    @Override
    public Long getHash() {
        return metric.getHash();
    }

    @Override
    public MetricSource getMetricSource() {
        return metric.getMetricSource();
    }


    @Override
    public long getMinY() {
        return metric.getMinY();
    }

    @Override
    public String getName() {
        return metric.getName();
    }

    @Override
    public MetricSummaryType getSummaryTypeEnum() {
        return metric.getSummaryTypeEnum();
    }


    @Override
    public String getUnits() {
        return metric.getUnits();
    }


    @Override
    public boolean getScaleDataForDisplay() {
        return metric.getScaleDataForDisplay();
    }


    @Override
    public DataUnit getDataUnit() {
        return metric.getDataUnit();
    }


    @Override
    public boolean isPercent() {
        return metric.isPercent();
    }


    @Override
    public long getValueAxisThreshold() {
        return metric.getValueAxisThreshold();
    }

    /**
     * Only the first entry is checked: a null or empty list, or one whose first threshold has
     * level NONE, counts as having no thresholds. For thresholds passed in as an array, that first
     * entry is the one that sorts first by severity.
     */
    public boolean hasThresholds(){
        // Check if there is None.
        return (null != this.metricThresholdList) &&
                ! metricThresholdList.isEmpty() &&
                ( metricThresholdList.get(0).getAlarmLevel() != AlarmLevel.NONE);
    }

    @Override
    public boolean isMultiValueMetric() {
        return metric.isMultiValueMetric();
    }

    @Override
    public boolean isUsingUserDefinedCategory() {
        return metric.isUsingUserDefinedCategory();
    }

    @Override
    public String getReadableMetricId() {
        return metric.getReadableMetricId();
    }

    @Override
    public String getReadableCategoryId() {
        return metric.getReadableCategoryId();
    }

    /**
     * Uses getClass, so instances of different subclasses are never equal even when their fields
     * match; every field takes part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricInstance that = (MetricInstance) o;
        return overridden == that.overridden &&
                custom == that.custom &&
                userDefined == that.userDefined &&
                Objects.equals(metric, that.metric) &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(frequency, that.frequency) &&
                Objects.equals(metricDisabled, that.metricDisabled) &&
                Objects.equals(metricThresholdList, that.metricThresholdList) &&
                Objects.equals(categoryOrder, that.categoryOrder);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(metric, entityId, overridden, custom, userDefined, frequency, metricDisabled, metricThresholdList, categoryOrder);
    }
}
