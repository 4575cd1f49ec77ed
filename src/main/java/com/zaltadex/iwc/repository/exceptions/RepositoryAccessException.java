package com.zaltadex.iwc.repository.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

/**
 * This is an abstract class which should be extended with other types of Exceptions related to
 * accessing the repository. It is defined as Abstract because the only exceptions related directly to
 * repository exceptions should be related to access. All other cases should manifest as a standard
 * SQLException or other such normal database/authorization exceptions which might not necessarily
 * relate directly back to Multiple Database Viewer.
 */
public abstract class RepositoryAccessException extends Exception implements IgniteException {

    /**
     * Checked exception: every subclass must be declared or caught by callers.
     */
    private static final long serialVersionUID = -3499604939208170389L;

    /**
     * If saved, the UserName with which the exception was generated
     */
    private String userName;

    /**
     * Constructor.
     * @param message Additional details about the accessFailure
     */
    public RepositoryAccessException( final String message ) {
        super( message );
    }

    /**
     * Constructor.
     * @param message Additional details about the accessFailure
     * @param userName The userName with which this exception occurred
     */
    public RepositoryAccessException( final String message, final String userName ) {
        super( message );
        this.userName = userName;
    }

    /**
     * Constructor
     * @param message Additional details about the exception.
     * @param cause The original cause of the exception.  This will be useful when an exception (such as an I/O exception) occurs during repository access.
     */
    public RepositoryAccessException( String message, Throwable cause ) {
        // Keeps the cause for stack traces but leaves userName null.
        super( message, cause );
    }
    
    public String getUserName() {
        return userName;
    }
}
