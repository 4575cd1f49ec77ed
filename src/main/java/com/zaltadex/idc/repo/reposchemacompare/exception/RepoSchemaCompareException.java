/*
 * Checked exception that wraps a cause, optionally with a message; the comparison service throws
 * it when the schema scripts cannot be read.
 */
package com.zaltadex.idc.repo.reposchemacompare.exception;

public class RepoSchemaCompareException extends Exception {

    private static final long serialVersionUID = 3604095053348256715L;

    public RepoSchemaCompareException(final Throwable cause) {
        super(cause);
    }

    public RepoSchemaCompareException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
