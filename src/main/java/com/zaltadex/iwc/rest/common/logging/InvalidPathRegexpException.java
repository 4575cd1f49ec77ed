package com.zaltadex.iwc.rest.common.logging;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

/**
 * Thrown when a given URI matching pattern is not a valid regexp.
 */
@DpaExceptionInfo(
        exceptionCode = ExceptionCode.ILLEGAL_ARGUMENT,
        messageSeverity = MessageSeverity.ERROR,
        httpStatus = HttpStatus.BAD_REQUEST
)
public class InvalidPathRegexpException extends DpaException {

    private static final long serialVersionUID = 3662339356607508439L;

    /**
     * Constructor to wrap standard {@link java.util.regex.PatternSyntaxException}.
     */
    public InvalidPathRegexpException(Exception cause) {
        // No message or arguments are passed; the regexp error detail comes through the context
        // parameter that the caller adds.
        super(null, null, null, cause);
    }

}
