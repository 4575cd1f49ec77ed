package com.zaltadex.idc.wizard.domain;

import com.zaltadex.ignite.common.database.DatabaseType;

/*
 * Contains the results of a check as to whether a repository may be upgraded or not. These tests only pertain to a check of the 
 * repository elements and do not pertain to any managed databases or monitoring users.
 */
public class RepositoryUpgradeReadyTestResult extends AbstractDatabaseValidationResult {
	/**
	 * Adds nothing to the base result; having its own type tells upgrade readiness results apart
	 * from other validation results.
	 */
	public RepositoryUpgradeReadyTestResult(DatabaseType databaseType) {
		super(databaseType);
	}
}
