/*
 * Converts in both directions between the setup wizard's property beans and connection settings on
 * one side, and the per-database-type property objects made by builder classes on the other.
 * Wizard beans go out through toDatabaseProperties and toDatabaseRegistrationProperties. Stored
 * properties come back through toMonDbRegistrationProperties and toMonDbUnregistrationProperties,
 * which both run setAbstractWizardBeanProperties and then setDbSpecificProperties. Connection
 * settings become either full database properties or lighter connection properties, each chosen by
 * a switch on the database type that throws for any type without a branch. Port text becomes an
 * int through tryParse in most branches, and every branch gets its deployment location from
 * getDbDeploymentLocationType. The three injected services must be set before the instance methods
 * that use them; the static conversions need none of them.
 */
package com.zaltadex.idc.wizard.converter;

import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.domain.Version;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.database.dao.DatabaseGroupDao;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.database.mariadb.properties.domain.builder.MariaDBDatabasePropertiesBuilder;
import com.telletix.dpa.database.mariadb.validation.connection.domain.builder.MariaDBDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.mysql.properties.domain.MySqlDatabaseProperties;
import com.telletix.dpa.database.mysql.properties.domain.builder.MySqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.mysql.validation.connection.domain.builder.MySqlDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.oracle.properties.domain.builders.OracleDatabasePropertiesBuilder;
import com.telletix.dpa.database.oracle.validation.connection.domain.builders.OracleDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.postgres.properties.domain.PostgreSqlDatabaseProperties;
import com.telletix.dpa.database.postgres.properties.domain.builders.PostgreSqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.postgres.validation.connection.domain.builders.PostgreSqlDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.sqlserver.properties.SqlServerPropertiesUtils;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.builders.SqlServerDatabasePropertiesBuilder;
import com.telletix.dpa.database.sqlserver.validation.connection.domain.builders.SqlServerDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.sybase.properties.domain.SybaseDatabaseProperties;
import com.telletix.dpa.database.sybase.properties.domain.builders.SybaseDatabasePropertiesBuilder;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardDomainObjectsConverter {

    /**
     * Used only by tryParse, to log port text that is not a number.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WizardDomainObjectsConverter.class);
    /**
     * Read once, when the class loads, from the system property. Only a case-insensitive "true"
     * gives true; any other value, or no property at all, gives false. It is read only when
     * toDatabaseProperties is asked for the default SQL Server driver. There, true selects the
     * jTDS driver class and false selects the MS_SQL one.
     */
    public final static boolean USE_JTDS_SS_DRIVER = Boolean.parseBoolean(System
            .getProperty("com.zaltadex.ignite.jdbc.sqlserver.useJtdsDriver", "false"));

    /**
     * Used only by toMonDbRegistrationProperties, to resolve a non-zero database group id to its
     * name, so it must be set before that call.
     */
    private RepositoryManagementService repositoryManagementService;
    /**
     * Used only by toMonDbRegistrationProperties, which fetches every alert group from it and
     * keeps those whose ids were stored; it must be set before that call.
     */
    private AlertGroupService alertGroupService;
    /**
     * Used only by toDatabaseRegistrationProperties, to turn the bean's database group name into
     * an id. When the bean has no group, the DAO is not called.
     */
    private DatabaseGroupDao databaseGroupDao;

    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    public void setAlertGroupService(AlertGroupService alertGroupService) {
        this.alertGroupService = alertGroupService;
    }

    public void setDatabaseGroupDao(DatabaseGroupDao databaseGroupDao) {
        this.databaseGroupDao = databaseGroupDao;
    }

    /**
     * Same as the two-argument form with a null certificate, so the nested database properties
     * carry no certificate.
     */
    public DatabaseRegistrationProperties toDatabaseRegistrationProperties(AbstractWizardPropertyBean bean) {
        return toDatabaseRegistrationProperties(bean, null);
    }

    /**
     * Builds full database properties from connection settings, but only for PostgreSQL, SQL
     * Server, Oracle and Sybase; any other type throws IllegalArgumentException. Unlike the
     * bean-based overload, it sets no id, version or edition, and it takes the driver class name
     * and certificate from the connection settings. A blank or non-numeric port becomes 0 through
     * tryParse.
     */
    public DatabaseProperties toDatabaseProperties(ConnectionProperties connectionProperties) {
        DatabaseType databaseType = connectionProperties.getDatabaseType();
        switch (databaseType) {
        case POSTGRESQL:
            // getAuthenticationScheme must return a non-null value here, because toString is
            // called on it; the same holds in every branch of this switch.
            PostgreSqlDatabasePropertiesBuilder builder = new PostgreSqlDatabasePropertiesBuilder()
                    .withDatabaseName(connectionProperties.getDatabaseName()).withHost(connectionProperties.getHost())
                    .withPort(tryParse(connectionProperties.getPort()))
                    .withSslMode(connectionProperties.getSslMode())
                    .withCertificate(connectionProperties.getCertificate())
                    .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                    .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                    .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                    .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                    .withJdbcDriverClassName(connectionProperties.getJdbcDriverClassName());

            // Credentials are added after the chain because they may be absent; with null
            // credentials, no monitoring user or password is set on the builder.
            setBuilderCredentials(builder, connectionProperties);

            return builder.build();

        case SQLSERVER:
            // Besides the common fields, SQL Server also carries the gMSA flag. The host is passed
            // as given, without the split into address and instance name that
            // toDatabaseConnectionProperties performs.
            SqlServerDatabasePropertiesBuilder sqlbuilder = new SqlServerDatabasePropertiesBuilder()
                    .withHost(connectionProperties.getHost()).withPort(tryParse(connectionProperties.getPort()))
                    .withSslMode(connectionProperties.getSslMode())
                    .withCertificate(connectionProperties.getCertificate())
                    .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                    .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                    .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                    .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                    .withJdbcDriverClassName(connectionProperties.getJdbcDriverClassName())
                    .withIsGmsaAuth(connectionProperties.isGmsaAuth());

            setBuilderCredentials(sqlbuilder, connectionProperties);

            return sqlbuilder.build();

        case ORACLE:
            // Oracle is addressed by service name and SID instead of a database name, and both are
            // passed through as the connection settings hold them.
            OracleDatabasePropertiesBuilder oraclebuilder = new OracleDatabasePropertiesBuilder()
                    .withServiceName(connectionProperties.getServiceName())
                    .withSid(connectionProperties.getOracleSID())
                    .withHost(connectionProperties.getHost()).withPort(tryParse(connectionProperties.getPort()))
                    .withSslMode(connectionProperties.getSslMode())
                    .withCertificate(connectionProperties.getCertificate())
                    .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                    .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                    .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                    .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                    .withJdbcDriverClassName(connectionProperties.getJdbcDriverClassName());

            setBuilderCredentials(oraclebuilder, connectionProperties);

            return oraclebuilder.build();
        case SYBASE:
            // Sybase takes the same common fields as PostgreSQL, including a database name, but
            // sets nothing specific to the type.
            SybaseDatabasePropertiesBuilder sybasebuilder = new SybaseDatabasePropertiesBuilder()
                    .withHost(connectionProperties.getHost()).withPort(tryParse(connectionProperties.getPort()))
                    .withDatabaseName(connectionProperties.getDatabaseName())
                    .withSslMode(connectionProperties.getSslMode())
                    .withCertificate(connectionProperties.getCertificate())
                    .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                    .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                    .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                    .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                    .withJdbcDriverClassName(connectionProperties.getJdbcDriverClassName());

            setBuilderCredentials(sybasebuilder, connectionProperties);

            return sybasebuilder.build();
        // Reached by every type without a branch above, MySQL and MariaDB included.
        default:
            throw new IllegalArgumentException("Converter for database type " + databaseType
                    + " from connection properties not implemented.");
        }
    }

    /**
     * Copies the username into the monitoring user and copies the password as given. With no
     * credentials it does nothing and leaves the builder's own defaults. The overload for
     * connection-properties builders sets a plain username instead of a monitoring user.
     */
    private static void setBuilderCredentials(DatabasePropertiesBuilder builder, ConnectionProperties connectionProperties) {
        Credentials credentials = connectionProperties.getCredentials();
        if (credentials != null) {
            builder.withMonitoringUser(credentials.getUsername());
            builder.withPassword(credentials.getPassword());
        }
    }

    /**
     * Builds full database properties from a wizard bean, using one builder per type for
     * PostgreSQL, SQL Server, Oracle, Sybase, MySQL and MariaDB; other types throw
     * IllegalArgumentException. The certificate comes from the argument, not from the bean. Each
     * password is turned from a String into a char[], and a null password stays null.
     */
    public DatabaseProperties toDatabaseProperties(AbstractWizardPropertyBean bean, String certificate,
            boolean useDefaultDriver) {

        DatabaseType databaseType = bean.getDatabaseType();
        switch (databaseType) {
        case POSTGRESQL:
            // When the bean has no database version, this chain passes new VersionImpl("") rather
            // than null; Sybase, MySQL and MariaDB do the same. PostgreSQL, Sybase and SQL Server
            // pass getDatabaseName, while Oracle uses its own Oracle-specific name.
            return new PostgreSqlDatabasePropertiesBuilder().withDatabaseName(bean.getDatabaseName())
                    .withId(bean.getDatabaseID()).withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withMonitoringUser(bean.getMonitoringUser())
                    .withPassword(Optional.ofNullable(bean.getMonitoringPassword()).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withVersion(new VersionImpl(Optional.ofNullable(bean.getDatabaseVersion())
                            .map(Version::getRawVersionString).orElse("")))
                    .withEdition(bean.getEditionString())
                    .withMachineName(bean.getMachineName())
                    .build();

        case SQLSERVER:
            // The driver class is fixed before the builder is created because the SQL Server
            // builder takes it in its constructor.
            String driverClassName;
            // With useDefaultDriver set, the bean's own driver class is ignored.
            // toDatabaseRegistrationProperties always takes this path.
            if (useDefaultDriver) {
                driverClassName = USE_JTDS_SS_DRIVER
                        ? JdbcDriver.JTDS_SQL_SERVER.getDriverClassName()
                        : JdbcDriver.MS_SQL.getDriverClassName();
            } else {
                // This is the only place where the bean's driver class name is read, and it is
                // taken exactly as the bean holds it.
                driverClassName = bean.getJdbcDriverClassName();
            }
            // Under the SSO schema, the monitoring user and password are both forced to null; for
            // every other schema they come from the bean. This branch also sets the domain, server
            // name and gMSA flag, and, like Oracle, it sets no version or edition.
            return new SqlServerDatabasePropertiesBuilder(driverClassName)
                    .withDatabaseName(bean.getDatabaseName()).withServerName(bean.getServerName())
                    .withId(bean.getDatabaseID()).withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withDomain(bean.getDomain())
                    .withMonitoringUser(bean.getAuthenticationSchema() != AuthenticationSchema.SSO ? bean.getMonitoringUser() : null)
                    .withPassword(Optional.ofNullable(bean.getAuthenticationSchema() != AuthenticationSchema.SSO ? bean.getMonitoringPassword() : null).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withMachineName(bean.getMachineName())
                    .withIsGmsaAuth(bean.isGmsaAuth())
                    .build();

        case ORACLE:
            // Oracle carries the instance name and number, the database number, the creation date
            // and its own database name, all read from the bean's Oracle-specific getters rather
            // than from getDatabaseName. No version or edition is set.
            return new OracleDatabasePropertiesBuilder().withServiceName(bean.getServiceName())
                    .withSid(bean.getOracleSID()).withInstanceName(bean.getOracleInstanceName())
                    .withInstanceNumber(bean.getOracleInstanceNumber())
                    .withDatabaseNumber(bean.getOracleDatabaseNumber()).withDatabaseName(bean.getOracleDatabaseName())
                    .withCreationDate(bean.getOracleDatabaseCreationDate()).withId(bean.getDatabaseID())
                    .withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withMonitoringUser(bean.getMonitoringUser())
                    .withPassword(Optional.ofNullable(bean.getMonitoringPassword()).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withMachineName(bean.getMachineName())
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .build();
        case SYBASE:
            // Sybase builds the same chain as PostgreSQL field for field, including database name,
            // version and edition; only the builder class differs.
            return new SybaseDatabasePropertiesBuilder()
                    .withDatabaseName(bean.getDatabaseName()).withId(bean.getDatabaseID())
                    .withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withMonitoringUser(bean.getMonitoringUser())
                    .withPassword(Optional.ofNullable(bean.getMonitoringPassword()).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withVersion(new VersionImpl(Optional.ofNullable(bean.getDatabaseVersion())
                            .map(Version::getRawVersionString).orElse("")))
                    .withEdition(bean.getEditionString())
                    .withMachineName(bean.getMachineName())
                    .build();
        case MYSQL:
            // MySQL and MariaDB build identical chains with no database name and differ only in
            // the builder class.
            return new MySqlDatabasePropertiesBuilder()
                    .withId(bean.getDatabaseID()).withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withMonitoringUser(bean.getMonitoringUser())
                    .withPassword(Optional.ofNullable(bean.getMonitoringPassword()).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withVersion(new VersionImpl(Optional.ofNullable(bean.getDatabaseVersion())
                            .map(Version::getRawVersionString).orElse("")))
                    .withEdition(bean.getEditionString())
                    .withMachineName(bean.getMachineName())
                    .build();
        case MARIADB:
            return new MariaDBDatabasePropertiesBuilder()
                    .withId(bean.getDatabaseID()).withHost(bean.getHost()).withPort(tryParse(bean.getPort()))
                    .withMonitoringUser(bean.getMonitoringUser())
                    .withPassword(Optional.ofNullable(bean.getMonitoringPassword()).map(String::toCharArray).orElse(null))
                    .withCredentialsRequest(bean.getCredentialsQuery())
                    .withSslMode(bean.getSslMode()).withCertificate(certificate)
                    .withJdbcDriverProperties(bean.getJdbcDriverProperties())
                    .withAdditionalProperties(bean.getAdditionalProperties())
                    .withAuthenticationSchema(bean.getAuthenticationSchema().toString())
                    .withDeploymentLocationType(getDbDeploymentLocationType(bean))
                    .withSecurityModel(bean.getSecurityModel())
                    .withVersion(new VersionImpl(Optional.ofNullable(bean.getDatabaseVersion())
                            .map(Version::getRawVersionString).orElse("")))
                    .withEdition(bean.getEditionString())
                    .withMachineName(bean.getMachineName())
                    .build();
        // Reached by every type other than the six handled above.
        default:
            throw new IllegalArgumentException("Converter for database type " + databaseType + " not implemented.");
        }
    }

    /**
     * The bean must be a MonitoredDatabaseRegistrationProperties; any other bean throws
     * IllegalArgumentException. Alert groups become a set of integer ids, and an id that is not
     * numeric throws NumberFormatException. A null database group gives group id 0; otherwise the
     * DAO resolves the name to an id. The nested database properties always use the default SQL
     * Server driver.
     */
    public DatabaseRegistrationProperties toDatabaseRegistrationProperties(AbstractWizardPropertyBean bean,
            String certificate) {
        if (!(bean instanceof MonitoredDatabaseRegistrationProperties)) {
            throw new IllegalArgumentException("AbstractWizardPropertyBean is not of type MonitoredDatabaseRegistrationProperties.");
        }
        MonitoredDatabaseRegistrationProperties monDatabaseRegProperties = (MonitoredDatabaseRegistrationProperties) bean;

        // Optional.ofNullable(...).stream() yields either zero lists or one list, so flatMap turns
        // a null alert group list into an empty set without a separate check. For example, groups
        // with ids "3", "7" and a second "3" collapse to the set {3, 7}. The group name is stored
        // alongside the id the DAO returns for it.
        return new DatabaseRegistrationProperties.Builder()
                .withDisplayName(monDatabaseRegProperties.getDisplayName())
                .withRepositoryTablespace(monDatabaseRegProperties.getDefaultTablespaceName())
                .withAlertGroupIds(Optional.ofNullable(monDatabaseRegProperties.getAlertGroups())
                        .stream()
                        .flatMap(Collection::stream)
                        .map(AlertGroup::getId)
                        .map(Integer::parseInt)
                        .collect(Collectors.toSet()))
                .withDatabaseGroupId(Optional.ofNullable(monDatabaseRegProperties.getDatabaseGroup())
                        .map(databaseGroupDao::getDatabaseGroupId)
                        .orElse(0))
                .withDatabaseGroup(monDatabaseRegProperties.getDatabaseGroup())
                .withDatabaseProperties(toDatabaseProperties(bean, certificate, true))
                .build();
    }

    /**
     * Returns the same object that toMonDbRegistrationProperties builds, typed as the abstract
     * bean.
     */
    public AbstractWizardPropertyBean toWizardPropertiesBean(DatabaseRegistrationProperties databaseRegProperties) {
        return toMonDbRegistrationProperties(databaseRegProperties);
    }

    /**
     * Reverses toDatabaseRegistrationProperties. The common and per-type connection fields come
     * from setAbstractWizardBeanProperties, and the registration-level fields are added
     * afterwards. repositoryManagementService and alertGroupService must both be set before this
     * call.
     */
    public MonitoredDatabaseRegistrationProperties toMonDbRegistrationProperties(DatabaseRegistrationProperties databaseRegProperties) {
        MonitoredDatabaseRegistrationProperties registrationProperties = new MonitoredDatabaseRegistrationProperties();
        DatabaseProperties databaseProperties = databaseRegProperties.getDatabaseProperties();

        // Shared with toMonDbUnregistrationProperties, so both wizard beans receive the same
        // connection fields from the same database properties.
        setAbstractWizardBeanProperties(databaseProperties, registrationProperties);

        registrationProperties.setDisplayName(databaseRegProperties.getDisplayName());
        registrationProperties.setDefaultTablespaceName(databaseRegProperties.getRepositoryTablespace());

        // Two extras exist only on the registration bean: the E-Business flag for Oracle and the
        // performance schema state for MySQL. They are set only when the properties are instances
        // of those two classes.
        if (databaseProperties instanceof OracleDatabaseProperties) {
            registrationProperties.setOracleEBusinessEnabled(((OracleDatabaseProperties) databaseProperties).isEBusinessEnabled());
        } else if (databaseProperties instanceof MySqlDatabaseProperties) {
            registrationProperties.setPerformanceSchemaState(((MySqlDatabaseProperties) databaseProperties).getPerformanceSchemaState());
        }

        // An id of null or 0 is treated as "no stored group id", which matches the 0 that
        // toDatabaseRegistrationProperties writes when the bean has no group. In that case, the
        // group name carried on the registration properties is used. Otherwise, the name is looked
        // up by id in the repository owner's repository.
        if (databaseRegProperties.getDatabaseGroupId() == null || databaseRegProperties.getDatabaseGroupId().intValue() == 0) {
            registrationProperties.setDatabaseGroup(databaseRegProperties.getDatabaseGroup());
        } else {
            registrationProperties.setDatabaseGroup(repositoryManagementService.getRepositoryForRepoOwner()
                    .getDatabaseGroupById(databaseRegProperties.getDatabaseGroupId().toString()).getName());
        }

        // Keeps every alert group known to the service whose numeric id is in the stored set. For
        // example, stored ids {3, 7} with known groups "3", "5" and "7" give the groups 3 and 7,
        // in the service's order. The set must be non-null whenever the service returns any group,
        // and every known id must parse as an integer.
        Set<Integer> alertGroupIds = databaseRegProperties.getAlertGroupIds();
        registrationProperties.setAlertGroups(alertGroupService.getAlertGroups()
                .stream()
                .filter(alertGroup -> alertGroupIds.contains(Integer.parseInt(alertGroup.getId())))
                .collect(Collectors.toList()));

        return registrationProperties;
    }

    /**
     * Fills only the fields shared by all wizard beans; no display name, database group or alert
     * groups are set.
     */
    public MonitoredDatabaseUnregistrationProperties toMonDbUnregistrationProperties(DatabaseProperties databaseProperties) {
        MonitoredDatabaseUnregistrationProperties unregProperties = new MonitoredDatabaseUnregistrationProperties();
        setAbstractWizardBeanProperties(databaseProperties, unregProperties);

        return unregProperties;
    }

    /**
     * Builds connection-only properties from connection settings for PostgreSQL, SQL Server,
     * Oracle, MySQL and MariaDB; Sybase and any other type throw IllegalStateException. The method
     * is static and uses no injected service.
     */
    public static DatabaseConnectionProperties toDatabaseConnectionProperties(ConnectionProperties connectionProperties) {
        DatabaseType databaseType = connectionProperties.getDatabaseType();
        // Assigned only in the Oracle branch, where the schema decides which connection-string
        // field is filled.
        AuthenticationSchema authenticationSchema;
        switch (databaseType) {
            case POSTGRESQL:
                // PostgreSQL, MySQL and MariaDB parse the port with Integer.parseInt, so a blank
                // or non-numeric port throws NumberFormatException here instead of becoming 0 as
                // it does through tryParse in the SQL Server and Oracle branches. Every branch
                // except SQL Server also passes the socket timeout.
                PostgreSqlDatabaseConnectionPropertiesBuilder builder = new PostgreSqlDatabaseConnectionPropertiesBuilder()
                        .withDatabaseName(connectionProperties.getDatabaseName()).withHost(connectionProperties.getHost())
                        .withPort(Integer.parseInt(connectionProperties.getPort()))
                        .withSslMode(connectionProperties.getSslMode())
                        .withCertificate(connectionProperties.getCertificate())
                        .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                        .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                        .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                        .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                        .withSocketTimeout(connectionProperties.getSocketTimeout());

                setBuilderCredentials(builder, connectionProperties);

                return builder.build();

            case SQLSERVER:
                // SqlServerPropertiesUtils splits the host text; element 0 becomes the host and
                // element 1 the instance name. The helper's result must therefore have at least
                // two elements, even when no instance is given.
                String[] addressAndInstanceName = SqlServerPropertiesUtils.splitPropertiesBySeparator(connectionProperties.getHost());
                // SQL Server sets neither a socket timeout nor a driver class name in this
                // conversion.
                SqlServerDatabaseConnectionPropertiesBuilder sqlBuilder = new SqlServerDatabaseConnectionPropertiesBuilder()
                        .withDatabaseName(connectionProperties.getDatabaseName())
                        .withPort(tryParse(connectionProperties.getPort()))
                        .withHost(addressAndInstanceName[0])
                        .withInstanceName(addressAndInstanceName[1])
                        .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                        .withCertificate(connectionProperties.getCertificate())
                        .withSslMode(connectionProperties.getSslMode())
                        .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                        .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                        .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                        .withIsGmsaAuth(connectionProperties.isGmsaAuth());

                // SQL Server does not use setBuilderCredentials. Instead, ConnectionProperties
                // splits the single username into a domain and a user, which go into separate
                // fields together with the password.
                Credentials credentials = connectionProperties.getCredentials();
                if (credentials != null) {
                    sqlBuilder.withDomain(ConnectionProperties.getDomain(credentials.getUsername()))
                            .withUsername(ConnectionProperties.getUser(credentials.getUsername()))
                            .withPassword(credentials.getPassword());
                }

                return sqlBuilder.build();

            case ORACLE:
                 // The schema decides where the single Oracle connection string goes: AD fills the
                 // LDAP name, TNS_NAME fills the TNS name, and TNS_DESCRIPTOR fills the TNS
                 // descriptor. For any other schema, such as PASSWORD, all three are null. A null
                 // SSL mode is replaced by the text of SslMode.DISABLE, as in the MySQL and
                 // MariaDB branches.
                 authenticationSchema = connectionProperties.getAuthenticationScheme();
                OracleDatabaseConnectionPropertiesBuilder oraclebuilder = new OracleDatabaseConnectionPropertiesBuilder()
                        .withServiceName(connectionProperties.getServiceName())
                        .withSid(connectionProperties.getOracleSID())
                        .withLdapName(authenticationSchema == AuthenticationSchema.AD ? connectionProperties.getOracleConnectionString() : null)
                        .withTnsName(authenticationSchema == AuthenticationSchema.TNS_NAME ? connectionProperties.getOracleConnectionString() : null)
                        .withTnsDescriptor(authenticationSchema == AuthenticationSchema.TNS_DESCRIPTOR ? connectionProperties.getOracleConnectionString() : null)
                        .withHost(connectionProperties.getHost()).withPort(tryParse(connectionProperties.getPort()))
                        .withSslMode((connectionProperties.getSslMode() == null) ? SslMode.DISABLE.toString() : connectionProperties.getSslMode())
                        .withCertificate(connectionProperties.getCertificate())
                        .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                        .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                        .withAuthenticationSchema(authenticationSchema.toString())
                        .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                        .withSocketTimeout(connectionProperties.getSocketTimeout());

                setBuilderCredentials(oraclebuilder, connectionProperties);

                return oraclebuilder.build();
            case MYSQL:
               // MySQL and MariaDB build the same chain apart from the builder class, and both
               // fall back to the DISABLE SSL mode text when none is given.
               MySqlDatabaseConnectionPropertiesBuilder mySqlBuilder = new MySqlDatabaseConnectionPropertiesBuilder()
                        .withHost(connectionProperties.getHost()).withPort(Integer.parseInt(connectionProperties.getPort()))
                        .withDatabaseName(connectionProperties.getDatabaseName())
                        .withSslMode((connectionProperties.getSslMode() != null) ? connectionProperties.getSslMode() : SslMode.DISABLE.toString())
                        .withCertificate(connectionProperties.getCertificate())
                        .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                        .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                        .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                        .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                        .withSocketTimeout(connectionProperties.getSocketTimeout());

                setBuilderCredentials(mySqlBuilder, connectionProperties);

                return mySqlBuilder.build();
            case MARIADB:
                MariaDBDatabaseConnectionPropertiesBuilder mariaDbBuilder = new MariaDBDatabaseConnectionPropertiesBuilder()
                        .withHost(connectionProperties.getHost())
                        .withPort(Integer.parseInt(connectionProperties.getPort()))
                        .withDatabaseName(connectionProperties.getDatabaseName())
                        .withSslMode((connectionProperties.getSslMode() != null) ? connectionProperties.getSslMode() : SslMode.DISABLE.toString())
                        .withCertificate(connectionProperties.getCertificate())
                        .withJdbcDriverProperties(connectionProperties.getJdbcDriverProperties())
                        .withAdditionalProperties(connectionProperties.getAdditionalProperties())
                        .withAuthenticationSchema(connectionProperties.getAuthenticationScheme().toString())
                        .withDeploymentLocationType(getDbDeploymentLocationType(connectionProperties))
                        .withSocketTimeout(connectionProperties.getSocketTimeout());

                setBuilderCredentials(mariaDbBuilder, connectionProperties);

                return mariaDbBuilder.build();
            // Sybase ends up here, since it has a full-properties converter but no
            // connection-properties converter.
            default:
                throw new IllegalStateException("Database connection properties converter not implemented for dbType = "
                        + databaseType);
        }
    }

    /**
     * Sets the plain username, unlike the DatabasePropertiesBuilder overload, which sets a
     * monitoring user. Absent credentials leave both username and password unset.
     */
    private static void setBuilderCredentials(DatabaseConnectionPropertiesBuilder builder, ConnectionProperties connectionProperties) {
        Credentials credentials = connectionProperties.getCredentials();
        if (credentials != null) {
            builder.withUsername(credentials.getUsername());
            builder.withPassword(credentials.getPassword());
        }
    }

    /**
     * Copies the fields shared by every type from the database properties into a wizard bean, then
     * hands over to setDbSpecificProperties. That call must come last because it overwrites the
     * host and monitoring user for SQL Server and the database version for Sybase.
     */
    private void setAbstractWizardBeanProperties(DatabaseProperties databaseProperties, AbstractWizardPropertyBean registrationProperties) {
        // The type is matched by name, going through toString and then DatabaseType.fromString.
        DatabaseType databaseType = DatabaseType.fromString(databaseProperties.getType().toString());

        // A null id becomes 0.
        registrationProperties.setDatabaseID(Optional.ofNullable(databaseProperties.getId()).orElse(0));
        registrationProperties.setDatabaseType(DatabaseType.fromString(databaseProperties.getType().toString()));
        registrationProperties.setHost(databaseProperties.getHost());
        // Port 0 becomes an empty string, which is the reverse of tryParse turning blank text into
        // 0. For example, port 1521 becomes "1521" and port 0 becomes "".
        registrationProperties.setPort(databaseProperties.getPort() == 0 ? "" : String.valueOf(databaseProperties.getPort()));
        // The three cloud flags are copied separately; getDbDeploymentLocationType reads the same
        // flags from a bean when it rebuilds the deployment location.
        registrationProperties.setAmazonRDS(databaseProperties.isAmazonRds());
        registrationProperties.setOnAzure(databaseProperties.isOnAzure());
        registrationProperties.setGoogleCloud(databaseProperties.isGoogleCloud());
        // The authentication schema is carried across by name, and the SSL mode further down is
        // handled the same way; toString is called on both, so neither may be null.
        registrationProperties.setAuthenticationSchema(AuthenticationSchema.fromString(databaseProperties.getAuthenticationSchema().toString()));
        registrationProperties.setMonitoringUser(databaseProperties.getMonitoringUser());
        // The char[] password is turned back into a String, and a null password stays null.
        registrationProperties.setMonitoringPassword(databaseProperties.getPassword() != null ? String.valueOf(databaseProperties.getPassword()) : null);
        registrationProperties.setCredentialsQuery(databaseProperties.getCredentialsRequest());
        registrationProperties.setJdbcDriverProperties(databaseProperties.getJdbcDriverProperties());
        registrationProperties.setAdditionalProperties(databaseProperties.getAdditionalProperties());
        registrationProperties.setSslMode(databaseProperties.getSslMode().toString());
        registrationProperties.setCertificate(databaseProperties.getCertificate());
        registrationProperties.setSecurityModel(databaseProperties.getSecurityModel());
        registrationProperties.setMachineName(databaseProperties.getMachineName());
        registrationProperties.setJdbcDriverClassName(databaseProperties.getJdbcDriverClassName());

        // Set only when a version is present, using the parsed version text; for Sybase,
        // setDbSpecificProperties later replaces it with the raw text.
        if (databaseProperties.getVersion() != null) {
            registrationProperties.setDatabaseVersion(new DatabaseVersion(databaseType, Optional.ofNullable(databaseProperties.getVersion())
                    .map(VersionImpl::getParsedVersion).orElse("")));
        }

        // The edition is kept as license info, wrapped in a new DatabaseServerInfo of the same
        // type; without an edition, no license info is set.
        if (databaseProperties.getEdition() != null) {
            DatabaseServerInfo databaseServerInfo = new DatabaseServerInfo(databaseType);
            databaseServerInfo.setEditionString(databaseProperties.getEdition());
            registrationProperties.setLicenseInfo(databaseServerInfo);
        }

        setDbSpecificProperties(registrationProperties, databaseProperties);
    }

    /**
     * Selects the per-type fields with instanceof checks rather than the type enum. The checks are
     * independent ifs, so properties that are instances of several of these classes receive every
     * matching block.
     */
    private void setDbSpecificProperties(AbstractWizardPropertyBean registrationProperties, DatabaseProperties databaseProperties) {
        if (databaseProperties instanceof PostgreSqlDatabaseProperties) {
            PostgreSqlDatabaseProperties postgreProperties = (PostgreSqlDatabaseProperties) databaseProperties;

            registrationProperties.setDatabaseName(postgreProperties.getDatabaseName());
        }

        // SQL Server overrides two common fields: for named instances the instance is appended to
        // the host, and the monitoring user becomes the full user name in place of the one set
        // earlier.
        if (databaseProperties instanceof SqlServerDatabaseProperties) {
            SqlServerDatabaseProperties sqlServerDatabaseProperties = (SqlServerDatabaseProperties) databaseProperties;

            registrationProperties.setDatabaseName(sqlServerDatabaseProperties.getDatabaseName());
            registrationProperties.setServerName(sqlServerDatabaseProperties.getServerName());

            // Named instances are shown as "host\instance"
            if(sqlServerDatabaseProperties.isNamedInstance()) {
                // For example, host db01 with instance SALES gives db01\SALES; a default instance
                // keeps the bare host.
                registrationProperties.setHost(databaseProperties.getHost() + "\\" +  sqlServerDatabaseProperties.getInstanceName());
            }

            registrationProperties.setMonitoringUser(sqlServerDatabaseProperties.getFullUserName());
            registrationProperties.setAgListenerName(sqlServerDatabaseProperties.getAgListenerName());
            registrationProperties.setGmsaAuth(sqlServerDatabaseProperties.isGmsaAuth());
        }

        // Oracle fills its own identity fields and also a DatabaseInformation built from the same
        // values, so the database number, name, creation date and container id each reach the bean
        // twice.
        if (databaseProperties instanceof OracleDatabaseProperties) {
            OracleDatabaseProperties oracleDatabaseProperties = (OracleDatabaseProperties) databaseProperties;

            registrationProperties.setServiceName(oracleDatabaseProperties.getServiceName());
            registrationProperties.setSID(oracleDatabaseProperties.getSid());
            registrationProperties.setOracleInstanceName(oracleDatabaseProperties.getInstanceName());
            registrationProperties.setOracleInstanceNumber(oracleDatabaseProperties.getInstanceNumber());
            registrationProperties.setOracleDatabaseNumber(oracleDatabaseProperties.getDatabaseNumber());
            registrationProperties.setOracleDatabaseName(oracleDatabaseProperties.getDatabaseName());
            registrationProperties.setOracleDatabaseCreationDate(oracleDatabaseProperties.getCreationDate());
            registrationProperties.setContainerId(oracleDatabaseProperties.getContainerId());
            registrationProperties.setContainerGUID(oracleDatabaseProperties.getContainerGuid());

            DatabaseInformation databaseInfo = new DatabaseInformation();
            databaseInfo.setDbId(oracleDatabaseProperties.getDatabaseNumber());
            databaseInfo.setCdbDbId(oracleDatabaseProperties.getCdbDbId());
            databaseInfo.setDbName(oracleDatabaseProperties.getDatabaseName());
            databaseInfo.setCdbName(oracleDatabaseProperties.getContainerName());
            databaseInfo.setDbCreateDate(oracleDatabaseProperties.getCreationDate());
            databaseInfo.setMultitenant(oracleDatabaseProperties.isMultitenant());
            databaseInfo.setContainerID(oracleDatabaseProperties.getContainerId());
            registrationProperties.setOracleDatabaseInformation(databaseInfo);

            registrationProperties.setRac(oracleDatabaseProperties.isRac());

            // Maps the authentication schema to the wizard's connection option and the matching
            // connect string. AD and TNS_NAME both give "name" and differ only in which name is
            // copied; any other schema throws IllegalStateException.
            switch (oracleDatabaseProperties.getAuthenticationSchema()) {
                case PASSWORD:
                    // A direct connection needs no connect string; the host, port, service name
                    // and SID were already copied.
                    registrationProperties.setOracleConnectionOption("direct");
                    break;
                case TNS_DESCRIPTOR:
                    registrationProperties.setOracleConnectionOption("descriptor");
                    registrationProperties.setOracleConnectDescriptor(oracleDatabaseProperties.getTnsDescriptor());
                    break;
                case AD:
                    registrationProperties.setOracleConnectionOption("name");
                    registrationProperties.setOracleConnectName(oracleDatabaseProperties.getLdapName());
                    break;
                case TNS_NAME:
                    registrationProperties.setOracleConnectionOption("name");
                    registrationProperties.setOracleConnectName(oracleDatabaseProperties.getTnsName());
                    break;
                default:
                    throw new IllegalStateException("Converter for Oracle authentication schema not implemented.");
            }
        }

        // For Sybase, the version set in setAbstractWizardBeanProperties is replaced with one
        // built from the raw version text instead of the parsed text.
        if (databaseProperties instanceof SybaseDatabaseProperties) {
            if (databaseProperties.getVersion() != null) {
                String rawVersion = Optional.ofNullable(databaseProperties.getVersion())
                        .map(VersionImpl::getRawVersion).orElse("");
                registrationProperties.setDatabaseVersion(new DatabaseVersion(DatabaseType.SYBASE, rawVersion));
            }
        }

        // MySQL uses the host as its server name.
        if (databaseProperties instanceof MySqlDatabaseProperties) {
            registrationProperties.setServerName(databaseProperties.getHost());
        }
    }

    /**
     * Turns port text into an int. Null or blank text gives 0 without logging, and non-numeric
     * text gives 0 after logging the error with its exception. For example, "5432" gives 5432, ""
     * gives 0, and " 5432 " or "54a" give 0 plus a log line.
     */
    private static int tryParse(String value) {
        int retVal = 0;
        if (StringUtils.isNotBlank(value)) {
            try {
                retVal = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LOGGER.error("Provided value is not a numeric type = [{}]", value, e);
            }
        }
        return retVal;
    }

    /**
     * Checks the cloud flags in a fixed order (Amazon, then Azure, then Google) and returns the
     * first one that is set. For example, a bean flagged both as Amazon RDS and on Azure maps to
     * AMAZON. With no flag set, the result is ON_PREMISE.
     */
    public static DeploymentLocationType getDbDeploymentLocationType(AbstractWizardPropertyBean wizardBean) {
        if (wizardBean.isAmazonRDS()) {
            return DeploymentLocationType.AMAZON;
        }

        if (wizardBean.isOnAzure()) {
            return DeploymentLocationType.AZURE;
        }

        if (wizardBean.isGoogleCloud()) {
            return DeploymentLocationType.GOOGLE;
        }

        return DeploymentLocationType.ON_PREMISE;
    }

    /**
     * Uses the same precedence as the bean overload, applied to connection settings; every branch
     * of both connection switches calls this method.
     */
    public static DeploymentLocationType getDbDeploymentLocationType(ConnectionProperties connectionProperties) {
        if (connectionProperties.isAmazonRDS()) {
            return DeploymentLocationType.AMAZON;
        }

        if (connectionProperties.isOnAzure()) {
            return DeploymentLocationType.AZURE;
        }

        if (connectionProperties.isGoogleCloud()) {
            return DeploymentLocationType.GOOGLE;
        }

        return DeploymentLocationType.ON_PREMISE;
    }

}
