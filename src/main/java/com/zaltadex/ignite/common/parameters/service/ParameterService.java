/*
 * Looks up a parameter value by name, either for the repository or for a given database id.
 */
package com.zaltadex.ignite.common.parameters.service;

import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

public interface ParameterService {
	ParameterValue getRepositoryParameterValueByName(String name);
	ParameterValue getDatabaseParameterValueByName(int databaseId, String name);
}
