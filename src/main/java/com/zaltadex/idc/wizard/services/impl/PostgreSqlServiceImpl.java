/*
 * Supplies PostgreSQL-specific answers for the wizard's database service by extending
 * AbstractDatabaseService. Only two members carry logic. Connection-property validation checks the
 * port and then the database name, throwing on the first problem. The monitoring version check
 * compares against the minimum version from PostgreSqlVersionUtils. Every other member returns a
 * fixed value (false, null or 0) or has an empty body, and repositories are reported as
 * unsupported.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;

import org.apache.commons.lang3.StringUtils;

/**
 * PostgreSQL-related service to contain database-specific logic.
 */
public class PostgreSqlServiceImpl extends AbstractDatabaseService {

    @Override
    public DatabaseType getSupportedDatabaseType() {
        return DatabaseType.POSTGRESQL;
    }

    /**
     * Fixed at false. Together with isValidVersionForRepository returning false for any version,
     * this class never reports PostgreSQL as able to host a repository.
     */
    @Override
    public boolean supportsRepositories() {
        return false;
    }

    /**
     * Check that the port and database properties are present and that the port is numeric.
     */
    protected void validateConnectionPropertiesForDatabase(final ConnectionProperties connectionProperties) throws
            InvalidConnectionPropertyException {
        // StringUtils.isEmpty treats both null and "" as empty, so a missing port and a blank one
        // give the same error. Whitespace such as " " is not empty and goes on to the numeric
        // check.
        String port = connectionProperties.getPort();
        if (StringUtils.isEmpty(port)) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is empty");
        } else {
            try {
                // The parsed value is discarded because only the format is checked. "5432" and
                // "-1" pass, while "54a2" or " 5432" throw NumberFormatException and become the
                // non-numeric error. No port range is enforced here.
                Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
            }
        }

        // Checked after the port, so when both are bad the caller sees only the port error.
        String database = connectionProperties.getDatabaseName();
        if (StringUtils.isEmpty(database)) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_DATABASE, "database", "Database is empty");
        }
    }

    //TODO: require role membership and test connecting
    public boolean isValidAdminUser(final ConnectionProperties connectionProperties, final AbstractDatabaseValidationResult validationResult) {
        // Returns false for every input and leaves validationResult untouched.
        return false;
    }

    @Override
    public String getMachineName() {
          return null;
    }

    @Override
    public String getDatabaseIdentifierName() {
        return null;
    }

    /**
     * Both length limits report 0.
     */
    public int getMaximumUserNameLength() {
        return 0;
    }

    public int getMaximumPasswordLength() {
        return 0;
    }

    @Override
    protected String getAdminRoleName() {
        return null;
    }

    @Override
    public UserValidationResult validateRepositoryUser(final ConnectionProperties connectionProperties, final String username, String password, final boolean createNewAuthObject) {
        return null;
    }

    public void validateRepoUserDBPermissions(ConnectionProperties connectionProperties, String userName, String repoUserPassword, String databaseName, boolean createNewAuthObject, UserValidationResult userValidResults) {

    }

    @Override
    public boolean isExistingAuthObject(final ConnectionProperties connectionProperties, ConnectionProperties adminConnectionProperties, final String username, final boolean checkForRepositoryUser) {
        return false;
    }

    @Override
    public boolean isExistingAuthObject(final String username) {
        return false;
    }

    @Override
    public boolean isValidVersionForMonitoring(final DatabaseVersion databaseVersion, ConnectionProperties connectionProperties) {
        // Passes when the version equals or exceeds the minimum, so a server exactly at the
        // minimum is accepted. A null databaseVersion would throw NullPointerException here.
        return databaseVersion.equalsOrGreater(PostgreSqlVersionUtils.getMinSupportedVersion());
    }

    @Override
    public boolean isValidVersionForRepository(final DatabaseVersion databaseVersion) {
        // Rejects every version, whatever its value.
        return false;
    }

    public void initializeDatabaseForRepository(final RepositoryCreationProperties repositoryProperties, final WizardActionCollection actions) throws InvalidRepositoryPropertiesException {

    }

    public void initializeDatabaseForMonitoring(final MonitoredDatabaseRegistrationProperties dbRegistrationProperties, final WizardActionCollection actions) {

    }

    public void removeDatabaseMonitoringObjects(final MonitoredDatabaseUnregistrationProperties unReg, final WizardActionCollection actions) {

    }

    public HealthCheckResults runHealthChecks() {
        return null;
    }

    public String getSystemDatabaseForWizards() {
        return null;
    }

    @Override
    public String getSystemDatabase() {
        return null;
    }

}
