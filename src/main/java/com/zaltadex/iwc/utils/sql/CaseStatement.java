package com.zaltadex.iwc.utils.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a case...when...then construct in a SQL statement.
 */
public class CaseStatement {

	private String testValue;
	private String elseValue;
	private List<WhenThen> whenThenList = new ArrayList<WhenThen>();
	private boolean whenNullExists = false;
	
	/**
	 * Specify the CASE expression and ELSE path for this CaseStatement.
	 * @param testValue The CASE expression.
	 * @param elseValue The ELSE path or null if none is needed.
	 */
	public CaseStatement(String testValue, String elseValue) {
		this.testValue = testValue;
		this.elseValue = elseValue;
	}
	
	/**
	 * Add a new WHEN...THEN part to the CASE statement.
	 * <p>
	 * The order in which these are added will be maintained in the SQL.
	 * </p>
	 * @param when The string representing the WHEN expression.  Null is allowed and will be interpreted as WHEN NULL THEN <blah>
	 * @param then The string representing the THEN expression.
	 */
	public void addWhenThen(String when, String then) {
		// A null WHEN is only accepted as the first entry, so any WHEN NULL branch is always the
		// first in the list.
		if (when == null) {
			if (!whenThenList.isEmpty()) {
				throw new IllegalStateException("Null when must be first whenThen added");
			}
			whenNullExists = true;
		} 
		whenThenList.add(new WhenThen(when, then));
	}

	/**
	 * Determines if there is a 'WHEN NULL THEN <someValue>' statement in the statement.
	 * @return Whether the statement contains a 'WHEN NULL THEN <someValue>' statement.
	 */
	public boolean containsWhenNullCondition() {
		return whenNullExists;
	}
	
	/**
	 * Returns the CASE expression value (part between the CASE and WHEN statements).
	 * @return The value or null if none is present.
	 */
	public String getTestValue() {
		return testValue;
	}

	/**
	 * Returns the ELSE path value (part between the ELSE and END statements).
	 * @return The value or null if none is present.
	 */
	public String getElseValue() {
		return elseValue;
	}

	/**
	 * Returns the list of 'WHEN...THEN...' statements.
	 * <p>
	 * This is the internal list; modifications to it are reflected in the CaseStatement object.
	 * </p>
	 * @return The list (never null).
	 */
	public List<WhenThen> getWhenThens() {
		// Entries added through this list bypass the null-first check and do not update
		// whenNullExists.
		return whenThenList;
	}


	/**
	 * Defines a when/then clause of a SQL CASE statement.
	 */
	public class WhenThen {
		private String when;
		private String then;
		
		WhenThen(String when, String then) {
			this.when = when;
			this.then = then;
		}
		
		public String getWhen() {
			return when;
		}
		public String getThen() {
			return then;
		}
		
		public boolean isNullWhen() {
			return when == null;
		}
	}
	
}
