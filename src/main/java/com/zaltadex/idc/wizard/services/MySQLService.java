package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

import java.util.Map;

/**
 * Services for MySQL.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface MySQLService extends DatabaseService {

    /**
     * Determine the UUID of the server 
     * @param connectionProperties used to connect to the database
     * @return UUID of the server being targeted by connectionProperties
     */
    public String getUUID(ConnectionProperties connectionProperties);

    /** 
     * load the sql script from repo storage as a string without accessing a DB
     * @return sql script to create user for monitoring
     */
    public String loadCreateUserScript();

    /** get all of the database names for this server and all determine the state of the IDCDB in the list
     *
     * @param login login name the databases are retrieved for
     * @return A map of database names to state
     */
    public Map<String, DatabaseState> getDatabases(String login);

    /**
     * Run a create script against the DB being validated as the SysAdmin identified by creds encoded in connection properties
     * @param dbName database name to create in
     * @return results from running create
     */
    public DatabaseCreationTestResult testDatabaseCreation(final String dbName);

    // Upper limit for database name length.
    public int getMaximumDatabaseNameLength();

    // Redeclared from DatabaseService.
    @Override
    public boolean isReadOnly();

    /** determine whether or not that this user exists
     *
     * @param connectionProperties admin connection properties to DB being used
     * @param userConnectionProperties connection properties of the user whose existence is checked
     * @param isNew whether the user is a new user to be created
     * @return true if user exists, false if the user does not exist
     */
    public boolean isExistingUser(ConnectionProperties connectionProperties, ConnectionProperties userConnectionProperties, boolean isNew);
}
