package com.zaltadex.iwc.metrics.service;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.vsphere.metrics.service.VSphereMetricProviderService;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricInstanceService;
import com.zaltadex.iwc.metrics.domain.AlertableMetric;
import com.zaltadex.iwc.metrics.domain.Metric;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricThresholdCollection;
import com.zaltadex.iwc.metrics.domain.MetricThresholdOverrides;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

public class AlertableMetricsProvider {

	// required
	private VSphereMetricProviderService vSphereMetricProvider;
	private DatabaseMetricInstanceService databaseMetricProvider;
	private MetricPropertiesService metricPropertiesService;
	
	public void setVsphereMetricProvider(VSphereMetricProviderService vSphereMetricProvider) {
		this.vSphereMetricProvider = vSphereMetricProvider;
	}
	
	public void setDatabaseMetricProvider(DatabaseMetricInstanceService databaseMetricProvider) {
		this.databaseMetricProvider = databaseMetricProvider;
	}

	public void setMetricPropertiesService(
			MetricPropertiesService metricPropertiesService) {
		this.metricPropertiesService = metricPropertiesService;
	}
	
	
	// Metric categories
	
	public Collection<String> getMetricCategories() {
		// Case-insensitive ordering drops categories that differ only in case; the first spelling
		// seen is kept.
		Set<String> categories = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		List<AlertableMetric> alertableMetrics = getAlertableMetricList(null);
		for (AlertableMetric amc : alertableMetrics) { 
			categories.add(amc.getCategory());
		}
		
		return categories;
	}
	
	public String getMetricCategoryFromIdentifier(String metricIdentifier) {
		String category = null;
		
		// Identifiers look like "type|x|hash". Fewer than three parts throws
		// ArrayIndexOutOfBoundsException here only if the type matches; a non-numeric hash yields
		// null.
		String[] splits = metricIdentifier.split("\\|");
		MonitoredEntityType entityType = MonitoredEntityType.fromKey(splits[0]);
		if (entityType != null) {
			Long metricHash = null;
			try {
				metricHash = Long.parseLong(splits[2]);
			} catch (Exception e) {
			}
			
			if (metricHash != null) {
				// Types other than DATABASE are looked up among the vSphere metrics.
				if (entityType == MonitoredEntityType.DATABASE) {
					category = this.databaseMetricProvider.getMetricCategoryForHash(metricHash);
				} else {
					Metric metric = this.vSphereMetricProvider.getMetricByHash(metricHash);
					if (metric != null) {
						category = metric.getCategory();
					}
				}
			}
		}
		
		return category;
	}
	
	
	// Alertable metrics
	
