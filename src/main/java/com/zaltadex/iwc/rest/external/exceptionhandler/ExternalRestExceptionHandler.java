/*
 * Maps four exception types, raised by REST controllers in the external package, to error
 * responses through the inherited buildErrorResponse. Each handler chooses an HTTP status, an
 * exception code and a severity. Two handlers also attach a context parameter that carries the
 * exception message. Three handlers answer 400 Bad Request; a certificate that is not trusted
 * answers 503.
 */
package com.zaltadex.iwc.rest.external.exceptionhandler;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupNameException;
import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupingException;
import com.zaltadex.iwc.rest.common.RestExceptionHandler;
import com.zaltadex.iwc.rest.external.license.LicenseRequestWithoutPerformanceException;
import com.telletix.dpa.connection.ssl.exceptions.CertificateNotTrustedException;
import com.telletix.dpa.rest.HttpStatus;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * The package argument limits this advice to controllers under com.zaltadex.iwc.rest.external,
 * which includes the license controller below.
 */
@ControllerAdvice("com.zaltadex.iwc.rest.external")
public class ExternalRestExceptionHandler extends RestExceptionHandler
{
    @ExceptionHandler(LicenseRequestWithoutPerformanceException.class)
    protected <T> ResponseEntity<com.zaltadex.iwc.rest.common.domain.response.RestResponse<T>> handleLicenseRequestWithoutPerformanceException(
            final LicenseRequestWithoutPerformanceException e)
    {
        // updateLicenseAllocation declares LicenseRequestWithoutPerformanceException, and this
        // handler turns it into a 400 response with the LICENSE_REQUEST_NO_PERFORMANCE code.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_REQUEST_NO_PERFORMANCE, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(InvalidDatabaseGroupNameException.class)
    protected <T> ResponseEntity<com.zaltadex.iwc.rest.common.domain.response.RestResponse<T>> handleInvalidDatabaseGroupNameException(
            final InvalidDatabaseGroupNameException e)
    {
        // The exception's message is used as the value of the databaseGroupName context parameter,
        // so the message text is what the response reports as the offending name.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, e,
                new DpaContextParameter("databaseGroupName", ParameterType.STRING, e.getMessage()));
    }

    @ExceptionHandler(InvalidDatabaseGroupingException.class)
    protected <T> ResponseEntity<com.zaltadex.iwc.rest.common.domain.response.RestResponse<T>> handleInvalidDatabaseGroupingException(
            final InvalidDatabaseGroupingException e)
    {
        // Same pattern as the group name handler, but the message is reported under the "database"
        // parameter name.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, e,
                new DpaContextParameter("database", ParameterType.STRING, e.getMessage()));
    }

    @ExceptionHandler(CertificateNotTrustedException.class)
    protected <T> ResponseEntity<com.zaltadex.iwc.rest.common.domain.response.RestResponse<T>> handleCertificateNotTrustedException(final CertificateNotTrustedException e)
    {
        // Unlike the other three handlers, this one answers 503 SERVICE_UNAVAILABLE rather than
        // 400.
        return buildErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, ExceptionCode.SSL_CERTIFICATE_NOT_TRUSTED, MessageSeverity.ERROR, e);
    }
}
