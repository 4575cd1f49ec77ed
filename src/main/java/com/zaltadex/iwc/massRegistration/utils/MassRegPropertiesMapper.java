/*
 * Builds the registration properties object for one mass-registration row, choosing a mapper by
 * database type in setRegistrationProperties. Each mapper first calls initProperties, which
 * creates the object, marks it as mass registration and attaches it to the row before any field is
 * read, so the row holds it even when a later step fails. The mappers then run the shared helpers
 * for common fields, users and deployment, followed by type-specific rules for host, port, SSL
 * mode and authentication. Any exception thrown after initProperties is caught in the mapper and
 * logged with the database type, and the object stays partly filled.
 */
package com.zaltadex.iwc.massRegistration.utils;

import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.massRegistration.data.MassRegField;
import com.zaltadex.iwc.rest.internal.novawizards.utils.ApplicationProcessUtils;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Contains logic for assigning properties to 'MonitoredDatabaseRegistrationProperties' DTO
 */
public final class MassRegPropertiesMapper {

    /**
     * Used only by logException.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MassRegPropertiesMapper.class);
    /**
     * Compared case-insensitively with the AUTHENTICATION_METHOD value in setAuthenticationMethod,
     * where it selects ADSP.
     */
    public static final String MESP = "MESP";
    /**
     * Compared case-insensitively with the AUTHENTICATION_METHOD value in setAuthenticationMethod,
     * where it selects AD.
     */
    public static final String MEP = "MEP";

    /**
     * Driver properties given to gMSA SQL Server rows. They are set after setCommonProperties has
     * stored the row's own additional JDBC URL properties through the same setter. The map is
     * immutable because it comes from Map.of.
     */
    public static final Map<String, String> gmsaAuthJdbcUrlProps = Map.of(
            "authenticationScheme", "NativeAuthentication",
            "integratedSecurity", "true");

    /**
     * Has only static members, so there is nothing to instantiate.
     */
    private MassRegPropertiesMapper() {
        // This class should not be instantiated
    }

    /**
     * Database types without a case hit the default branch, so no properties object is created or
     * attached to the row. MYSQL and MARIADB share one mapper.
     */
    public static void setRegistrationProperties(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        switch (massRegDb.getDatabaseType()) {
            case AZURESQLDB:
                mapPropertiesForAzureSqlDb(massRegDb, igniteParameterService);
                break;
            case MYSQL:
            case MARIADB:
                mapPropertiesForMySql(massRegDb, igniteParameterService);
                break;
            case ORACLE:
                mapPropertiesForOracle(massRegDb, igniteParameterService);
                break;
            case SQLSERVER:
                String ssoCurrentlySpecifiedIndicator = massRegDb.getParameter(MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION);
                // SSO is chosen only when a domain is given and the Windows-authentication flag is
                // blank or "N". For example, domain "CORP" with an empty flag takes the SSO path,
                // while domain "CORP" with flag "Y" takes the ordinary path with Windows
                // authentication.
                boolean ssoCurrentlySpecified = StringUtils.hasText(massRegDb.getParameter(MassRegField.SQL_SERVER_DOMAIN)) &&
                        (!StringUtils.hasText(ssoCurrentlySpecifiedIndicator) || "N".equalsIgnoreCase(ssoCurrentlySpecifiedIndicator));

                if (ssoCurrentlySpecified) {
                    mapPropertiesForSqlServerWithSso(massRegDb, igniteParameterService);
                } else {
                    mapPropertiesForSqlServer(massRegDb, igniteParameterService);
                }
                break;
            case AZURESQLMI:
                mapPropertiesForAzureSqlMI(massRegDb, igniteParameterService);
                break;
            case SYBASE:
                mapPropertiesForSybase(massRegDb, igniteParameterService);
                break;
            case DB2:
                mapPropertiesForDB2(massRegDb, igniteParameterService);
                break;
            case POSTGRESQL:
                mapPropertiesForPostgreSql(massRegDb, igniteParameterService);
                break;
            default:
                break;
        }
    }

    /**
     * Oracle mapping. The presence of a privileged user decides how the service name, SID and SYS
     * password are filled.
     */
    private static void mapPropertiesForOracle(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        final MonitoredDatabaseRegistrationProperties properties = initProperties(massRegDb);

        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);
            setPrivilegedUserProperties(properties, massRegDb);
            setMonitoringUserProperties(properties, massRegDb);

            properties.setHost(massRegDb.getParameter(MassRegField.SERVER));
            properties.setPort(massRegDb.getParameter(MassRegField.PORT));

