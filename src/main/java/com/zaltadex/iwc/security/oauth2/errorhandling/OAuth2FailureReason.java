/*
 * Failure categories produced by OAuth2ExceptionTranslator and switched on by
 * OAuth2WebResponseExceptionTranslator, each carrying a human-readable description.
 */
package com.zaltadex.iwc.security.oauth2.errorhandling;

/**
 * List of OAuth2 authentication and authorization problems.
 */
public enum OAuth2FailureReason
{
    UNKNOWN("Unknown."),
    TOKEN_NOT_READABLE("Cannot convert access token to JSON."),
    INVALID_ACCESS_TOKEN("Invalid access token."),
    ACCESS_TOKEN_EXPIRED("Access token expired."),
    INVALIDATED_ACCESS_TOKEN("Invalidated access token."),
    AUTHENTICATION_ERROR("Authentication object is missing in security context."),
    ACCESS_DENIED("Access denied."),
    METHOD_NOT_SUPPORTED("Method not supported.");

    private final String desc;

    OAuth2FailureReason(String desc)
    {
        this.desc = desc;
    }

    /**
     * Returns the description instead of the constant name, so logging ACCESS_DENIED prints
     * "Access denied."; name() still gives the constant.
     */
    @Override
    public String toString() 
    {
        return desc;
    }
}
