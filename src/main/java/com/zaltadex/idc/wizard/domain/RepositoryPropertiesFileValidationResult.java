package com.zaltadex.idc.wizard.domain;

import java.io.IOException;

/**
 * Outcome of checking the repository properties file: whether it is valid, and the I/O error met
 * reading it, if any.
 */
public class RepositoryPropertiesFileValidationResult {

	private boolean valid;
	/**
	 * This is null unless an I/O error was recorded. Setting it leaves the valid flag unchanged.
	 */
	private IOException ioException;

	public RepositoryPropertiesFileValidationResult(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public IOException getIoException() {
		return ioException;
	}

	public void setIoException(IOException ioException) {
		this.ioException = ioException;
	}
}
