package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricTestException;

/**
 * Handles operations related to testing custom queries entered by user.
 *
 */
public interface CustomMetricTestDao {
	
	/**
	 * Executes an ad hoc metric query. 
	 * @param monitoredDatabase Target monitored_database used to execute query
	 * @param querySql SQL being used for the ad hoc metric query
	 * @param queryTimeout Timeout for the query
	 * @param queryFrequency Frequency used for delta calculation queries.
	 * @param queryType Type of query being tested.
	 * @return Value of the query execution.
	 * @throws CustomMetricTestException Thrown if any errors executing the query.
	 */
	public Long runMetricQuery(MonitoredDatabase monitoredDatabase, String querySql, int queryTimeout, int queryFrequency, CustomMetricQueryType queryType) throws CustomMetricTestException;

}
