package com.zaltadex.idc.wizard.domain;

/**
 * Outcome of checking the SQL scripts a wizard step runs: whether they are valid, and the error
 * met reading them, if any.
 */
public class ScriptValidationResult {

	private boolean valid;
	/**
	 * This is null unless an error was recorded. Setting it leaves the valid flag as it was.
	 */
	private Exception scriptException;

	public ScriptValidationResult(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Exception getScriptException() {
		return scriptException;
	}

	public void setScriptException(Exception scriptException) {
		this.scriptException = scriptException;
	}
}
