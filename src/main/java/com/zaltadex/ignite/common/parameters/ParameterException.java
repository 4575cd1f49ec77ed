package com.zaltadex.ignite.common.parameters;

/**
 * Base of the parameter errors. Unchecked, so reading a parameter value needs no try block.
 */
public class ParameterException extends RuntimeException {

	private static final long serialVersionUID = -5022379013722036411L;

	public ParameterException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so its stack trace reaches the caller with the
	 * message.
	 */
	public ParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
