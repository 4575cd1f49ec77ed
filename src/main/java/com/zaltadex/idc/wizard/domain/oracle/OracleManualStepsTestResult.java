/*
 * Mutable record of which manual database setup checks passed. It holds five flags that stay false
 * until a setter marks them, plus a user validation result that stays null until set. It has no
 * logic of its own: callers fill it in step by step and read it back through the matching getters.
 */
package com.zaltadex.idc.wizard.domain.oracle;

import com.zaltadex.idc.wizard.domain.UserValidationResult;

public class OracleManualStepsTestResult {

	/**
	 * Each flag defaults to false, so a check that is never recorded reads as not done.
	 */
	private boolean igniteUserCreated = false;
	private boolean igniteUserUtlConPermissionsGranted = false;
	private boolean utlConCreated = false;
	private boolean synonymsCreated = false;
	private boolean igniteUserPermissionsGranted = false;
	/**
	 * Null until setUserValidationResult is called, so readers must allow for a missing result.
	 */
	private UserValidationResult userValidationResult;

	public OracleManualStepsTestResult() {
	}

	public boolean isIgniteUserCreated() {
		return igniteUserCreated;
	}

	public void setIgniteUserCreated(boolean igniteUserCreated) {
		this.igniteUserCreated = igniteUserCreated;
	}

	public boolean isIgniteUserUtlConPermissionsGranted() {
		return igniteUserUtlConPermissionsGranted;
	}

	public void setIgniteUserUtlConPermissionsGranted(boolean igniteUserUtlConPermissionsGranted) {
		this.igniteUserUtlConPermissionsGranted = igniteUserUtlConPermissionsGranted;
	}

	public boolean isUtlConCreated() {
		return utlConCreated;
	}

	public void setUtlConCreated(boolean utlConCreated) {
		this.utlConCreated = utlConCreated;
	}

	public boolean isSynonymsCreated() {
		return synonymsCreated;
	}

	public void setSynonymsCreated(boolean synonymsCreated) {
		this.synonymsCreated = synonymsCreated;
	}

	public boolean isIgniteUserPermissionsGranted() {
		return igniteUserPermissionsGranted;
	}

	public void setIgniteUserPermissionsGranted(boolean igniteUserPermissionsGranted) {
		this.igniteUserPermissionsGranted = igniteUserPermissionsGranted;
	}

	public UserValidationResult getUserValidationResult() {
		return userValidationResult;
	}

	public void setUserValidationResult(UserValidationResult userValidationResult) {
		this.userValidationResult = userValidationResult;
	}
}
