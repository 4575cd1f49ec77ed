/*
 * Authentication exception whose only constructor requires both a message and a cause.
 */
package com.zaltadex.iwc.security;

import org.springframework.security.core.AuthenticationException;

public class ManagerUserCredentialsException extends AuthenticationException {
    private static final long serialVersionUID = 6856992793472170708L;

    public ManagerUserCredentialsException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
