/*
 * Access failure for a user who belongs to no Repository group; the name appears in the message
 * and is kept for getUserName.
 */
package com.zaltadex.iwc.repository.exceptions;

public class NoMatchingGroupsFoundException extends RepositoryAccessException {

    private static final long serialVersionUID = 4620764066141838023L;

    public NoMatchingGroupsFoundException( final String userName ) {

        super( "The user provided [" + userName +
               "] does not belong to any groups registered in the Repository.", userName );
    }
}
