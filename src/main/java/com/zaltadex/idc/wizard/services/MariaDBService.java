package com.zaltadex.idc.wizard.services;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

/**
 * Services for MariaDB.
 *
 */
public interface MariaDBService extends DatabaseService {

    /**
     * Determine the UUID of the server 
     *
     * @return UUID of the server being targeted by connectionProperties
     */
    public String getUUID(ConnectionProperties connectionProperties);

    /** 
     * load the sql script from repo storage as a string without accessing a DB
     * @return sql script to create user for monitoring
     */
    public String loadCreateUserScript();

    /**
     * Redeclared from DatabaseService.
     */
    @Override
    public boolean isReadOnly();

    /** determine whether or not that this user exists
     * 
     * @param connectionProperties connection properties to DB being used to connect with login name
     * @param adminProperties admin connection properties to DB being used, can be null if using connection creds
     * @param useAdminConnection whether the admin connection is used
     * @return true if user exists, false if the user does not exist
     */
    public boolean isExistingUser(ConnectionProperties connectionProperties, ConnectionProperties adminProperties, boolean useAdminConnection);
}
