package com.zaltadex.iwc.security;

import org.springframework.security.core.AuthenticationException;

/**
 * This exception should be thrown when a search result is ambiguous and multiple matches for the
 * same user are found.
 * 
 */
public class AmbiguousUsernameException extends AuthenticationException {

	/**
	 * Fixed serial version to keep serialized form stable.
	 */
	private static final long serialVersionUID = 4922103336397304329L;
	private String username;

	/**
	 * Create AmbiguousUsernameException Exception
	 * @param username -
	 *            The name of the ambiguous attribute value
	 * @param cause -
	 *            The details of the cause of the exception
	 */
	public AmbiguousUsernameException(String username, Throwable cause) {
		// The username appears in the exception message.
		super("User " + username + " was found multiple times in directory.", cause);
		this.username = username;
	}

	/**
	 * Returns the username that caused the exception.
	 */
	public String getUsername() {
		return username;
	}
}
