package com.zaltadex.iwc.repository.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

/**
 * This exception should be thrown if the repository is not accessible for some reason.
 */
@Deprecated
public class RepositoryNotAccessibleException extends Exception implements IgniteException {

    private static final long serialVersionUID = -3630735713223590337L;

    /**
     * Always carries the same fixed message.
     */
    public RepositoryNotAccessibleException() {
        super("The Repository is not currently accessible.");
    }

}
