package com.zaltadex.iwc.repository.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.repository.Repository;

/**
 * An exception to be thrown in the case when a Repository user does not have the necessary privileges to perform a certain action.
 */
public class InsufficientRepositoryPrivilegesException extends IgniteSecurityException {

    /**
     * Fixed so serialised instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 3663809050525475430L;

    /**
     * The Repository user whose privileges were insufficient.
     */
    private String repoUser;

    /**
     * Constructor.
     *
     * @param repository The Repository connection that is causing this exception.
     * @param operation  An extended message appended to the general error message indicating why this access was denied.
     */
    public InsufficientRepositoryPrivilegesException( Repository repository, String operation ) {
        // The repository must not be null; its user name is read here and again below, and the two
        // reads are assumed to agree.
        super( "The user " + repository.getUserName() + " does not have sufficient privileges to perform the following operation: " + operation );
        this.repoUser = repository.getUserName();
    }

    public String getRepositoryUser() {
        return this.repoUser;
    }

}
