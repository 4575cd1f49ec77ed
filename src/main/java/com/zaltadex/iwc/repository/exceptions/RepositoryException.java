/*
 * Unchecked wrapper that lets checked repository exceptions propagate without throws clauses; the
 * original exception is kept as the cause.
 */
package com.zaltadex.iwc.repository.exceptions;

public class RepositoryException extends RuntimeException {
    private static final long serialVersionUID = 536354452748870497L;

    public RepositoryException( RepositoryNotAccessibleException cause ) {
        super( cause );
    }
    public RepositoryException(RepositoryAccessException cause) { super( cause );}
}
