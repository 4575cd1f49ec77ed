package com.zaltadex.ignite.common.exceptions;

import com.telletix.dpa.rest.HttpStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes exception properties, which are being used by {@link DpaException}.<br>
 * Note: Although it is nowhere asserted that the this annotation must guarantee that
 * all properties have set values, it is strongly recommended to keep these properties
 * set to some meaningful value to ensure that exceptions describe the situation in a
 * descriptive manner.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DpaExceptionInfo {
    /**
     * A code of exception reason/cause.
     * @return exception code
     */
    ExceptionCode exceptionCode() default ExceptionCode.GENERAL_EXCEPTION;

    /**
     * HTTP status of the exception.
     * @return HTTP status of the exception.
     */
    HttpStatus httpStatus() default HttpStatus.INTERNAL_SERVER_ERROR;

    /**
     * Severity of the underlying exception.
     * @return message severity
     */
    MessageSeverity messageSeverity() default MessageSeverity.ERROR;
}
