/*
 * Turns any exception raised during OAuth2 processing into a RestResponse error entity. The cause
 * chain is classified by OAuth2ExceptionTranslator, the resulting reason selects a DpaException
 * with an exception code and, where set here, an HTTP status, and handleDpaException adds no-cache
 * headers before RestResponseUtils builds the response. Token-related reasons use the project's
 * own InvalidTokenException rather than the Spring class of the same name.
 */
package com.zaltadex.iwc.security.oauth2.errorhandling;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.InvalidTokenException;
import com.zaltadex.iwc.rest.common.RestResponseUtils;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.telletix.dpa.rest.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.DefaultThrowableAnalyzer;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.error.WebResponseExceptionTranslator;
import org.springframework.security.web.util.ThrowableAnalyzer;

/**
 * Translates a failed OAuth2 request exception into a common response format.
 */
public class OAuth2WebResponseExceptionTranslator implements WebResponseExceptionTranslator<RestResponse<DpaException>>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2WebResponseExceptionTranslator.class);
    private static final ThrowableAnalyzer throwableAnalyzer = new DefaultThrowableAnalyzer();

    @Override
    public ResponseEntity<RestResponse<DpaException>> translate(Exception e)
    {
        // Only the message is logged, without the stack trace.
        LOGGER.error(e.getMessage());
        OAuth2FailureReason reason = OAuth2ExceptionTranslator.translate(throwableAnalyzer.determineCauseChain(e));
        switch (reason)
        {
            // INVALID_ACCESS_TOKEN and TOKEN_NOT_READABLE map to the same code, so clients cannot
            // tell them apart.
            case INVALID_ACCESS_TOKEN:
                return handleDpaException(new InvalidTokenException(ExceptionCode.INVALID_ACCESS_TOKEN));
            case ACCESS_TOKEN_EXPIRED:
                return handleDpaException(new InvalidTokenException(ExceptionCode.EXPIRED_ACCESS_TOKEN));
            case TOKEN_NOT_READABLE:
                return handleDpaException(new InvalidTokenException(ExceptionCode.INVALID_ACCESS_TOKEN));
            case INVALIDATED_ACCESS_TOKEN:
                return handleDpaException(new InvalidTokenException(ExceptionCode.INVALIDATED_ACCESS_TOKEN));
            case AUTHENTICATION_ERROR:
                return handleDpaException(new InvalidTokenException(ExceptionCode.UNABLE_AUTHENTICATE_WITH_ACCESS_TOKEN));
            // Access denied becomes 403 and an unsupported method 405; every other reason, UNKNOWN
            // included, becomes a general 500 error.
            case ACCESS_DENIED:
                return handleDpaException(new DpaException(ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, MessageSeverity.ERROR, HttpStatus.FORBIDDEN));
            case METHOD_NOT_SUPPORTED:
                return handleDpaException(new DpaException(ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.METHOD_NOT_ALLOWED));
            default:
                return handleDpaException(new DpaException(ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR));
        }
    }

    private ResponseEntity<RestResponse<DpaException>> handleDpaException(DpaException ex)
    {
        HttpHeaders headers = new HttpHeaders();
        // Both headers keep clients and proxies from caching the error response.
        headers.set(HttpHeaders.CACHE_CONTROL, "no-store");
        headers.set(HttpHeaders.PRAGMA, "no-cache");
        // Only 401 responses get a challenge header, for example "Bearer" followed by the reason
        // message.
        if (ex.getHttpStatus() == HttpStatus.UNAUTHORIZED)
        {
            headers.set(HttpHeaders.WWW_AUTHENTICATE, String.format("%s %s", OAuth2AccessToken.BEARER_TYPE, ex.getReason().getMessage()));
        }

        return RestResponseUtils.buildErrorResponse(ex, headers);
    }

}
