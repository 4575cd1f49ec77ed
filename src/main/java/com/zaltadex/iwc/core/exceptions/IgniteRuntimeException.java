package com.zaltadex.iwc.core.exceptions;

/**
 * Caused by user input and user actions, such as unsuccessfully
 * entering records to the UI, completing an unsupported action.
 *
 * These exceptions messages' should be visible strings which
 * are directly visible to users of the application as an error
 * message.
 */
public abstract class IgniteRuntimeException extends RuntimeException
		implements IgniteException {

	private static final long serialVersionUID = 1458141087692207429L;

	/**
	 * All constructors pass straight through, so the message given here is the text users see.
	 */
	public IgniteRuntimeException() {
		super();
	}

	public IgniteRuntimeException(String message) {
		super(message);
	}

	public IgniteRuntimeException(Throwable cause) {
		super(cause);
	}

	public IgniteRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
