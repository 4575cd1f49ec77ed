package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

/**
 * Callback for parameter changes. The callbacks run on the thread that made the update, so they
 * should return quickly.
 */
public interface ParameterChangeListener {
	/**
	 * Called after a repository-level parameter changes. newValue is the value that was stored.
	 */
	void onRepositoryParameterChange(Parameter parameter, ParameterValue newValue);

	/**
	 * Listens for parameter changes on a database
	 *
	 * @param databaseId
	 *            The database that had a parameter change
	 * @param parameter
	 *            The parameter that changed
	 * @param newValue
	 *            The new value of the parameter
	 */
	void onDatabaseParameterChange(Integer databaseId, Parameter parameter, ParameterValue newValue);

	/**
	 * Listens for parameter changes on a vsphere server
	 *
	 * @param vsphereServerId
	 *            The vsphere server that had a parameter change
	 * @param parameter
	 *            The parameter that changed
	 * @param newValue
	 *            The new value of the parameter
	 */
	void onVsphereParameterChange(Integer vsphereServerId, Parameter parameter, ParameterValue newValue);
}
