package com.zaltadex.idc.wizard.healthcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>
 * <strong>INTERNAL USE ONLY</strong>
 *
 * A category, or section, of health check parameters from a database server, for display in the Setup Wizard to indicate optimization steps that should be taken in the infrastructure in order to improve the usefulness of monitoring or system performance.
 *
 * The constructor is not public; instances should only be created by {@link DatabaseHealthCheck} classes which have access to the database settings.
 */
public class HealthCheckCategory {

	/**
	 * Parameters are kept in a map keyed by name, so adding a second parameter with the same name
	 * replaces the first.
	 */
	private HealthCheckCategoryType type;
	private SortedMap<String, HealthCheckParameter> paramMap = new TreeMap<>();
	/**
	 * Incremented on every failed add and never decremented, so a replaced failed parameter stays
	 * counted.
	 */
	private int numFailedParams = 0;

	/**
	 * Internal-use-only constructor
	 * @param type the type of this category
	 */
	HealthCheckCategory(final HealthCheckCategoryType type) {
		this.type = type;
	}

	/**
	 * Internal-use-only method to add parameters to this category.
	 * @param param the new parameter.
	 */
	void addParameter(HealthCheckParameter param) {
		// The failure count assumes names are unique; a duplicate name leaves the count higher
		// than the number of failed entries.
		paramMap.put(param.getName(), param);

		// Count failed parameters as they're added
		if (!param.passedCheck()) { numFailedParams++; }
	}

	/**
	 * Returns the {@link HealthCheckCategoryType}.
	 * @return the type of this category
	 */
	public HealthCheckCategoryType getCategoryType() {
		return this.type;
	}

	/**
	 * Returns whether or not this category failed one or more health check {@link HealthCheckParameter}s.
	 * @return <code>true</code> if one or more parameters in this category failed; <code>false</code> otherwise.
	 */
	public boolean getHasFailuresInCategory() {
		return (numFailedParams > 0);
	}

	/**
	 * Returns the number of health check {@link HealthCheckParameter}s that failed in this category.
	 * @return number of parameters in this category that failed.
	 */
	public int getNumberOfFailures() {
		return numFailedParams;
	}

	/**
	 * Returns a list of all parameters in this category.
	 * @return the parameters, ordered by name
	 */
	private List<HealthCheckParameter> getParameterList() {
		return new ArrayList<HealthCheckParameter>(paramMap.values());
	}

	/**
	 * Returns all of the {@link HealthCheckParameter}s in this category that did not meet the requirements.
	 * @return An array of parameters that failed health checks in this category
	 */
	public HealthCheckParameter[] getFailedParameters() {
		// The array is sized from the running count, so duplicate names can leave null slots at
		// the end of it.
		HealthCheckParameter[] returnParams = new HealthCheckParameter[numFailedParams];
		List<HealthCheckParameter> allParams = this.getParameterList();
		int fail_i = 0;
		// Iteration follows the name order of the sorted map, so failures come back sorted by
		// name.
		for (int i=0; i<allParams.size(); i++) {
			HealthCheckParameter thisParam = allParams.get(i);
			if (!thisParam.passedCheck()) {
				returnParams[fail_i] = thisParam;
				fail_i++;
			}
		}
		return returnParams;
	}

	/**
	 * Returns all of the {@link HealthCheckParameter}s in this category.
	 * @return An array of all parameters in this category.
	 */
	public HealthCheckParameter[] getAllParameters() {
		List<HealthCheckParameter> allParams = this.getParameterList();
		return allParams.toArray(new HealthCheckParameter[allParams.size()]);
	}

}
