/*
 * Repository access exception for a wrong password; IgnitePasswordEncoder attaches it as the cause
 * of a BadCredentialsException.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;

public class InvalidPasswordException extends RepositoryAccessException {
    private static final long serialVersionUID = 4837394642988745222L;

    public InvalidPasswordException(final String message) {
        super(message);
    }
}
