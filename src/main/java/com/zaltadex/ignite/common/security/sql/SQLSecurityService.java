package com.zaltadex.ignite.common.security.sql;

import com.zaltadex.iwc.web.data.UserSession;

/**
 * Decides whether a user session may run custom SQL. Without a configured SQL password
 * authentication is disabled; otherwise a session is authenticated once the password was given.
 */
public class SQLSecurityService
{
    private SQLSecurityDao sqlSecurityDao;

    public void setSqlSecurityDao(SQLSecurityDao sqlSecurityDao)
    {
        this.sqlSecurityDao = sqlSecurityDao;
    }

    public SQLSecurityStatus getAuthenticationStatus(UserSession userSession)
    {
        // The file is read on every call, so a changed password takes effect without a restart.
        if (!sqlSecurityDao.getSecurityProperties().getPasswordExists())
        {
            return SQLSecurityStatus.AUTHENTICATION_DISABLED;
        }
        // A null session is never authenticated.
        return userSession != null && userSession.getLastSqlAuthentication() != null
            ? SQLSecurityStatus.AUTHENTICATED : SQLSecurityStatus.AUTHENTICATION_REQUIRED;
    }

    /**
     * Checks the password; a match marks the session authenticated.
     */
    public SQLSecurityStatus authenticate(UserSession userSession, String password)
    {
        SQLSecurityProperties properties = sqlSecurityDao.getSecurityProperties();
        if (!properties.getPasswordExists())
        {
            return SQLSecurityStatus.AUTHENTICATION_DISABLED;
        }
        // The match is exact and case-sensitive. A null session or a null password gives DENIED.
        if (userSession != null && properties.getPassword().equals(password))
        {
            // The time stored here is what getAuthenticationStatus checks for.
            userSession.setLastSqlAuthentication(System.currentTimeMillis());
            return SQLSecurityStatus.AUTHENTICATED;
        }
        return SQLSecurityStatus.AUTHENTICATION_DENIED;
    }
}