            // StringUtils.isEmpty only treats null and "" as empty, so a whitespace-only user
            // still counts as available here. The mappers that use hasText would reject such a
            // value.
            boolean adminUserAvailable = !StringUtils.isEmpty(properties.getAdministratorUser());
            properties.setRegisterUsingSysConnection(adminUserAvailable);
            properties.setRegisterUsingPrivilegedUser(adminUserAvailable);

            // On the privileged path, SID is passed as the second argument when reading the
            // service name, and the SYS password is set. On the other path, the service name and
            // SID are each set only when non-blank, so both can end up set.
            if (properties.getRegisterUsingPrivilegedUser()) {
                properties.setSYSPassword(massRegDb.getParameter(MassRegField.ORACLE_SYS_PASSWORD));
                properties.setServiceName(massRegDb.getParameter(MassRegField.ORACLE_SERVICE_NAME, massRegDb.getParameter(MassRegField.ORACLE_SID)));
            } else {
                String serviceName = massRegDb.getParameter(MassRegField.ORACLE_SERVICE_NAME);
                if (serviceName != null && !serviceName.isBlank()) {
                    properties.setServiceName(serviceName);
                }
                String sid = massRegDb.getParameter(MassRegField.ORACLE_SID);
                if (sid != null && !sid.isBlank()) {
                    properties.setSID(sid);
                }
            }

            // With no SSL mode, Oracle falls back to DISABLE, while SQL Server and PostgreSQL fall
            // back to REQUIRE.
            if (isSslModeFallback(massRegDb.getSslMode())) {
                properties.setSslMode(SslMode.DISABLE.toString());
            } else {
                properties.setSslMode(massRegDb.getSslMode().toString());
            }

            properties.setMonitoringUserTablespaceName(massRegDb.getParameter(MassRegField.ORACLE_MONITORING_USER_TABLESPACE));
            properties.setMonitoringUserTemporaryTablespaceName(massRegDb.getParameter(MassRegField.ORACLE_MONITORING_USER_TEMP_TABLESPACE));
            properties.setOracleEBusinessEnabled(massRegDb.getBooleanParameter(MassRegField.ORACLE_E_BUSINESS));

            setDatabaseDeployment(massRegDb, properties);

        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * SQL Server mapping for rows that did not qualify for SSO.
     */
    private static void mapPropertiesForSqlServer(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties = initProperties(massRegDb);

        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);

            // Without a privileged user, the administrator fields are left unset and the admin
            // user is marked unavailable.
            if (StringUtils.hasText(massRegDb.getParameter(MassRegField.PRIVILEGED_USER))) {
                setPrivilegedUserProperties(properties, massRegDb);
            } else {
                properties.setAdminUserAvailable(false);
            }
            setMonitoringUserProperties(properties, massRegDb);

