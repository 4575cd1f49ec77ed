/*
 * Classifies an exception cause chain into an OAuth2FailureReason by searching for types in a
 * fixed priority: OAuth2Exception, then AuthenticationException, AccessDeniedException and
 * HttpRequestMethodNotSupportedException, with UNKNOWN when none is found. OAuth2 exceptions are
 * then told apart by type and message text, so messages thrown elsewhere, such as "Invalidated
 * access token" in CustomAccessTokenConverter, must keep the substrings matched here.
 */
package com.zaltadex.iwc.security.oauth2.errorhandling;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.DefaultThrowableAnalyzer;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.common.exceptions.UserDeniedAuthorizationException;
import org.springframework.security.web.util.ThrowableAnalyzer;
import org.springframework.web.HttpRequestMethodNotSupportedException;

public class OAuth2ExceptionTranslator
{
    private static final ThrowableAnalyzer throwableAnalyzer = new DefaultThrowableAnalyzer();

    /**
     * Analyze the exception cause chain to determine the reason of an OAuth2 failure.
     *
     * @param throwables exception cause chain
     * @return the reason of an OAuth2 failure
     */
    public static OAuth2FailureReason translate(Throwable[] throwables)
    {

        // Each search scans the whole chain, so an OAuth2Exception wins even if an
        // AuthenticationException comes earlier in the chain.
        OAuth2Exception oauth2Ex =
                (OAuth2Exception) throwableAnalyzer.getFirstThrowableOfType(OAuth2Exception.class, throwables);
        if (oauth2Ex != null)
        {
            return translateOAuth2Exception(oauth2Ex);
        }
        AuthenticationException authEx =
                (AuthenticationException) throwableAnalyzer.getFirstThrowableOfType(AuthenticationException.class, throwables);
        if (authEx != null)
        {
            return OAuth2FailureReason.AUTHENTICATION_ERROR;
        }
        AccessDeniedException accessEx =
                (AccessDeniedException) throwableAnalyzer.getFirstThrowableOfType(AccessDeniedException.class, throwables);
        if (accessEx != null)
        {
            return OAuth2FailureReason.ACCESS_DENIED;
        }
        HttpRequestMethodNotSupportedException httpEx =
                (HttpRequestMethodNotSupportedException) throwableAnalyzer.getFirstThrowableOfType(HttpRequestMethodNotSupportedException.class, throwables);
        if (httpEx != null)
        {
            return OAuth2FailureReason.METHOD_NOT_SUPPORTED;
        }
        return OAuth2FailureReason.UNKNOWN;
    }

    /**
     * Substrings are tested in order on a message that must not be null; for example, "Invalidated
     * access token" from CustomAccessTokenConverter gives INVALIDATED_ACCESS_TOKEN, and any other
     * InvalidTokenException message gives INVALID_ACCESS_TOKEN.
     */
    private static OAuth2FailureReason translateOAuth2Exception(Throwable oauth2Ex)
    {
        if (oauth2Ex instanceof InvalidTokenException)
        {
            InvalidTokenException invalidTokenEx = (InvalidTokenException) oauth2Ex;
            String msg = invalidTokenEx.getMessage();
            if (msg.contains("Access token expired"))
            {
                return OAuth2FailureReason.ACCESS_TOKEN_EXPIRED;
            }
            else if (msg.contains("Cannot convert access token"))
            {
                return OAuth2FailureReason.TOKEN_NOT_READABLE;
            }
            else if (msg.contains("Invalidated access token"))
            {
                return OAuth2FailureReason.INVALIDATED_ACCESS_TOKEN;
            }
            else
            {
                return OAuth2FailureReason.INVALID_ACCESS_TOKEN;
            }
        }
        else if (oauth2Ex instanceof UserDeniedAuthorizationException &&
                oauth2Ex.getMessage().contains("User is not authorized"))
        {
            // A UserDeniedAuthorizationException counts as access denied only with the converter's
            // "User is not authorized" text; other messages and other OAuth2Exception subtypes
            // give UNKNOWN.
            return OAuth2FailureReason.ACCESS_DENIED;
        }
        return OAuth2FailureReason.UNKNOWN;
    }
}
