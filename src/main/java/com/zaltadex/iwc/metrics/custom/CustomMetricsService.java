/*
 * Declares the service operations for custom database metrics. They list metric properties and
 * categories and load, save, delete or name a metric by id. They also test-run a query or
 * wait-event metric against a monitored database and target, returning one Long value.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricException;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;

public interface CustomMetricsService extends IgniteService {

	List<CustomMetricProperties> getCustomDatabaseMetricProperties();
	
	CustomMetric getCustomMetric(String metricId) throws CustomMetricException;
	
	List<String> getMetricCategories();

	/**
	 * Takes queryType before interval, the reverse of the DAO's runMetricQuery parameter order, so
	 * callers passing both must map them carefully.
	 */
	Long runQueryMetricTest(MonitoredDatabase database, String query, int timeout, CustomMetricQueryType queryType, int interval, MetricsQueryTarget target)
			throws Exception;

	/**
	 * Test-runs a wait-time query for the named wait event against the given target and returns its value.
	 */
	Long runWaitMetricTest(MonitoredDatabase database, String waitName, int timeout, MetricsQueryTarget target)
			throws Exception;

	void saveMetric(CustomMetric metric) throws CustomMetricException;

	void deleteMetric(String metricId) throws CustomMetricException;

	String getMetricName(String metricId) throws CustomMetricException;
}
