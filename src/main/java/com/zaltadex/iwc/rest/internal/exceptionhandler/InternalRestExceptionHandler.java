/*
 * Turns exceptions thrown by the internal REST controllers into error responses. Each handler
 * picks an HTTP status, an ExceptionCode and a MessageSeverity and passes them, together with the
 * exception, to the inherited buildErrorResponse. Spring calls the handler whose declared
 * exception type matches the thrown exception. The handlers share no state beyond the PASSWORD
 * parameter name. Most mappings are fixed, but the data-integrity and heap-dump handlers choose a
 * code from the exception's cause or from its own code.
 */
package com.zaltadex.iwc.rest.internal.exceptionhandler;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.data.currentdefs.exceptions.TableVariableException;
import com.zaltadex.iwc.data.indexanalysis.exceptions.TableDoesNotExistException;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenAlreadyExistsException;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenDoesNotExistException;
import com.zaltadex.iwc.rest.common.RestExceptionHandler;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.options.domain.ClearCacheException;
import com.zaltadex.iwc.rest.internal.tokenauthentication.domain.JwtTokenParseException;
import com.zaltadex.iwc.sqlstatement.exceptions.SQLNamingException;
import com.zaltadex.iwc.user.exceptions.PasswordException;
import com.zaltadex.iwc.utils.domain.HeapDumpException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSAccessException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSInstallationException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSServerException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSUninstallException;
import com.telletix.dpa.rest.HttpStatus;

import java.security.cert.CertificateException;
import java.sql.DataTruncation;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import static com.zaltadex.ignite.common.exceptions.ExceptionCode.CLEAR_CACHE_FAILED;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.HEAP_DUMP_FAILED;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.HEAP_DUMP_NOT_RUN_CANNOT_CREATE_DIR;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.HEAP_DUMP_NOT_RUN_MISSING_LOGS;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.HEAP_DUMP_NOT_RUN_MISSING_MBEAN;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.ILLEGAL_ARGUMENT;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.INVALID_CERTIFICATE_FILE;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.REFRESH_TOKEN_UNREADABLE;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.TABLE_DOES_NOT_EXIST;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.TABLE_VARIABLE;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.TOKEN_ALREADY_EXISTS;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.TOKEN_DOES_NOT_EXIST;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.UAMS_ALREADY_INSTALLED;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.UAMS_CONNECTION_ERROR;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.UAMS_NOT_FOUND_ERROR;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.UAMS_NOT_INSTALLED;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.USER_PASSWORD_CHANGE_FAILED;
import static com.zaltadex.ignite.common.exceptions.ExceptionCode.VALUE_TOO_LONG;

/**
 * Applies only to controllers under com.zaltadex.iwc.rest.internal, so these mappings do not affect
 * other REST packages. Shared response building comes from RestExceptionHandler.
 */
@ControllerAdvice("com.zaltadex.iwc.rest.internal")
public class InternalRestExceptionHandler extends RestExceptionHandler {

    /**
     * Name under which handlePasswordException attaches the exception message as a context
     * parameter.
     */
    private static final String PASSWORD = "password";

    @ExceptionHandler(ClearCacheException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleClearCacheException(final ClearCacheException e) {
        // A failed cache clear is reported as a server-side failure: 500 with CLEAR_CACHE_FAILED.
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, CLEAR_CACHE_FAILED, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleDataIntegrityViolationException(final DataIntegrityViolationException e) {
        // Only a DataTruncation that is the immediate cause yields VALUE_TOO_LONG. A truncation
        // wrapped one level deeper, any other cause, or no cause at all (instanceof is false for
        // null) falls through to ILLEGAL_ARGUMENT. Both branches answer 400.
        if (e.getCause() instanceof DataTruncation) {
            return buildErrorResponse(HttpStatus.BAD_REQUEST, VALUE_TOO_LONG, MessageSeverity.ERROR, e);
        }
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ILLEGAL_ARGUMENT, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(HeapDumpException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleHeapDumpException(final HeapDumpException e) {
        // The exception carries its own code. The three HEAP_DUMP_NOT_RUN_* codes pass through
        // unchanged, and every other value, including HEAP_DUMP_FAILED itself, is reported as
        // HEAP_DUMP_FAILED. Every branch answers 500 with ERROR severity, so the client can tell
        // the cases apart only by the code.
        final ExceptionCode exceptionCode = e.getExceptionCode();
        switch (exceptionCode) {
            case HEAP_DUMP_NOT_RUN_MISSING_LOGS:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, HEAP_DUMP_NOT_RUN_MISSING_LOGS, MessageSeverity.ERROR, e);
            case HEAP_DUMP_NOT_RUN_CANNOT_CREATE_DIR:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, HEAP_DUMP_NOT_RUN_CANNOT_CREATE_DIR, MessageSeverity.ERROR, e);
            case HEAP_DUMP_NOT_RUN_MISSING_MBEAN:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, HEAP_DUMP_NOT_RUN_MISSING_MBEAN, MessageSeverity.ERROR, e);
            default:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, HEAP_DUMP_FAILED, MessageSeverity.ERROR, e);
        }
    }

