package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabases;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

import java.util.List;

/**
 * Services for an SQL Server.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface SQLServerService extends DatabaseService {

    // Whether the server accepts only Windows authentication.
    public boolean isServerWindowsAuthenticationOnly();

    /**
     * Gets the SQL Server databases to show in the combo box along with the database
     * state and whether each of the databases already existed.
     */
    public SQLServerDatabases getDatabases(String login);

    /**
     * Runs a test to determine whether the idc user can create a database.
     */
    public DatabaseCreationTestResult testDatabaseCreation(String databaseName,
                                                           String dataFilePath, String logFilePath);

    // Name of the connected SQL Server.
    public String getSQLServerName();

    // Upper limit for database name length.
    public int getMaximumDatabaseNameLength();

    // Overloads check the login through the current connection or through explicit current and
    // monitoring user connections.
    public boolean isExistingLogin(String loginName);

    public boolean isExistingLogin(ConnectionProperties currentProperties, ConnectionProperties monConnection, String username, final boolean isNewUser);

    public boolean isExistingUser(String userName);

    // Whether the target database is empty.
    public boolean isDatabaseEmpty();

    public boolean isDatabaseWritable();

    /**
     * load the sql script from repo storage as a string without accessing a DB
     *
     * @return sql script to create user for monitoring
     */
    public String loadCreateUserScript();

    // Lists availability group listeners reachable with the bean's connection settings.
    public List<AgListener> getAGListenerList(AbstractWizardPropertyBean bean);
}
