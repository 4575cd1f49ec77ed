package com.zaltadex.ignite.common.jdbc;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.repo.RepoDatabaseDriverName;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.database.oracle.properties.OracleLdapProperties;
import com.telletix.dpa.database.oracle.properties.OracleNameResolutionPath;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.collections4.MapUtils;

/**
 * Builds JDBC URLs and connection properties for repository databases, and chooses between LDAP
 * and TNS alias resolution for Oracle by making trial connections.
 */
public class CommonJdbcConnectionUtils extends JdbcConnectionUtils {

	/**
	 * Constructs the JDBC URL for the specified repository properties object.
	 */
	public static String getUrl(final CommonRepositoryProperties repositoryProperties) {	
		return CommonJdbcConnectionUtils.getUrl(repositoryProperties, false, true);
	}

	/**
	 * A non-empty override URL is returned as given. Built URLs get the driver properties appended
	 * after them. When omitJDBCPrefixIfPresent is set, the Oracle, SQL Server and MySQL builders
	 * leave off the "jdbc:..." prefix. Azure SQL Database always keeps it.
	 */
	public static String getUrl(final CommonRepositoryProperties repositoryProperties, final boolean omitJDBCPrefixIfPresent, boolean logMessages) {	
		String path = null;

		// Fails fast here, because every later step reads from these properties.
		if (repositoryProperties == null) {
			throw new IllegalArgumentException("Repository Properties has not been set.");
		}

		DatabaseType databaseType = repositoryProperties.getDatabaseType();
		// The driver class name is resolved before any branch so it can be passed to
		// appendPropertiesToUrl. It is not needed when an override URL is used.
		String jdbcDriverClassName = CommonJdbcConnectionUtils.loadDriver(databaseType);

		path = repositoryProperties.getOverrideUrl();

		if (!StringUtils.isEmpty(path)) {
			//if override driver has been specified, instantiate it on the classpath.
			String overrideDriverClassName = repositoryProperties.getOverrideDriverClassName();

			// The override driver is loaded only when an override URL is in use. A driver class
			// name given without an override URL is ignored.
			if (!StringUtils.isEmpty(overrideDriverClassName)) {
				CommonJdbcConnectionUtils.loadDriver(databaseType, overrideDriverClassName);
			}
		} else {
			switch (databaseType) {
				case ORACLE:
					path = omitJDBCPrefixIfPresent ?
							CommonJdbcConnectionUtils.buildOracleURL(repositoryProperties, false) : CommonJdbcConnectionUtils.buildOracleURL(repositoryProperties);
					break;

				case SQLSERVER:
				case AZURESQLMI:
					path = omitJDBCPrefixIfPresent ?
							CommonJdbcConnectionUtils.buildSQLServerURL(repositoryProperties, false) : CommonJdbcConnectionUtils.buildSQLServerURL(repositoryProperties);
					break;

				case MYSQL: // Handles MySQL and MariaDb
					path = omitJDBCPrefixIfPresent ?
							CommonJdbcConnectionUtils.buildMySQLURL(repositoryProperties, false) : CommonJdbcConnectionUtils.buildMySQLURL(repositoryProperties);
					break;

				case AZURESQLDB:
					path = CommonJdbcConnectionUtils.buildAzureSqlDbURL(repositoryProperties);
					break;

				default:
					throw new IllegalArgumentException("Database type [" + databaseType + "] is not currently supported");
			}

			// Properties are appended only to built URLs. An override URL is taken to carry its
			// own parameters.
			path = appendPropertiesToUrl(path, repositoryProperties.getJdbcDriverProperties(), databaseType, jdbcDriverClassName);
		}

		CommonJdbcConnectionUtils.loadDriver(databaseType);

		if (logMessages) {
			System.out.println(repositoryProperties + ", JDBC URL [" + path + "]");
		}

		return path;
	}

    /**
     * Builds a map of connection property values.
     */
    public static Properties getConnectionPropertyMap(final CommonRepositoryProperties repositoryProperties) {
        Properties props = new Properties();

        String user = repositoryProperties.getUser();

        if (!StringUtils.isEmpty(user)) {
            // Drops a "DOMAIN\" prefix, so "CORP\jsmith" becomes "jsmith". With more than one
            // backslash, only the second segment is kept.
            String[] tokens = user.split("\\\\");

            if (tokens.length > 1) {
                user = tokens[1];
            }

            props.put("user", user.trim());
        }

        String password = repositoryProperties.getCredentialsSupplier().getStringPassword();

        if (!StringUtils.isEmpty(password)) {
            props.put("password", password);
        }

        // Order matters, because later puts overwrite earlier keys. Additional properties can
        // replace user and password, and the database-specific values override both.
        props.putAll(repositoryProperties.getAdditionalProperties());

        props.putAll(getDatabaseSpecificConnectionPropertyMap(repositoryProperties));

        return props;
    }