    @ExceptionHandler(PasswordException.class)
    protected <T> ResponseEntity<RestResponse<T>> handlePasswordException(final PasswordException e) {
        // Besides the fixed code, the response carries the exception's message as a STRING context
        // parameter named by PASSWORD.
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, USER_PASSWORD_CHANGE_FAILED, MessageSeverity.ERROR,
                e, new DpaContextParameter(PASSWORD, ParameterType.STRING, e.getMessage()));
    }

    @ExceptionHandler(TableDoesNotExistException.class)
    protected<T> ResponseEntity<RestResponse<T>> handleSqlNameException(final TableDoesNotExistException e) {
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, TABLE_DOES_NOT_EXIST, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(JwtTokenParseException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleJwtTokenParseException(final JwtTokenParseException e) {
        // Any JwtTokenParseException is reported as REFRESH_TOKEN_UNREADABLE with status 422.
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, REFRESH_TOKEN_UNREADABLE,
                MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(TokenDoesNotExistException.class)
    protected<T> ResponseEntity<RestResponse<T>> handleTokenDoesNotExistException(final TokenDoesNotExistException e) {
        // An unknown token answers 400 here, not 404.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, TOKEN_DOES_NOT_EXIST, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(TokenAlreadyExistsException.class)
    protected<T> ResponseEntity<RestResponse<T>> handleTokenAlreadyExistsException(final TokenAlreadyExistsException e) {
        // Creating a token that already exists maps to 409 CONFLICT.
        return buildErrorResponse(HttpStatus.CONFLICT, TOKEN_ALREADY_EXISTS, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(SQLNamingException.class)
    protected<T> ResponseEntity<RestResponse<T>> handleSQLNamingException(final SQLNamingException e) {
        // Uses the one-argument buildErrorResponse from RestExceptionHandler, so the status, code
        // and severity for SQL naming errors are decided there rather than fixed in this class.
        return buildErrorResponse(e);
    }

    @ExceptionHandler(TableVariableException.class)
    protected<T> ResponseEntity<RestResponse<T>> handleTableVariableException(final TableVariableException e) {
        // This is the only handler here with INFO severity; the status is still 422.
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, TABLE_VARIABLE, MessageSeverity.INFO, e);
    }

    @ExceptionHandler(CertificateException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleCertificateException(CertificateException e) {
        // A java.security.cert.CertificateException maps to 400 with INVALID_CERTIFICATE_FILE.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, INVALID_CERTIFICATE_FILE, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(UAMSServerException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleUAMSServerException(UAMSServerException e) {
        // A UAMSServerException answers 404 with UAMS_NOT_FOUND_ERROR, whereas access failures
        // below answer 503.
        return buildErrorResponse(HttpStatus.NOT_FOUND, UAMS_NOT_FOUND_ERROR, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(UAMSAccessException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleUAMSAccessException(UAMSAccessException e) {
        // Access failures answer 503 SERVICE_UNAVAILABLE with UAMS_CONNECTION_ERROR.
        return buildErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, UAMS_CONNECTION_ERROR, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(UAMSInstallationException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleUAMSInstallationException(UAMSInstallationException e) {
        // Every installation failure is reported as UAMS_ALREADY_INSTALLED with 500, whatever the
        // exception's actual cause.
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, UAMS_ALREADY_INSTALLED, MessageSeverity.ERROR, e);
    }

    @ExceptionHandler(UAMSUninstallException.class)
    protected <T> ResponseEntity<RestResponse<T>> handleUAMSUninstallException(UAMSUninstallException e) {
        // Likewise, every uninstall failure is reported as UAMS_NOT_INSTALLED with 500.
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, UAMS_NOT_INSTALLED, MessageSeverity.ERROR, e);
    }
}