	public List<AlertableMetric> getAlertableMetricList(String alertConfigurationIdentifier) {
		Long hashOfAlertConfiguration = null;
		// A malformed identifier leaves the hash null, so no metric is forced into the list.
		if (StringUtils.hasText(alertConfigurationIdentifier)) {
			try {
				String[] splits = alertConfigurationIdentifier.split("\\|");
				hashOfAlertConfiguration = Long.valueOf(splits[2]);
			} catch (Exception e) {
			}
		}
		
		MetricThresholdOverrides metricThresholdOverrides = this.metricPropertiesService.getMetricThresholdOverrides();
		
		List<AlertableMetric> alertableMetrics = new ArrayList<AlertableMetric>(); 
		
		// Database metrics are grouped by their standardized metric name across database types,
		//  since each metric may have multiple definitions and the thresholds are tracked on the
		//  standardized metric name.
		Map<DatabaseType, List<DatabaseMetric>>allDatabaseMetrics = this.databaseMetricProvider.getAllDatabaseMetrics();
		Map<MetricName, DatabaseMetricProperties> dMPropsMap = new HashMap<MetricName, DatabaseMetricProperties>();
		
		for (Map.Entry<DatabaseType, List<DatabaseMetric>> entry : allDatabaseMetrics.entrySet()) {
			
			DatabaseType databaseType = entry.getKey();
			for (DatabaseMetric databaseMetric : entry.getValue()) {
				
				MetricName metricName = databaseMetric.getMetricName();
				
				boolean addMetric = false;
				// The metric named by the alert configuration is always listed, whatever its
				// thresholds say.
				if (databaseMetric.getHash().equals(hashOfAlertConfiguration)) {
					addMetric = true;
				} else {
					
					// With no built-in thresholds, list the metric only if some override, default
					// or per entity, has values.
					if (!databaseMetric.getMetricsThresholdCollection().getThresholdsExist()) {
						if (metricThresholdOverrides.getHasThresholdsPrescribed(databaseMetric)) {
							// default values in the metric don't exist.  
							// there are overidden, mandatory default values configured for this metric
							addMetric = true;
						}
					} else {
						MetricThresholdCollection defaultThresholds = metricThresholdOverrides.getDefaultThresholdOverrides(databaseMetric);
						// With built-in thresholds, drop the metric only when the default override
						// exists and is empty.
						if (defaultThresholds == null || defaultThresholds.getThresholdsExist()) {
							// keep the metric unless its default thresholds have been overridden with empty values
							addMetric = true;
						}
					}
				}
				
				if (addMetric) {
					DatabaseMetricProperties dMProps = dMPropsMap.get(metricName);
					if (dMProps == null) {
						dMProps = new DatabaseMetricProperties(metricName, databaseMetric.getCategory());
						dMPropsMap.put(metricName, dMProps);
					}
					
					dMProps.addDatabaseMetric(databaseType, databaseMetric);
				}
			}
		}
		
		// add the unique db metrics
		for (Map.Entry<MetricName, DatabaseMetricProperties> entry : dMPropsMap.entrySet()) {
			
			DatabaseMetricProperties dMProps = entry.getValue();
			
			AlertableMetric amc = null;
			// Index 0 always exists, because an entry is created only when its first metric is
			// added.
			DatabaseMetric databaseMetric = dMProps.getDatabaseMetric(0);//assume always exist one dbMetric for a productType
			
			if (dMProps.isSingleDatabaseTypeMetric()) {
				// if this is a database type specific metric, don't set the name to the standardized name.  
				//  otherwise the existing thresholds won't show up for this alert config
				amc = new AlertableMetric(databaseMetric, dMProps.getDatabaseType(0));
			} else {
				amc = new AlertableMetric(dMProps.getMetricName(), dMProps.getCategory(), dMProps.getDatabaseTypes());
			}
			
			// Thresholds and override flags come from the first database type's metric and stand
			// for the whole group.
			amc.setMetricThresholdCollection(metricThresholdOverrides.getThresholdCollectionForMetric(databaseMetric));
			
			amc.setEntitySpecificThresholdOverridesExist(metricThresholdOverrides.getEntitySpecificThresholdOverridesExist(databaseMetric));
			
			alertableMetrics.add(amc);
		}
		
		// add vsphere metrics
		for (VSphereMetric vSphereMetric : this.vSphereMetricProvider.getAllMetrics()) {
			
			boolean addMetric = false;
			if (vSphereMetric.getHash().equals(hashOfAlertConfiguration)) {
				addMetric = true;
			} else {
				
				if (!vSphereMetric.getMetricsThresholdCollection().getThresholdsExist()) {
					if (metricThresholdOverrides.getHasThresholdsPrescribed(vSphereMetric)) {
						// default values in the metric don't exist.  
						// there are overidden, mandatory default values configured for this metric
						addMetric = true;
					}
				} else {
					MetricThresholdCollection defaultThresholds = metricThresholdOverrides.getDefaultThresholdOverrides(vSphereMetric);
					if (defaultThresholds == null || defaultThresholds.getThresholdsExist()) {
						// keep the metric unless its default thresholds have been overridden with empty values
						addMetric = true;
					}
				}
			}
			
			if (addMetric) {
				AlertableMetric amc = new AlertableMetric(vSphereMetric);
				amc.setMetricThresholdCollection(metricThresholdOverrides.getThresholdCollectionForMetric(vSphereMetric));
				amc.setEntitySpecificThresholdOverridesExist(metricThresholdOverrides.getEntitySpecificThresholdOverridesExist(vSphereMetric));
				alertableMetrics.add(amc);
			}
		}
		
		// sort the alert configurations 
		Collections.sort(alertableMetrics);
		
		return alertableMetrics;
	}

	
	// private helper classes
	
	/**
	 * Collects the set of DatabaseMetric instances with the same metric name across various 
	 * database types
	 */
	private class DatabaseMetricProperties {
	
		private MetricName metricName;
		private String category;
		// dbTypes and dbMetrics are filled in parallel, index by index
		private List<DatabaseType> dbTypes = new ArrayList<>(); 
		private List<DatabaseMetric> dbMetrics = new ArrayList<>();
		
        /**
         * The category is taken from the first metric added under this name.
         */
        DatabaseMetricProperties(MetricName metricName, String category) {
			super();
			this.metricName = metricName;
			this.category = category;
		}

		MetricName getMetricName() {
			return metricName;
		}

		String getCategory() {
			return category;
		}
		
		void addDatabaseMetric(DatabaseType db, DatabaseMetric m) {
			this.dbTypes.add(db);
			this.dbMetrics.add(m);
		}

		boolean isSingleDatabaseTypeMetric() {
			return this.dbTypes.size() == 1;
		}
		
		List<DatabaseType> getDatabaseTypes() {
			return dbTypes;
		}

		DatabaseType getDatabaseType(int index) {
			return dbTypes.get(index);
		}
		
		DatabaseMetric getDatabaseMetric(int index) {
			return dbMetrics.get(index);
		}
	}
}
