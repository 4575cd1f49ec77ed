package com.zaltadex.iwc.repository.exceptions;

import com.zaltadex.ignite.common.utils.StringUtils;

/**
 * If a user logs into a server (likely locally), where the user is no longer authorized (because his or her account
 * is either deleted or disabled) to access application resources, this exception can be used communicate this error.
 */
public class UnknownRepositoryUserException extends RepositoryAccessException {

    private static final long serialVersionUID = -3169754477364017478L;
    private String userId;

    /**
     * Creates an exception, given that a user with the given name and ID does not exist in the repository.
     *
     * @param userId The ID of the user that has been logged in and whose ID does not exist in the user table of the repository.
     * @param userName The name of the user that is associated with the user ID and cannot be found.
     */
    public UnknownRepositoryUserException( final String userId, final String userName ) {

        // Without a user name with text, the message names only the ID, but the blank or null name
        // is still stored.
        super( StringUtils.hasText( userName ) ?
               "A Repository user with name [" + userName + "] and ID [" + userId
               + "] does not exist. This user may have been deleted." :
               "No Repository user exists with ID [" + userId
               + "]. This user may have been deleted." ,userName);

        this.userId = userId;
    }

    /**
     * Creates an exception, given that a user with the given ID does not exist in the repository.
     *
     * @param userId The ID of the user that has been logged in and whose ID does not exist in the user table of the repository.
     */
    public UnknownRepositoryUserException( final String userId ) {

        // Leaves the inherited userName null.
        super( "No Repository user exists with ID [" + userId
                + "]. This user may have been deleted." );

        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

}
