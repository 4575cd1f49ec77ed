package com.zaltadex.iwc.rest.external.monitor;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

/**
 * The exception thrown when a monitor command contains neither a start nor a stop command.
 */
@DpaExceptionInfo(exceptionCode = ExceptionCode.INVALID_DB_MANAGEMENT_COMMAND, messageSeverity = MessageSeverity.ERROR,
        httpStatus = HttpStatus.BAD_REQUEST)
public class DpaInvalidDbManagementCommandException extends DpaException {
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 7934222277975210364L;
}
