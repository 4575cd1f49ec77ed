/*
 * Outcome of a SYS connection attempt. The no-argument constructor marks success, and the
 * exception constructor marks failure and keeps the cause.
 */
package com.zaltadex.idc.wizard.domain.oracle;

public class SysConnectionTestResult {

	public boolean success = false;
	public Exception connectionError = null;

	public SysConnectionTestResult() {
		success = true;
	}

	public SysConnectionTestResult(Exception e) {
		success = false;
		connectionError = e;
	}

	public boolean connectionSucceeded() {
		return success;
	}

	public Exception getConnectionException() {
		return connectionError;
	}
}
