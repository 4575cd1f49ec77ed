/*
 * Checked wrapper that createToken throws when token generation fails with a ParseException.
 */
package com.zaltadex.iwc.rest.internal.tokenauthentication.domain;

public class JwtTokenParseException extends Exception {

	private static final long serialVersionUID = -5680607937949416658L;

	public JwtTokenParseException(Throwable e) {
		super(e);
	}

}
