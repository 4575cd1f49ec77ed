/*
 * Wraps a database or vSphere metric as a row for showing alert thresholds. Each constructor sets
 * the entity type, the category and a display name with a bracketed suffix, then calls
 * buildMetricId to form a pipe-separated identifier. Warning and critical thresholds are copied in
 * afterwards from a MetricThresholdCollection, and getThresholdDisplayText renders them with an
 * optional note about entity-specific overrides. Instances sort case-insensitively by display
 * name.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;

import java.util.List;

public class AlertableMetric implements Comparable<AlertableMetric>
{
	// Display name with database type included, i.e. Logons [Oracle]
	private String displayName;
	private String metricIdentifier;
	private String category;

	private MonitoredEntityType monEntityType;
	private boolean entitySpecificThresholdOverridesExist=false;

	private MetricThreshold warningThreshold=null;
	private MetricThreshold criticalThreshold=null;

	/**
	 * Alertable DatabaseMetric
	 * 
	 * @param metric
	 * @param dbType
	 */
	public AlertableMetric(DatabaseMetric metric,DatabaseType dbType)
	{
		this.monEntityType = MonitoredEntityType.DATABASE;
		this.category = metric.getCategory();
		this.displayName = metric.getDisplayName() + " [" + dbType.getString() + "]";
		// The identifier combines the hash of the metric's MetricName with its display name, not
		// its raw name.
		buildMetricId(monEntityType,metric.getMetricName().getHash(),metric.getDisplayName());
	}

	/**
	 * Multi-Value DatabaseMetric
	 * 
	 * @param metricName
	 * @param categoryDisplayName
	 * @param dbTypes List of DatabaseType objects to display in name
	 */
	public AlertableMetric(MetricName metricName,String categoryDisplayName,List<DatabaseType> dbTypes) {
		this.monEntityType=MonitoredEntityType.DATABASE;
		this.category = categoryDisplayName;
		StringBuilder nameBuilder=new StringBuilder(metricName.getName());
		nameBuilder.append(" [");

		// everything but 'All'
		if (dbTypes.size()==(DatabaseType.values().length-1)) {
			nameBuilder.append("All Types");
		} else {
			nameBuilder.append(dbTypes.get(0));
			for (int i=1;i<dbTypes.size();i++)
			{
				nameBuilder.append(",").append(dbTypes.get(i));
			}
		}

		nameBuilder.append("]");
		this.displayName = nameBuilder.toString();
		buildMetricId(monEntityType,metricName.getHash(),metricName.getName());
	}

	/**
	 * Alertable Vsphere Metric
	 * 
	 * @param metric
	 */
	public AlertableMetric(VSphereMetric metric)
	{
		// The entity type comes from the metric itself. Only VSPHERE_VM gets "[Virtual Machine]",
		// and every other type is labeled "[ESX Host]".
		this.monEntityType = metric.getEntityType().getMonitoredEntityType();
		this.category = metric.getCategory();
        if (monEntityType == MonitoredEntityType.VSPHERE_VM)
        {
        	this.displayName = metric.getDisplayName() + " [Virtual Machine]";
        }
        else
        {
        	this.displayName = metric.getDisplayName() + " [ESX Host]";
        }
        buildMetricId(monEntityType,metric.getHash(),metric.getDisplayName());
	}

	/**
	 * Builds key|name|hash. For example, key K, name "Reads|Writes" and hash 42 give
	 * "K|Reads_Writes|42", so a name cannot add extra separators.
	 */
	private void buildMetricId(MonitoredEntityType monEntityType, Long hashValue, String metricName) {
		StringBuilder builder=new StringBuilder();
		builder.append(monEntityType.getKey()).append("|");
		// '|' is the separator, so replace it in metric names.
		builder.append(metricName.replaceAll("\\|","_"));
		builder.append("|").append(hashValue);
		this.metricIdentifier = builder.toString();
	}

	public String getCategory()
	{
		return this.category;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getMetricIdentifier()
	{
		return this.metricIdentifier;
	}

	public boolean isDatabaseMetric()
	{
		return (monEntityType == MonitoredEntityType.DATABASE);
	}

	public boolean getEntitySpecificThresholdOverridesExist()
	{
		return this.entitySpecificThresholdOverridesExist;
	}

    public void setEntitySpecificThresholdOverridesExist(boolean entitySpecificThresholdOverridesExist)
    {
        this.entitySpecificThresholdOverridesExist = entitySpecificThresholdOverridesExist;
    }

    /**
     * Keeps only the warning and critical thresholds; either may be null, and
     * getThresholdDisplayText reports that case.
     */
    public void setMetricThresholdCollection(MetricThresholdCollection thresholdCollection)
    {
    	this.warningThreshold = thresholdCollection.getWarningThreshold();
    	this.criticalThreshold = thresholdCollection.getCriticalThreshold();
    }

	public MetricThreshold getWarningThreshold()
	{
		return this.warningThreshold;
	}

	public MetricThreshold getCriticalThreshold()
	{
		return this.criticalThreshold;
	}

    /**
     * With both thresholds set and overrides on a database metric, this yields "Thresholds:
     * Warning <w>, Critical <c> (Database-specific threshold overrides exist)", where <w> and <c>
     * are the thresholds' textual representations. With neither set, it yields "Thresholds: Not
     * set".
     */
    public String getThresholdDisplayText()
    {
    	StringBuilder builder=new StringBuilder();
    	builder.append("Thresholds: ");

    	if ((warningThreshold == null) && (criticalThreshold == null))
    	{
    		builder.append("Not set");
    	}
    	else
    	{
	    	if (warningThreshold != null)
	    	{
	    		builder.append("Warning ").append(warningThreshold.getTextualRepresentation());
	    	}
	    	if (criticalThreshold != null)
	    	{
	    		if (warningThreshold != null)
	    		{
	    			builder.append(", ");
	    		}
	    		builder.append("Critical ").append(criticalThreshold.getTextualRepresentation());
	    	}
    	}

    	if (entitySpecificThresholdOverridesExist)
    	{
    		builder.append(" (");
            if (monEntityType == MonitoredEntityType.DATABASE)
            {
            	builder.append("Database");
            }
            else if (monEntityType == MonitoredEntityType.VSPHERE_VM)
            {
            	builder.append("VM");
            }
            else if (monEntityType == MonitoredEntityType.VSPHERE_VM)
            {
            	builder.append("ESX Host");
            }
            else
            {
            	builder.append("Entity");
            }
    		builder.append("-specific threshold overrides exist)");
    	}

    	return builder.toString();
    }

    /**
     * Compares the display name only, so two metrics with the same label give 0 even when their
     * identifiers differ.
     */
    @Override
    public int compareTo(AlertableMetric other)
    {
    	return displayName.compareToIgnoreCase(other.displayName);
    }
}
