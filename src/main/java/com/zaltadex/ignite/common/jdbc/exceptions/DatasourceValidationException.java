/*
 * Exception built from a message, or a message plus cause. When it reaches
 * ConnectionExceptionTranslator with no SQLException for an ORACLE connection, it maps to
 * ORACLE_VERSION_NOT_SUPPORTED.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public class DatasourceValidationException extends IgniteRuntimeException {

    private static final long serialVersionUID = -802706862227644427L;

    public DatasourceValidationException(String message) {
        super(message);
    }

    public DatasourceValidationException(String message, Exception e) {
        super(message, e);
    }

}
