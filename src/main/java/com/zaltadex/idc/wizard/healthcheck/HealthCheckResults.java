package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Container for the results of all of the health checks for a particular database.
 */
public class HealthCheckResults {

	private DatabaseType dbType;
	/**
	 * Categories are keyed by their description, so results iterate in description order and a
	 * repeated type replaces the earlier category.
	 */
	private SortedMap<String, HealthCheckCategory> categoryMap = new TreeMap<>();
	private int numFailedCategories = 0;

	public HealthCheckResults(DatabaseType dbType) {
		this.dbType = dbType;
	}

	/**
	 * Used internally by the DPA health check logic for database engines which maintain their health checks within a {@link HealthCheckCategory} object.
	 * @param category the category to add
	 */
	void addCategory(HealthCheckCategory category) {
		// The category should be fully populated first, because the failure count is read only
		// once, here.
		categoryMap.put(category.getCategoryType().toString(), category);

		// Count the number of failed categories as they're added
		if (category.getHasFailuresInCategory()) { numFailedCategories++; }
	}

	/**
	 * Returns the {@link DatabaseType} that these results are for.
	 * @return the database type
	 */
	public DatabaseType getDatabaseType() {
		return this.dbType;
	}

	/**
	 * Returns the number of {@link HealthCheckCategory}s that had one or more failed checks among their {@link HealthCheckParameter}s.
	 * @return The number of health check categories that failed one or more of their parameters
	 */
	public int getNumberOfFailedCategories() {
		return numFailedCategories;
	}

	/**
	 * Returns whether there were one or more health check parameters that did not meet the established database requirements.
	 * @return <code>true</code> if one or more health check parameters in at least one category failed; <code>false</code> otherwise.
	 */
	public boolean getHasFailures() {
		return (numFailedCategories > 0);
	}

	/**
	 * Returns a {@link List} of the {@link HealthCheckCategory} objects.
	 * @return the categories, ordered by description
	 */
	private List<HealthCheckCategory> getCategoryList() {
		return new ArrayList<HealthCheckCategory>(categoryMap.values());
	}

	/**
	 * Returns the {@link HealthCheckCategory} of the given type if it exists; otherwise, returns <code>null</code>.
	 * @param type the category type to look up
	 * @return the matching category, or <code>null</code>
	 */
	public HealthCheckCategory getCategory(HealthCheckCategoryType type) {
		return this.categoryMap.get(type.toString());
	}

	/**
	 * Returns all of the {@link HealthCheckCategory}s with at least one failed parameter.
	 * @return An array of the categories that includes at least one failed parameter
	 */
	public HealthCheckCategory[] getFailedCategories() {
		// As with parameters, a replaced failed category stays counted, which can leave null slots
		// at the end of this array.
		HealthCheckCategory[] returnCategories = new HealthCheckCategory[numFailedCategories];
		List<HealthCheckCategory> allCategories = this.getCategoryList();
		int fail_i = 0;
		for (int i=0; i<allCategories.size(); i++) {
			HealthCheckCategory thisCategory = allCategories.get(i);
			if (thisCategory.getHasFailuresInCategory()) {
				returnCategories[fail_i] = thisCategory;
				fail_i++;
			}
		}
		return returnCategories;
	}

	/**
	 * Returns all of the {@link HealthCheckCategory}s.
	 * @return An array of all of the categories.
	 */
	public HealthCheckCategory[] getAllCategories() {
		List<HealthCheckCategory> allCategories = this.getCategoryList();
		return allCategories.toArray(new HealthCheckCategory[allCategories.size()]);
	}

	/**
	 * Returns all of the {@link HealthCheckParameter}s that failed in any of the {@link HealthCheckCategory}s.
	 * @return An array of health check parameters that did not meet the requirements.
	 */
	public HealthCheckParameter[] getFailedParameters() {
		// Failures are collected category by category in description order, and within each
		// category in name order.
		List<HealthCheckParameter> failedParams = new ArrayList<>();
		HealthCheckCategory[] failedCategories = getFailedCategories();
		for (int i=0; i<failedCategories.length; i++) {
			HealthCheckParameter[] thisParams = failedCategories[i].getFailedParameters();
			for (int p_i=0; p_i<thisParams.length; p_i++) {
				failedParams.add(thisParams[p_i]);
			}
		}
		return failedParams.toArray(new HealthCheckParameter[failedParams.size()]);
	}

}
