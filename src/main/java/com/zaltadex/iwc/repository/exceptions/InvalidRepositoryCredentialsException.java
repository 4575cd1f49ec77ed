/*
 * Access failure raised when a supplied user name matches no owner, administrative, read-only or
 * custom Repository user. The name goes into the message and is also kept for getUserName.
 */
package com.zaltadex.iwc.repository.exceptions;

public class InvalidRepositoryCredentialsException extends RepositoryAccessException {

    private static final long serialVersionUID = -840387003482879996L;

    public InvalidRepositoryCredentialsException( final String userName ) {

        super( "The credentials provided [user=" + userName +
                "] for the Repository do not match the Repository owner or any administrative, read-only and custom users in the Repository.",
                userName );
    }
}