    /**
     * Gets connection properties specific to an underlying database type.
     */
    private static Map<String, String> getDatabaseSpecificConnectionPropertyMap(final CommonRepositoryProperties repositoryProperties) {
        Map<String, String> connectionPropertyMap = new HashMap<>();

        // Only SQL Server and Azure SQL MI add entries. Every other type returns an empty map.
        switch (repositoryProperties.getDatabaseType()) {
            case AZURESQLMI:
            case SQLSERVER:
                // Sets the language used for messages from the SQL Server driver.
                connectionPropertyMap.put("LANGUAGE", "us_english");
                break;
        }

        return connectionPropertyMap;
    }

    /**
     * Concatenates the Oracle URL portion depicting how Oracle can be located via TNS resolution and/or
     * LDAP resolution.
     *
     * For LDAP, the format of the URL is as follows:
     *
     * jdbc:oracle:thin:@ldap://<host>:<port>/<oracle_name>,<context>,<oracle_realm>
     *
     * In the preceding example:
     *
     * <ul>
     *     <li><b>&lt;host&gt;</b>. The host name of the LDAP server. Use a comma-separated list of host names for
     *     failover LDAP server list. Failover occurs in the order of the listed host names, followed by failover
     *     to well known Oracle Net connect descriptors, and then the host names or addresses listed in the
     *     tnsnames.ora file.
     *     </li>
     *
     *     <li><b>port</b>. The TCP/IP port number where LDAP is running. If the &lt;port&gt; value is omitted,
     *     then it defaults to 389, the default port number for LDAP.
     *     </li>
     *
     *     <li><b>&lt;oracle_name&gt;</b>. The &lt;oracle_name&gt; is the Oracle Application Server (OracleAS)
     *     entry that corresponds to an OracleNetService entry in OracleNames and the service registration name
     *     of a database instance.</li>
     *
     *     <li><b>&lt;context&gt;</b>. The directory search base. JDBC thin interprets a "," as a "%2C" because
     *     an RFC 1738 legal URL cannot contain special characters such as ",". Typically, the default base is
     *     the root of the directory tree. Therefore, the &lt;context&gt; value can be omitted if an Oracle
     *     Context is stored directly at the root of the directory tree.
     *     </li>
     *
     *     <li><b>&lt;oracle_realm&gt;</b>. The name of an Oracle Context. Normally, this is a
     *     "LATEST_OR(cn=OracleContext)" and it corresponds to the fully-qualified domain name. The
     *     &lt;oracle_realm&gt; value is normally omitted because the default value is chosen as the normal
     *     default realm.
     *     </li>
     * </ul>
     *
     * @param repositoryProperties The repository properties
     *
     * @return The full Oracle URL
     */
    private static String resolveAndBuildOracleNamingURL(final CommonRepositoryProperties repositoryProperties) {
        // Each getConnectionFailureReason call below opens a real connection. Resolution therefore
        // does network I/O and can take as long as up to two connection attempts.
        OracleNameResolutionPath primaryPath = ORA_NAME_RESOLUTION_PROPERTIES.getPrimaryNameResolutionPath();
        OracleLdapProperties ldapProperties = ORA_NAME_RESOLUTION_PROPERTIES.getLDAPProperties();
        String oracleConnectDescriptor = repositoryProperties.getOracleConnectDescriptor();
        CommonConnectionFailureReason failureReason = null;
        String oracleNameResolutionURL = null;

        // ====================================================================
        // Build the TNS names alias URL.  This is more of a less necessary step at
        // this point because it has already been determined that the repository does not
        // take the form of a full Oracle connection descriptor.  However, we will
        // know the exact failure reason of a TNS referenced connection if needed.
        // ====================================================================
        String tnsNamesAliasURL = buildOracleTNSNamesAliasURL(oracleConnectDescriptor);

        // With LDAP as the primary path, LDAP is tried first and TNS only after LDAP fails.
        // Without LDAP properties, the TNS alias is used with no trial connection.
        if (primaryPath == OracleNameResolutionPath.LDAP) {
            if (ldapProperties != null) {
                String ldapURL = buildOracleLdapURL(ldapProperties, oracleConnectDescriptor);
                CommonConnectionFailureReason ldapConnectionFailureReason =
                    getConnectionFailureReason(ldapURL, repositoryProperties);

                oracleNameResolutionURL = ldapURL;

                if (ldapConnectionFailureReason != null) {
                    CommonConnectionFailureReason tnsConnectionFailureReason =
                        getConnectionFailureReason(tnsNamesAliasURL, repositoryProperties);

                    oracleNameResolutionURL = tnsNamesAliasURL;

                    if (tnsConnectionFailureReason != null) {
                        oracleNameResolutionURL =
                            determineURLForFailedOracleNameConnection(ldapURL, tnsNamesAliasURL,
                                ldapConnectionFailureReason, tnsConnectionFailureReason);
                    }
                }
            } else {
                oracleNameResolutionURL = tnsNamesAliasURL;
            }
        } else {
            // With TNS as the primary path, the alias is the default. LDAP is tried only when LDAP
            // properties exist and the TNS trial fails.
            oracleNameResolutionURL = tnsNamesAliasURL;

            if (ldapProperties != null) {
                CommonConnectionFailureReason tnsConnectionFailureReason =
                    getConnectionFailureReason(tnsNamesAliasURL, repositoryProperties);

                if (tnsConnectionFailureReason != null) {
                    // There has been a connection failure of some sort on the tnsNamesAliasURL connection. Let's
                    // try the LDAP connection parameters to see if that results in a successful connection.
                    String ldapURL = buildOracleLdapURL(ldapProperties, oracleConnectDescriptor);
                    CommonConnectionFailureReason ldapConnectionFailureReason =
                        getConnectionFailureReason(ldapURL, repositoryProperties);

                    oracleNameResolutionURL = ldapURL;

                    if (ldapConnectionFailureReason != null) {
                        oracleNameResolutionURL =
                            determineURLForFailedOracleNameConnection(ldapURL, tnsNamesAliasURL,
                                ldapConnectionFailureReason, tnsConnectionFailureReason);
                    }
                }
            }
        }

        return oracleNameResolutionURL;
    }

