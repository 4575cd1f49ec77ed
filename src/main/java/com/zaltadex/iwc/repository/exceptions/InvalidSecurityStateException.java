/*
 * Access failure that carries only a caller-supplied message, so getUserName returns null.
 */
package com.zaltadex.iwc.repository.exceptions;

public class InvalidSecurityStateException extends RepositoryAccessException {

    private static final long serialVersionUID = 1701422882540147097L;

    public InvalidSecurityStateException( final String errorMessage ) {
        super( errorMessage );
    }

}
