/*
 * Signals a failed Central authentication with a numeric error code, which getCode exposes and
 * getMessage appends to the text as " [errorCode: N]".
 */
package com.zaltadex.iwc.webservice.auth;

import org.springframework.security.core.AuthenticationException;

public class CentralAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;
	private int errorCode;

	public CentralAuthenticationException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + " [errorCode: " + errorCode + "]";
	}
}