    /**
     * Attempts to determine the appropriate connection URL to use in the
     * event a connection cannot be made directly.
     *
     * @param ldapURL The LDAP JDBC URL built
     * @param tnsNamesAliasURL The TNS Names JDBC URL built
     * @param ldapConnectionFailureReason The failure reason on the LDAP url based
     *                                    connection attempt
     * @param tnsConnectionFailureReason The failure reason on the TNS url based
     *                                   connection attempt
     *
     * @return The appropriate URL to use.
     */
    private static String determineURLForFailedOracleNameConnection(final String ldapURL, final String tnsNamesAliasURL,
        final CommonConnectionFailureReason ldapConnectionFailureReason,
        final CommonConnectionFailureReason tnsConnectionFailureReason) {
        // When exactly one path failed on name resolution, the other path's URL is returned, since
        // its failure came later than lookup. In every other case the TNS alias wins.
        if ((ldapConnectionFailureReason == CommonConnectionFailureReason.NAME_RESOLUTION_ERROR)  &&
            (tnsConnectionFailureReason != CommonConnectionFailureReason.NAME_RESOLUTION_ERROR)) {
            return tnsNamesAliasURL;
        } else if ((ldapConnectionFailureReason != CommonConnectionFailureReason.NAME_RESOLUTION_ERROR)  &&
            (tnsConnectionFailureReason == CommonConnectionFailureReason.NAME_RESOLUTION_ERROR)) {
            return ldapURL;
        }

        return tnsNamesAliasURL;
    }

    /**
     * Parses the Oracle direct connection parameters.
     */
    private static String buildOracleDirectConnectURL(final CommonRepositoryProperties repositoryProperties) {
        return buildOracleDirectConnectURLImpl(repositoryProperties.getHost(), repositoryProperties.getPort(),
            repositoryProperties.getServiceName(), repositoryProperties.getSID());
    }

    /**
     * Builds a JDBC URL for Oracle.
     */
    private static String buildOracleURL(final CommonRepositoryProperties repositoryProperties) {
        return buildOracleURL(repositoryProperties, true);
    }

