package com.zaltadex.ignite.common.security.sql;

/**
 * Whether the current user may run custom SQL. DISABLED means no SQL password is configured, so
 * no authentication takes place.
 */
public enum SQLSecurityStatus
{
    /**
     * AUTHENTICATED has no message or title key, so code that shows the status text has to handle
     * null keys.
     */
    AUTHENTICATED(null, null, false),
    AUTHENTICATION_REQUIRED("sqlauth.msg.required", "sqlauth.title.required", false),
    AUTHENTICATION_DENIED("sqlauth.msg.denied", "sqlauth.title.denied", false),
    /**
     * This is returned whenever no SQL password is configured, before the session or the password
     * is looked at.
     */
    AUTHENTICATION_DISABLED("sqlauth.msg.config", "sqlauth.title.config", false);

    private final String messageResourceKey;
    private final String titleResourceKey;
    private final boolean preventsAuthentication;

    SQLSecurityStatus(String messageResourceKey, String titleResourceKey, boolean preventsAuthentication)
    {
        this.messageResourceKey = messageResourceKey;
        this.titleResourceKey = titleResourceKey;
        this.preventsAuthentication = preventsAuthentication;
    }

    /**
     * Message bundle key of the text shown for the status; its argument is the path of the SQL
     * authentication file.
     */
    public String getMessageResourceKey()
    {
        return messageResourceKey;
    }

    public String getTitleResourceKey()
    {
        return titleResourceKey;
    }

    /**
     * True when the SQL password settings keep the user from authenticating; DISABLED asks for no password, so the
     * pages that run SQL go on (CustomMetricsController's database list as its test and save).
     */
    public boolean preventsAuthentication()
    {
        return preventsAuthentication;
    }
}
