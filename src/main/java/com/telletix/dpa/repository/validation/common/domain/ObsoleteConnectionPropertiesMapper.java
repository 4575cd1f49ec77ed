/*
 * Turns per-database repository creation properties into ConnectionProperties aimed at the
 * repository, for Oracle, SQL Server, Azure SQL Database and MySQL. Each public method builds a
 * new ConnectionProperties with its DatabaseType, copies connection fields and driver settings
 * into it, and sets the authentication scheme. SQL Server and Azure SQL Database share one private
 * lambda, so they differ only in the DatabaseType chosen. No state is kept between calls.
 */
package com.telletix.dpa.repository.validation.common.domain;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.MySqlRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.OracleRepositoryCreationProperties;
import com.telletix.dpa.repository.domain.ConnectionSchema;

import java.util.function.BiFunction;

/**
 * Utility class for creating ConnectionProperties given RepositoryCreationProperties
 */
public final class ObsoleteConnectionPropertiesMapper {

    /**
     * Only static members exist, so the private constructor stops anyone from creating an
     * instance.
     */
    private ObsoleteConnectionPropertiesMapper() {}

    /**
     * Create ConnectionProperties from repository creation properties.
     * @param properties oracleRepositoryCreationProperties
     * @return database connection properties
     */
    public static ConnectionProperties oracleConPropertiesMapperFromRepoProperties(OracleRepositoryCreationProperties properties) {
        ConnectionProperties connectionProperties = new ConnectionProperties(DatabaseType.ORACLE, ConnectionTarget.REPOSITORY);

        // With a TNS descriptor, the descriptor string is the whole connection target, so host,
        // port, service name and SID stay unset. Any other schema value takes the else branch.
        if (properties.getConnectionSchema() == ConnectionSchema.TNS_DESCRIPTOR) {
            connectionProperties.setOracleConnectionString(properties.getTnsDescriptor());
            connectionProperties.setAuthenticationScheme(AuthenticationSchema.TNS_DESCRIPTOR);
        } else {
            connectionProperties.setHost(properties.getHost());
            // The port is stored as text, so for example 1521 becomes "1521".
            connectionProperties.setPort(String.valueOf(properties.getPort()));
            connectionProperties.setServiceName(properties.getServiceName());
            // Both service name and SID are copied as returned, and the source properties decide
            // which of them is present.
            connectionProperties.setOracleSID(properties.getSid());
            connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
        }
        // Driver and additional properties are copied after the branch, so both Oracle paths carry
        // them.
        connectionProperties.setJdbcDriverProperties(properties.getJdbcDriverProperties());
        connectionProperties.setAdditionalProperties(properties.getAdditionalProperties());


        return connectionProperties;
    }

    /**
     * Fills in and returns the same object it is given rather than a new one. The caller must
     * create it first with the right DatabaseType, because nothing here sets or checks the type.
     */
    private static final BiFunction<ConnectionProperties, BaseSqlServerRepositoryCreationProperties, ConnectionProperties>
            baseSqlServerDbConPropertiesMapperFromRepoProperties = (connectionProperties, repoProperties) -> {

        connectionProperties.setHost(repoProperties.getHost());
        connectionProperties.setPort(String.valueOf(repoProperties.getPort()));
        connectionProperties.setJdbcDriverProperties(repoProperties.getJdbcDriverProperties());
        connectionProperties.setAdditionalProperties(repoProperties.getAdditionalProperties());
        connectionProperties.setDatabaseName(repoProperties.getDatabaseName());
        // These databases always use password authentication here. No descriptor-style scheme is
        // offered as it is for Oracle.
        connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);

        return connectionProperties;
    };

    /**
     * Create ConnectionProperties from repository creation properties.
     * @param properties sqlServerRepositoryCreationProperties
     * @return database connection properties
     */
    public static ConnectionProperties sqlServerConPropertiesMapperFromRepoProperties(BaseSqlServerRepositoryCreationProperties properties) {
        ConnectionProperties connectionProperties = new ConnectionProperties(DatabaseType.SQLSERVER, ConnectionTarget.REPOSITORY);
        return baseSqlServerDbConPropertiesMapperFromRepoProperties.apply(connectionProperties, properties);
    }

    /**
     * Create ConnectionProperties from repository creation properties.
     * @param properties sqlServerRepositoryCreationProperties
     * @return database connection properties
     */
    public static ConnectionProperties azureSqlDbConPropertiesMapperFromRepoProperties(BaseSqlServerRepositoryCreationProperties properties) {
        // Runs the same mapping as the SQL Server method, and only DatabaseType.AZURESQLDB sets it
        // apart.
        ConnectionProperties connectionProperties = new ConnectionProperties(DatabaseType.AZURESQLDB, ConnectionTarget.REPOSITORY);
        return baseSqlServerDbConPropertiesMapperFromRepoProperties.apply(connectionProperties, properties);
    }


    /**
     * Create ConnectionProperties from repository creation properties.
     * @param properties mySqlRepositoryCreationProperties
     * @return database connection properties
     */
    public static ConnectionProperties mySqlRepositoryPropertiesConnectionProperties(MySqlRepositoryCreationProperties properties) {
        // Copies the same fields and sets the same password scheme as the shared SQL Server
        // lambda, but the code is written out here for the MySQL properties type.
        ConnectionProperties connectionProperties = new ConnectionProperties(DatabaseType.MYSQL, ConnectionTarget.REPOSITORY);

        connectionProperties.setHost(properties.getHost());
        connectionProperties.setPort(String.valueOf(properties.getPort()));
        connectionProperties.setJdbcDriverProperties(properties.getJdbcDriverProperties());
        connectionProperties.setAdditionalProperties(properties.getAdditionalProperties());
        connectionProperties.setDatabaseName(properties.getDatabaseName());
        connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);

        return connectionProperties;
    }
}