    private static String buildOracleURL(final CommonRepositoryProperties repositoryProperties,
										 final boolean prefixToUse) {
        String oracleConnectDescriptor = repositoryProperties.getOracleConnectDescriptor();

        if (!StringUtils.isEmpty(oracleConnectDescriptor)) {
            // A full descriptor is used as given, with the thin prefix added only when requested.
            // Name-resolved and direct URLs are built without the prefixToUse flag.
            if (isFullOracleConnectDescriptor(oracleConnectDescriptor)) {
                oracleConnectDescriptor = (prefixToUse ? "jdbc:oracle:thin:@" : "") + oracleConnectDescriptor;
            } else {
                oracleConnectDescriptor = resolveAndBuildOracleNamingURL(repositoryProperties);
            }
        } else {
            oracleConnectDescriptor = buildOracleDirectConnectURL(repositoryProperties);
        }

        return oracleConnectDescriptor;
    }

    /**
     * True only for Oracle with a non-empty descriptor that is not a full connect descriptor. This
     * is the same test buildOracleURL uses to choose name resolution.
     */
    public static boolean connectionRequiresNameResolution(final CommonRepositoryProperties repositoryProperties) {
        boolean requiresNameResolution = false;

        if (repositoryProperties.getDatabaseType() == DatabaseType.ORACLE) {
            String oracleConnectDescriptor = repositoryProperties.getOracleConnectDescriptor();

            if (!StringUtils.isEmpty(oracleConnectDescriptor)) {
                requiresNameResolution = !isFullOracleConnectDescriptor(oracleConnectDescriptor);
            }
        }

        return requiresNameResolution;
    }

    /**
     * Builds a MySQL URL.
     */
    private static String buildMySQLURL(final CommonRepositoryProperties repositoryProperties) {
        return buildMySQLURL(repositoryProperties, true);
    }

	private static String buildMySQLURL(final CommonRepositoryProperties repositoryProperties,
										final boolean prefixToUse) {
		StringBuilder sb = new StringBuilder();

		if (prefixToUse) {
			sb.append("jdbc:mysql://");
		}

        String host = repositoryProperties.getHost();
        String port = repositoryProperties.getPort();
        String database = repositoryProperties.getDatabaseName();

        if (StringUtils.hasText(host)) {
            sb.append(host);

            if (StringUtils.hasText(port)) {
                sb.append(':').append(port.trim());
            }

            // A trailing '/' is always written, even with no database, so the URL has the form
            // host[:port]/[db].
            if (StringUtils.hasText(database)) {
                sb.append('/').append(database.trim());
            } else {
                sb.append('/');
            }

            // The timeout is multiplied by 1000 here, so it is presumably held in seconds. A value
            // of 30 gives "socketTimeout=30000". The trailing '&' lets later parameters be
            // appended directly.
            if (repositoryProperties.getClientSocketTimeout() != null && repositoryProperties.getClientSocketTimeout() > 0) {
                sb.append("?socketTimeout=").append(repositoryProperties.getClientSocketTimeout()*1000).append('&');
            }

            return sb.toString();
        }

        logger.error("Host property missing for MySQL JDBC URL creation [host={}, port={}, db={}]", host, port, database, new Throwable());

        throw new IllegalArgumentException("MySQL JDBC URL requires a host name");
    }

    /**
     * Builds a SQL Server JDBC URL.
     */
    private static String buildSQLServerURL(final CommonRepositoryProperties repositoryProperties) {
        return buildSQLServerURL(repositoryProperties, true);
    }

