/*
 * Turns a registration request DTO into DatabaseRegistrationProperties by building type-specific
 * connection properties for PostgreSQL, SQL Server, Oracle, Sybase, MySQL or MariaDB and wrapping
 * them with registration-level data. Text fields such as host, user and object names are trimmed,
 * while passwords pass through as given. JDBC URL and connection property strings are deserialized
 * through JdbcUtils. The certificate is URL-decoded first when it contains a percent sign, and the
 * SQL Server driver is picked from a system property read once at class load.
 */
package com.zaltadex.iwc.rest.internal.novawizards;

import com.zaltadex.iwc.rest.internal.novawizards.domain.DatabaseRegistrationDto;
import com.zaltadex.iwc.rest.internal.novawizards.utils.ApplicationProcessUtils;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.mariadb.properties.domain.builder.MariaDBDatabasePropertiesBuilder;
import com.telletix.dpa.database.mysql.properties.domain.builder.MySqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.oracle.properties.domain.builders.OracleDatabasePropertiesBuilder;
import com.telletix.dpa.database.postgres.properties.domain.builders.PostgreSqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.builders.SqlServerDatabasePropertiesBuilder;
import com.telletix.dpa.database.sybase.properties.domain.builders.SybaseDatabasePropertiesBuilder;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class DatabasePropertiesMapper {

    private DatabasePropertiesMapper() {
    }

    /**
     * Read once when the class initializes, so changing the property later has no effect; any
     * value other than "true" (in any letter case), including an absent property, gives false.
     */
    public static final boolean USE_JTDS_SS_DRIVER = Boolean.parseBoolean(System
            .getProperty("com.zaltadex.ignite.jdbc.sqlserver.useJtdsDriver", "false"));


    /**
     * Builds the type-specific DatabaseProperties in the switch, then wraps them with tablespace,
     * alert groups, database group and trimmed display name; any type not listed throws before the
     * wrapper is built.
     */
    public static final Function<DatabaseRegistrationDto, DatabaseRegistrationProperties> dbPropertiesMapperFromDto =
            dto -> {
                // A null database type makes the enum switch throw NullPointerException.
                DatabaseType databaseType = dto.getDatabaseType();
                // Decoded once and handed to every builder that takes a certificate; the Sybase
                // builder receives none.
                String certificate = urlDecodeCertificate(dto.getCertificate());
                final DatabaseProperties databaseProperties;
                switch (databaseType) {
                    case POSTGRESQL:
                        // StringUtils.trim returns null for null, so missing text fields reach the
                        // builder as null rather than failing here.
                        databaseProperties = new PostgreSqlDatabasePropertiesBuilder()
                                                     .withDatabaseName(StringUtils.trim(dto.getDatabase()))
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getPort())
                                                     .withMonitoringUser(StringUtils.trim(dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withDeploymentLocationType(dto.getDeploymentLocationType())
                                                     .withSslMode(dto.getSslMode())
                                                     .withCertificate(certificate)
                                                     .withAuthenticationSchema(dto.getAuthenticationMethod())
                                                     .skipUserPermissionsValidation(dto.isSkipUserPermissionsValidation())
                                                     .withJdbcDriverProperties(JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                                     .build();
                        break;
                    case SQLSERVER:
                        // The driver name is fixed at class load by USE_JTDS_SS_DRIVER: the jTDS
                        // driver when it is true, otherwise the Microsoft driver.
                        String driverName =
                                USE_JTDS_SS_DRIVER ?
                                        JdbcDriver.JTDS_SQL_SERVER.toString() :
                                        JdbcDriver.MS_SQL.toString();
                        // A hostname containing a backslash, such as "db01\SQLEXPRESS", sets port
                        // 0 whatever the DTO's port is, while "db01" keeps the DTO's port. The
                        // hostname must be non-null here because contains is called on it
                        // directly. With gMSA authentication the monitoring user is the current
                        // process user instead of the DTO's user. The DTO's JDBC URL properties
                        // are also replaced by a fixed map that sets authenticationScheme to
                        // NativeAuthentication and integratedSecurity to true.
                        databaseProperties = new SqlServerDatabasePropertiesBuilder(driverName)
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getHostname().contains("\\") ? 0 : dto.getPort())
                                                     .withMonitoringUser(StringUtils.trim(dto.isGmsaAuth() ? ApplicationProcessUtils.getCurrentUser() : dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withDeploymentLocationType(dto.getDeploymentLocationType())
                                                     .withSslMode(dto.getSslMode())
                                                     .withCertificate(certificate)
                                                     .withAuthenticationSchema(dto.getAuthenticationMethod())
                                                     .skipUserPermissionsValidation(dto.isSkipUserPermissionsValidation())
                                                     .withJdbcDriverProperties(dto.isGmsaAuth() ? Map.of("authenticationScheme", "NativeAuthentication","integratedSecurity","true")
                                                         : JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                .withIsGmsaAuth(dto.isGmsaAuth())
                                                     .build();
                        break;
                    case ORACLE:
                        // Oracle takes every connection identifier the DTO has (SID, service name,
                        // TNS descriptor, TNS name and LDAP name), each trimmed, plus the
                        // e-business flag. It is the only branch here that turns a null port into
                        // 0 instead of passing the DTO's port straight through.
                        databaseProperties = new OracleDatabasePropertiesBuilder()
                                                     .withSid(StringUtils.trim(dto.getSid()))
                                                     .withServiceName(StringUtils.trim(dto.getServiceName()))
                                                     .withTnsDescriptor(StringUtils.trim(dto.getTnsDescriptor()))
                                                     .withTnsName(StringUtils.trim(dto.getTnsName()))
                                                     .withLdapName(StringUtils.trim(dto.getLdapName()))
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getPort() != null ? dto.getPort() : 0)
                                                     .withMonitoringUser(StringUtils.trim(dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withDeploymentLocationType(dto.getDeploymentLocationType())
                                                     .withSslMode(dto.getSslMode())
                                                     .withCertificate(certificate)
                                                     .withAuthenticationSchema(dto.getAuthenticationMethod())
                                                     .skipUserPermissionsValidation(dto.isSkipUserPermissionsValidation())
                                                     .withEBusinessEnabled(dto.isOracleEBusiness())
                                                     .withJdbcDriverProperties(JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                                     .build();
                        break;
                    case SYBASE:
                        // Sybase sets no deployment location, certificate, authentication schema
                        // or skip-permission-check flag, so those DTO values are not used for this
                        // type.
                        databaseProperties = new SybaseDatabasePropertiesBuilder()
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getPort())
                                                     .withMonitoringUser(StringUtils.trim(dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withSslMode(dto.getSslMode())
                                                     .withJdbcDriverProperties(JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                                     .build();
                        break;
                    case MYSQL:
                        // A missing authentication method falls back to PASSWORD, so the builder
                        // always receives a schema.
                        databaseProperties = new MySqlDatabasePropertiesBuilder()
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getPort())
                                                     .withMonitoringUser(StringUtils.trim(dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withDeploymentLocationType(dto.getDeploymentLocationType())
                                                     .withSslMode(dto.getSslMode())
                                                     .withCertificate(certificate)
                                                     .withAuthenticationSchema(Optional.ofNullable(dto.getAuthenticationMethod())
                                                             .orElse(AuthenticationSchema.PASSWORD))
                                                     .skipUserPermissionsValidation(dto.isSkipUserPermissionsValidation())
                                                     .withJdbcDriverProperties(JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                                     .build();
                        break;
                    case MARIADB:
                        // Same mapping as MySQL, including the PASSWORD fallback when no
                        // authentication method is given.
                        databaseProperties = new MariaDBDatabasePropertiesBuilder()
                                                     .withHost(StringUtils.trim(dto.getHostname()))
                                                     .withPort(dto.getPort())
                                                     .withMonitoringUser(StringUtils.trim(dto.getMonitoringUser()))
                                                     .withPassword(dto.getMonitoringPassword())
                                                     .withCredentialsRequest(dto.getCredentialsRequest())
                                                     .withDeploymentLocationType(dto.getDeploymentLocationType())
                                                     .withSslMode(dto.getSslMode())
                                                     .withCertificate(certificate)
                                                     .withAuthenticationSchema(Optional.ofNullable(dto.getAuthenticationMethod())
                                                             .orElse(AuthenticationSchema.PASSWORD))
                                                     .skipUserPermissionsValidation(dto.isSkipUserPermissionsValidation())
                                                     .withJdbcDriverProperties(JdbcUtils.deserializeProperties(dto.getJdbcUrlProperties()))
                                                     .withAdditionalProperties(JdbcUtils.deserializeProperties(dto.getConnectionProperties()))
                                                     .build();
                        break;
                    default:
                        // Reached for any database type not handled above.
                        throw new IllegalArgumentException("Database properties mapper not implemented for database type " + databaseType);
                }

                // Display name is trimmed here like the other text fields; tablespace, alert group
                // IDs and database group ID are passed as given.
                return new DatabaseRegistrationProperties.Builder()
                               .withRepositoryTablespace(dto.getRepositoryTablespace())
                               .withAlertGroupIds(dto.getAlertGroupIds())
                               .withDatabaseGroupId(dto.getDatabaseGroupId())
                               .withDisplayName(StringUtils.trim(dto.getDisplayName()))
                               .withDatabaseProperties(databaseProperties)
                               .build();
            };

    /**
     * Only text that is not blank and contains '%' is decoded, so null, blank and plain PEM text
     * come back unchanged. For example, "ab%2Bc" becomes "ab+c". URLDecoder also turns any '+'
     * into a space, and it throws IllegalArgumentException on a malformed percent sequence such as
     * "%zz".
     */
    private static String urlDecodeCertificate(String certificate) {
        if (StringUtils.isNotBlank(certificate) && certificate.contains("%")) {
            return URLDecoder.decode(certificate, StandardCharsets.UTF_8);
        }
        return certificate;
    }
}
