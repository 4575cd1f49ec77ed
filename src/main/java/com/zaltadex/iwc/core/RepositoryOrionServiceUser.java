/*
 * Repository user with an optional account expiry; RepositoryManager grants ROLE_ORION without one
 * and ROLE_ORION_TEMP with one.
 */
package com.zaltadex.iwc.core;

import java.util.Date;

public class RepositoryOrionServiceUser extends RepositoryUser
{
    private Date accountExpirationTime;

    public Date getAcccountExpirationTime()
    {
        return accountExpirationTime;
    }

    public void setAcccountExpirationTime(Date accountExpirationTime)
    {
        this.accountExpirationTime = accountExpirationTime;
    }    
}