    private static String buildSQLServerURL(final CommonRepositoryProperties repositoryProperties,
    										final boolean prefixToUse) {
        StringBuilder sb = new StringBuilder();

        if (prefixToUse) {
            // If the JDBC URL prefix is being added, define the SQL Server
            // prefix to account for those running either the Microsoft Driver or the JTDS driver.
            if (!JdbcConnectionUtils.isRepoUsingMicrosoftDriver(repositoryProperties.getDatabaseType())) {
                sb.append("jdbc:jtds:sqlserver://");
            } else {
                sb.append("jdbc:sqlserver://");
            }
        }

        String host = repositoryProperties.getHost();
        String port = repositoryProperties.getPort();
        String database = repositoryProperties.getDatabaseName();
        String user = repositoryProperties.getUser();

        String domain = null;

        // Extract the instance if there is one. For example, "host\instance".
        String[] tokens = host.split("\\\\");

        if (tokens.length == 1) {
            tokens = host.split("/");
        }

        host = tokens[0].trim();
        String instance = null;

        if (tokens.length > 1) {
            instance = tokens[1].trim();
        }

        StringTokenizer st = new StringTokenizer(user == null ? "" : user, "\\");

        if (st.countTokens() == 2) {
            domain = st.nextToken();

            // skip past the user.
            st.nextToken();
        }

        // This check cannot fail after split and trim, because a null host already threw above.
        if (host != null) {
            // Specify the appropiate driver.
            if (!JdbcConnectionUtils.isRepoUsingMicrosoftDriver(repositoryProperties.getDatabaseType())) {
                sb.append(host);

                if (!StringUtils.isEmpty(port)) {
                    sb.append(':').append(port.trim());
                }

                if (!StringUtils.isEmpty(database)) {
                    sb.append('/').append(database.trim());
                }

                if (!StringUtils.isEmpty(domain)) {
                    sb.append(";domain=").append(domain.trim());
                }

                if (!StringUtils.isEmpty(instance)) {
                    sb.append(";instance=").append(instance);
                }

                if (repositoryProperties.getClientSocketTimeout() != null && repositoryProperties.getClientSocketTimeout() > 0) {
                    // Unlike the Microsoft branch below, this value is appended without the *1000
                    // scaling.
                    sb.append(";socketTimeout=").append(repositoryProperties.getClientSocketTimeout());
                }
            } else {
                sb.append(host);

                // The Microsoft driver gets either instanceName or a port, never both. When an
                // instance is present, the port is ignored.
                if (StringUtils.hasText(instance)) {
                    sb.append(";instanceName=").append(instance);
                } else if (!StringUtils.isEmpty(port)) {
                    sb.append(':').append(port.trim());
                }

                if (!StringUtils.isEmpty(database)) {
					sb.append(";database=").append(database.trim());
                }

				if (repositoryProperties.getClientSocketTimeout() != null && repositoryProperties.getClientSocketTimeout() > 0) {
                    sb.append(";socketTimeout=").append(repositoryProperties.getClientSocketTimeout()* 1000);
				}

                // If the user has added encryption, don't append these.
                Map<String, String> additionalProperties = repositoryProperties.getJdbcDriverProperties();

                // Encryption defaults to on only when the caller set neither encrypt nor
                // trustServerCertificate, so any explicit setting is kept as it is.
                if (!additionalProperties.containsKey("encrypt") &&
                    !additionalProperties.containsKey("trustServerCertificate")) {
                    // Default to encryption with the driver's validation of the server certificate.
                    sb.append(";encrypt=").append(true);
                }
            }

            return sb.toString();
        } else {
            throw new IllegalArgumentException("SQL Server JDBC URL requires a host name");
        }
    }

    /**
     * Builds and Azure SQL Database JDBC URL.
     */
    public static String buildAzureSqlDbURL(final CommonRepositoryProperties repositoryProperties) {
        StringBuilder sb = new StringBuilder();

        sb.append("jdbc:sqlserver://");

        String host = repositoryProperties.getHost();
        String port = repositoryProperties.getPort();
        String database = repositoryProperties.getDatabaseName();

        if(StringUtils.isEmpty(host)) {
            logger.error("Host property missing for Azure SQL Database JDBC URL creation [host={}, port={}, db={}]",
                host, port, database, new Throwable());

            throw new IllegalArgumentException("Azure SQL Database JDBC URL requires a host name");
        } else if (StringUtils.isEmpty(host)) {
            logger.error("Database property missing for Azure SQL Database JDBC URL creation [host={}, port={}, db={}]",
                host, port, database, new Throwable());

            throw new IllegalArgumentException("Azure SQL Database JDBC URL requires a database name");
        }

        sb.append(host);

        if (StringUtils.hasText(port)) {
            sb.append(':').append(port.trim());
        }

        sb.append(";database=").append(database).append(';');

        // Builds a wildcard from the host's domain suffix. For example, "srv.database.windows.net"
        // gives "hostNameInCertificate=*.database.windows.net". A host without a dot is used
        // whole.
        sb.append("hostNameInCertificate=*").append(host.contains(".") ? host.substring(host.indexOf('.')) : host).append(';').append("loginTimeout=30;");

        // Apply the default Microsoft JDBC connection properties.
        ConnectionProperties connProps = new ConnectionProperties(repositoryProperties.getDatabaseType(),
            null);

        connProps.setCredentialsSupplier(repositoryProperties.getCredentialsSupplier().getSupplier());

        JdbcConnectionUtils.setMsJdbcDefaultConnectionProps(connProps, repositoryProperties.getUser());

        if(MapUtils.isNotEmpty(connProps.getAdditionalProperties())) {
            sb.append(connProps.getAdditionalPropertiesAsString());
        }

        return sb.toString();
    }