            // gMSA is on only when the value is "Y", ignoring case; any other text leaves it off.
            boolean isGMSA = StringUtils.hasText(massRegDb.getParameter(MassRegField.GMSA_AUTHENTICATION)) && "Y".equalsIgnoreCase( massRegDb.getParameter(MassRegField.GMSA_AUTHENTICATION));
            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);

            setDatabaseDeployment(massRegDb, properties);

            // Uses the object's own canRegisterSqlServerWithoutPrivilegedUser answer, based on the
            // fields set so far, including deployment.
            properties.setRegisterUsingPrivilegedUser(!properties.canRegisterSqlServerWithoutPrivilegedUser());

            String portParameter = massRegDb.getParameter(MassRegField.PORT);

            // Named instances without an explicit port fall back to the default SQL Server port
            if (!StringUtils.hasText(portParameter) && Boolean.TRUE.equals(serverParameter.contains("\\"))) {
                // For example, server "HOST\INST" with no port gets "1433", while "HOST" with no
                // port keeps the empty value. A null server throws here, and the exception is
                // logged by the catch below.
                portParameter = "1433";
            }
            properties.setPort(portParameter);
            // Runs after setMonitoringUserProperties, so Windows authentication overrides the
            // MONITORING_USER_CREATE value and no monitoring account is created.
            if (massRegDb.getBooleanParameter(MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION)) {
                properties.setIsWindowsAuth(true);
                properties.setMonitoringUserIsNew(false);
                properties.setAuthenticationSchema(AuthenticationSchema.WINDOWS_AUTHENTICATION);
            }

            // SSL is forced to REQUIRE when the monitoring user is new or no mode is given. For
            // example, a new monitoring user with mode DISABLE becomes REQUIRE. A Windows-auth row
            // was already made not-new above, so it is forced only when the mode is missing.
            boolean sslForced = properties.isMonitoringUserNew() || isSslModeFallback(massRegDb.getSslMode());
            properties.setSslMode(sslForced ? SslMode.REQUIRE.toString() : massRegDb.getSslMode().toString());

            // Replaces the monitoring user with the current process user and overwrites the row's
            // JDBC driver properties with gmsaAuthJdbcUrlProps.
            if (isGMSA) {
                properties.setMonitoringUser(ApplicationProcessUtils.getCurrentUser());
                properties.setGmsaAuth(true);
                properties.setJdbcDriverProperties(gmsaAuthJdbcUrlProps);
            }

        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * SSO mapping calls neither the privileged-user helper nor the monitoring-user helper; the
     * account comes from the domain.
     */
    private static void mapPropertiesForSqlServerWithSso(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties = initProperties(massRegDb);

        try {
            setCommonProperties(properties, massRegDb, igniteParameterService);

            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);

            String portParameter = massRegDb.getParameter(MassRegField.PORT);

            // Same rule as the non-SSO path: port 1433 only for a backslash instance name with no
            // port.
            if (!StringUtils.hasText(portParameter) && serverParameter.contains("\\")) {
                portParameter = "1433";
            }
            properties.setPort(portParameter);
            properties.setDomain(massRegDb.getParameter(MassRegField.SQL_SERVER_DOMAIN));
            properties.setAuthenticationSchema(AuthenticationSchema.SSO);

            if (StringUtils.hasText(properties.getDomain())) {
                // For example, domain "CORP" gives the monitoring user "CORP\".
                properties.setMonitoringUser(properties.getDomain() + "\\");
            }

            // Set unconditionally, so an SSO account is never created, whatever
            // setCommonProperties set.
            properties.setMonitoringUserIsNew(false);
            properties.setSslMode(isSslModeFallback(massRegDb.getSslMode()) ? SslMode.REQUIRE.toString() : massRegDb.getSslMode().toString());
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * Azure SQL Database mapping. Unlike SQL Server, a blank port defaults to 1433 even without an
     * instance name.
     */
    private static void mapPropertiesForAzureSqlDb(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties = initProperties(massRegDb);

        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);
            setPrivilegedUserProperties(properties, massRegDb);
            setMonitoringUserProperties(properties, massRegDb);
            final String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);
            String portParameter = massRegDb.getParameter(MassRegField.PORT);

            if (!StringUtils.hasText(portParameter)) {
                portParameter = "1433";
            }

            properties.setPort(portParameter);

            setAuthenticationMethod(massRegDb, properties );
            // AD and ADSP schemas never register through the privileged user. PASSWORD, or an
            // unchanged schema, leaves the flag as it was.
            if( List.of(AuthenticationSchema.AD, AuthenticationSchema.ADSP).contains(properties.getAuthenticationSchema())) {
                properties.setRegisterUsingPrivilegedUser(Boolean.FALSE);
            }
            properties.setDatabaseName(massRegDb.getParameter(MassRegField.DATABASE));

        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * Azure SQL Managed Instance mapping. The port is taken as given, with no default.
     */
    private static void mapPropertiesForAzureSqlMI(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties = initProperties(massRegDb);

        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);
            setPrivilegedUserProperties(properties, massRegDb);
            setMonitoringUserProperties(properties, massRegDb);

            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);
            properties.setPort(massRegDb.getParameter(MassRegField.PORT));
            properties.setRegisterUsingPrivilegedUser(!properties.canRegisterSqlServerWithoutPrivilegedUser());
            setAuthenticationMethod(massRegDb, properties );
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * Applies only to AZURESQLDB and AZURESQLMI rows with a non-blank method; otherwise the schema
     * is left unchanged. For example, "mep" gives AD, "MESP" gives ADSP, and any other text gives
     * PASSWORD.
     */
    private static void setAuthenticationMethod(MassRegDb massRegDb , MonitoredDatabaseRegistrationProperties properties ) {
        String authMethod =  massRegDb.getParameter(MassRegField.AUTHENTICATION_METHOD  );
        massRegDb.getDatabaseType();

        if(StringUtils.hasText( authMethod ) && List.of( DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI).contains(massRegDb.getDatabaseType()) ){
            if( MEP.equalsIgnoreCase(authMethod)) {
                properties.setAuthenticationSchema( AuthenticationSchema.AD);
            } else if( MESP.equalsIgnoreCase(authMethod)) {
                properties.setAuthenticationSchema( AuthenticationSchema.ADSP);
            } else {
                properties.setAuthenticationSchema( AuthenticationSchema.PASSWORD);
            }
        }
    }

    /**
     * MySQL and MariaDB mapping. A blank port becomes 3306 only when the server name contains a
     * backslash.
     */
    private static void mapPropertiesForMySql(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties= initProperties(massRegDb);
        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);
            setPrivilegedUserProperties(properties, massRegDb);
            setMonitoringUserProperties(properties, massRegDb);
            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);
            String portParameter = massRegDb.getParameter(MassRegField.PORT);
            if (!StringUtils.hasText(portParameter) && Boolean.TRUE.equals(serverParameter.contains("\\"))) {
                portParameter = "3306";
            }

            properties.setPort(portParameter);
            // Available only when both the administrator user and password have text.
            properties.setAdminUserAvailable(isAdminUserAvailable(properties));

            setDatabaseDeployment(massRegDb, properties);
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * Sybase mapping. The privileged-registration flag uses the same user-and-password test as
     * admin availability.
     */
    private static void mapPropertiesForSybase(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties= initProperties(massRegDb);
        try {
            setCommonProperties(properties, massRegDb, igniteParameterService);
            setPrivilegedUserProperties(properties, massRegDb);
            setMonitoringUserProperties(properties, massRegDb);
            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);
            properties.setPort(massRegDb.getParameter(MassRegField.PORT));
            properties.setAdminUserAvailable(isAdminUserAvailable(properties));
            properties.setRegisterUsingPrivilegedUser(isAdminUserAvailable(properties));

            // Sybase takes the SSL mode exactly as given, without a fallback; none given leaves it unset
            if (massRegDb.getSslMode() != null) {
                properties.setSslMode(massRegDb.getSslMode().toString());
            }
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * DB2 mapping. No privileged-user fields are set here, so admin availability depends only on
     * what the new object already holds. The monitoring user is always treated as existing.
     */
    private static void mapPropertiesForDB2(final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties= initProperties(massRegDb);
        try {
            setCommonProperties(properties, massRegDb, igniteParameterService);
            setMonitoringUserProperties(properties, massRegDb);

            String serverParameter = massRegDb.getParameter(MassRegField.SERVER);
            properties.setServerName(serverParameter);
            properties.setHost(serverParameter);
            properties.setPort(massRegDb.getParameter(MassRegField.PORT));
            properties.setDatabaseName(massRegDb.getParameter(MassRegField.DATABASE));
            properties.setAdminUserAvailable(isAdminUserAvailable(properties));
            properties.setMonitoringUserIsNew(false);
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * PostgreSQL mapping. It never registers through the privileged user and forces the monitoring
     * user to existing, overriding MONITORING_USER_CREATE.
     */
    private static void mapPropertiesForPostgreSql(final MassRegDb massRegDb,final IgniteParameterService igniteParameterService) {
        MonitoredDatabaseRegistrationProperties properties= initProperties(massRegDb);
        try {

            setCommonProperties(properties, massRegDb, igniteParameterService);

            properties.setRegisterUsingPrivilegedUser(Boolean.FALSE);
            setMonitoringUserProperties(properties, massRegDb);
            properties.setMonitoringUserIsNew(false);

            setDatabaseDeployment(massRegDb, properties);

            properties.setHost(massRegDb.getParameter(MassRegField.SERVER));
            properties.setPort(massRegDb.getParameter(MassRegField.PORT));
            properties.setDatabaseName(massRegDb.getParameter(MassRegField.DATABASE));
            properties.setSslMode(isSslModeFallback(massRegDb.getSslMode()) ? SslMode.REQUIRE.toString() : massRegDb.getSslMode().toString());
        } catch (Exception e) {
            logException(e, massRegDb.getDatabaseType());
        }
    }

    /**
     * Attaches the object to the row before any mapping step, so a later exception still leaves it
     * reachable from the row.
     */
    private static MonitoredDatabaseRegistrationProperties initProperties(final MassRegDb massRegDb) {
        final MonitoredDatabaseRegistrationProperties properties = new MonitoredDatabaseRegistrationProperties(massRegDb.getDatabaseType());
        properties.setMassReg(true);
        massRegDb.setProperties(properties);
        return properties;
    }

    /**
     * Fields shared by every mapper. The display name is upper-cased, so a missing display name
     * throws and the mapper logs it. A blank repository tablespace falls back to the repository's
     * DEFAULT_TABLESPACE parameter.
     */
    private static void setCommonProperties(final MonitoredDatabaseRegistrationProperties properties, final MassRegDb massRegDb, final IgniteParameterService igniteParameterService) {
        properties.setEntryNumber(massRegDb.getOrder());
        properties.setDisplayName( massRegDb.getParameter(MassRegField.DISPLAY_NAME).toUpperCase() );
        properties.setJdbcDriverProperties(JdbcUtils.deserializeProperties( massRegDb.getParameter(MassRegField.ADDITIONAL_JDBC_URL_PROPERTIES)));
        properties.setAdditionalProperties(JdbcUtils.deserializeProperties( massRegDb.getParameter(MassRegField.ADDITIONAL_CONNECTION_PROPERTIES)));

        //Default tablespace
        String defaultTablespaceName = massRegDb.getParameter(MassRegField.REPOSITORY_TABLESPACE);

        if(!StringUtils.hasText(defaultTablespaceName))
            defaultTablespaceName = igniteParameterService.getRepositoryParameterValue(Parameter.DEFAULT_TABLESPACE).getString();

        properties.setDefaultTablespaceName(defaultTablespaceName);

        // The database group is set only when given, so a blank value keeps whatever the object
        // already had.
        if(StringUtils.hasText(massRegDb.getParameter(MassRegField.DATABASE_GROUP))) {
            properties.setDatabaseGroup(massRegDb.getParameter(MassRegField.DATABASE_GROUP));
        }

        // A credentials query is stored trimmed and marks the monitoring user as existing.
        if(StringUtils.hasText(massRegDb.getParameter(MassRegField.CYBERARK_QUERY))) {
            properties.setCredentialsQuery(massRegDb.getParameter(MassRegField.CYBERARK_QUERY).trim());
            properties.setMonitoringUserIsNew(false);
        }
    }

    private static void setPrivilegedUserProperties(final MonitoredDatabaseRegistrationProperties properties, final MassRegDb massRegDb) {
        properties.setAdministratorUser(massRegDb.getParameter(MassRegField.PRIVILEGED_USER));
        properties.setAdministratorPassword(massRegDb.getParameter(MassRegField.PRIVILEGED_PASSWORD));
    }

    /**
     * Both the user and the password must contain non-whitespace text; either one missing gives
     * false.
     */
    private static boolean isAdminUserAvailable(MonitoredDatabaseRegistrationProperties properties) {
        return StringUtils.hasText(properties.getAdministratorUser()) && StringUtils.hasText(properties.getAdministratorPassword());
    }

    /**
     * Copies the monitoring account fields from the row. It must run after any step that should
     * not be overridden by the MONITORING_USER_CREATE flag.
     */
    private static void setMonitoringUserProperties(final MonitoredDatabaseRegistrationProperties properties, final MassRegDb massRegDb) {
        properties.setMonitoringUser(massRegDb.getParameter(MassRegField.MONITORING_USER));
        properties.setMonitoringPassword(massRegDb.getParameter(MassRegField.MONITORING_PASSWORD));
        // Whether the monitoring account has to be created
        properties.setMonitoringUserIsNew(massRegDb.getBooleanParameter(MassRegField.MONITORING_USER_CREATE));
    }

    /**
     * Passing the exception as the last argument lets SLF4J log its stack trace after filling the
     * single placeholder.
     */
    private static void logException(Exception e, DatabaseType databaseType) {
        LOGGER.error("Unable to get monitored database properties for {}.", databaseType, e);
    }

    /**
     * Treats both a missing mode and one whose text is blank as "use the mapper's default".
     */
    private static boolean isSslModeFallback(final SslMode sslMode) {
        return sslMode == null || !StringUtils.hasText(sslMode.toString());
    }


    /**
     * A blank DEPLOYMENT leaves all three cloud flags untouched. Otherwise each flag is set to
     * whether the parsed type matches it, so at most one is true.
     */
    private static void setDatabaseDeployment(MassRegDb massRegDb, MonitoredDatabaseRegistrationProperties properties){
        String dep = massRegDb.getParameter(MassRegField.DEPLOYMENT);
        if (StringUtils.hasText(dep)) {
            DeploymentLocationType deploymentType = DeploymentLocationType.fromString(dep);
            properties.setAmazonRDS(deploymentType == DeploymentLocationType.AMAZON);
            properties.setOnAzure(deploymentType == DeploymentLocationType.AZURE);
            properties.setGoogleCloud(deploymentType == DeploymentLocationType.GOOGLE);
        }
    }
}
