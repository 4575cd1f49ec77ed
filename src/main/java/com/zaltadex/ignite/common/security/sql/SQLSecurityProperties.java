package com.zaltadex.ignite.common.security.sql;

/**
 * The contents of the SQL authentication file: the password (in clear once read) that protects
 * custom SQL.
 */
public class SQLSecurityProperties
{
    private final String password;

    public SQLSecurityProperties(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean getPasswordExists()
    {
        // Null and empty both mean no password. The DAO already turns blank file values into null.
        return password != null && !password.isEmpty();
    }
}