    /**
     * Toggles the named property between the two authentication modes for a retry. The value
     * written is based on the current "authentication" value, or on "integratedSecurity" when that
     * is empty. Returns the authentication value as it was before the call, which may be null.
     */
    public static String setDifferentSqlServerAuthenticationParameter(Map<String, String> connectionPropertyMap,
                                                                      String propertyKey) {
        String currentAuthenticationParameter = connectionPropertyMap.get("authentication");

        if (!StringUtils.isEmpty(currentAuthenticationParameter)) {
            // Authentication is the current parameter used.
            if ("NotSpecified".equals(currentAuthenticationParameter)) {
                logger.debug("Attempting to connect using '{}=ActiveDirectoryPassword'", propertyKey);
                connectionPropertyMap.put(propertyKey, "ActiveDirectoryPassword");
            } else if ("ActiveDirectoryPassword".equalsIgnoreCase(currentAuthenticationParameter)) {
                logger.debug("Attempting to connect using '{}=NotSpecified'", propertyKey);
                connectionPropertyMap.put(propertyKey, "NotSpecified");
            }
        } else {
            // Integrated Security is the parameter used.
            String integratedSecurityParameter = connectionPropertyMap.get("integratedSecurity");

            if (!StringUtils.isEmpty(integratedSecurityParameter)) {
                boolean useIntegratedSecurity = !Boolean.parseBoolean(integratedSecurityParameter);

                logger.debug("Attempting to connect using '{}={}", propertyKey, useIntegratedSecurity);
                connectionPropertyMap.put(propertyKey, Boolean.toString(useIntegratedSecurity));
            }
        }

        return currentAuthenticationParameter;
    }

    private static CommonConnectionFailureReason getConnectionFailureReason(final String jdbcURL,
        final CommonRepositoryProperties repositoryProperties) {
        CommonConnectionFailureReason failureReason = null;
        String user = repositoryProperties.getUser();
        String password = repositoryProperties.getCredentialsSupplier().getStringPassword();
        Connection conn = null;

        try {
            // Connects only to classify a failure. A successful connection is closed at once, and
            // a null return means the URL worked.
            conn = DriverManager.getConnection(jdbcURL, user, password);
        } catch (Exception ex) {
            CommonDatabaseConnectionException cEx = CommonConnectionExceptionTranslator.translate(repositoryProperties, ex);

            failureReason = cEx.getConnectionFailureReason();
        } finally {
            if (conn != null) {
                // Close errors are swallowed so that they cannot hide the outcome of the
                // connection attempt.
                try { conn.close(); } catch (Exception ex){}
            }
        }

        return failureReason;
    }

    /**
     * Sets the appropriate JDBC driver name to the passed in connection properties object.
     *
     * @param connProps
     */
    public static void setRepoJdbcDriver(final ConnectionProperties connProps) {
        JdbcDriver driver;

        DatabaseType databaseType = connProps.getDatabaseType();

        switch (databaseType) {
            case ORACLE:
                driver = JdbcDriver.ORACLE;
                break;

            case SQLSERVER:
                // SQL Server uses jTDS or the Microsoft driver depending on the USE_JTDS_SS_DRIVER
                // flag. AZURESQLMI always uses the Microsoft driver, as AZURESQLDB does.
                driver = USE_JTDS_SS_DRIVER ? JdbcDriver.JTDS_SQL_SERVER : JdbcDriver.MS_SQL;

                break;

            case MYSQL:
                // MariaDB is the default for MySQL. The MySQL driver is chosen only when the
                // driver name matches MySQLDriver, ignoring case.
                if (StringUtils.isEmpty(connProps.getJdbcDriverName()) || !connProps.getJdbcDriverName().equalsIgnoreCase(RepoDatabaseDriverName.MySQLDriver.name())) {
                    driver = JdbcDriver.MARIADB;
                }
                else{
                    driver = JdbcDriver.MYSQL;
                }
                break;

            case AZURESQLDB:
            case AZURESQLMI:
                driver = JdbcDriver.MS_SQL;
                break;

            default:
                throw new IllegalArgumentException("Jdbc driver not defined for database type [" + databaseType + "]");
        }

        connProps.setJdbcDriverClassName(driver.getDriverClassName());
    }
}
