/*
 * Static helpers for MySQL-family servers. They classify a failure by the vendor error code and
 * SQLState of its root SQLException. They tell MariaDB and Percona from plain MySQL by
 * case-insensitive substring checks on version and edition strings, and they build a query
 * fingerprinter for the detected flavor. Version checks on a live Connection go through
 * getDatabaseVersion, which reads JDBC metadata and yields null for an unrecognised driver or a
 * metadata failure, so both version comparisons then answer false. The remaining helpers supply
 * SQL fragments, the system schema list and a column-existence lookup.
 */
package com.zaltadex.idc.util;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.DatabaseVersionUtils;
import com.zaltadex.idc.util.sqlfingerprinter.MySQLType;
import com.zaltadex.idc.util.sqlfingerprinter.MySqlQueryFingerprinter;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class MySQLUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLUtils.class);
    /**
     * The whole string must match, ending in a space and parentheses that hold only letters:
     * "8.0.1 (Abc)" and even "8.0.1 ()" match, while "8.0.1 (Abc1)" or anything after the closing
     * parenthesis does not.
     */
    private static final Pattern MYSQL_FORKED_VERSION_PATTERN = Pattern.compile("^.* \\([A-Za-z]*\\)$");
    /**
     * Immutable List.of list handed out as-is by getSystemDatabases, so callers share it and any
     * attempt to modify it throws UnsupportedOperationException.
     */
    private static final List<String> MYSQL_SYSTEM_SCHEMA_LIST = List.of("information_schema", "performance_schema", "sys", "mysql", "world", "sakila");

    /**
     * Both the vendor error code and the SQLState of the root SQLException must match; when no
     * SQLException is found the answer is false. The two methods below follow the same rule with
     * their own code and state pairs.
     */
    public static boolean isAccessDeniedError(Exception e) {
    	SQLException sqle = com.zaltadex.idc.util.ExceptionUtils.getRootSQLException(e);
    	if (sqle!=null && 1142 == sqle.getErrorCode() && "42000".equals(sqle.getSQLState())) {
    		return true;
    	}
    	return false;
    }

	public static boolean isTableDoesNotExistError(Exception e) {
		SQLException sqle = com.zaltadex.idc.util.ExceptionUtils.getRootSQLException(e);
		if (sqle!=null && 1146 == sqle.getErrorCode() && "42S02".equals(sqle.getSQLState())) {
			return true;
		}
		return false;
	}

	public static boolean isUnsupportedAuthenticationError(Exception e) {
		SQLException sqle = com.zaltadex.idc.util.ExceptionUtils.getRootSQLException(e);
		if (sqle!=null && 1251 == sqle.getErrorCode() && "08004".equals(sqle.getSQLState())) {
			return true;
		}
		return false;
	}

	/**************************************MySQL Fingerprinter Methods******************************************/
	public static long getDigestHash(String text) {
        return StringUtils.hashCode64(text);
    }

	/**
	 * A MARIADB database type wins outright; otherwise the flavor comes from the edition and
	 * version strings, so a MYSQL-typed server whose strings mention mariadb or percona still gets
	 * that flavor.
	 */
	public static MySqlQueryFingerprinter getMySQLFingerPrinter(MonitoredDatabaseProperties monitoredDatabaseProperties){
		if(monitoredDatabaseProperties.getDatabaseType() == DatabaseType.MARIADB){
			return new MySqlQueryFingerprinter(DatabaseVersionUtils.getVersionInteger(monitoredDatabaseProperties.getDatabaseVersion()), MySQLType.MARIADB);
		}
		return new MySqlQueryFingerprinter(DatabaseVersionUtils.getVersionInteger(monitoredDatabaseProperties.getDatabaseVersion()),
										   MySQLUtils.getMySQLType(monitoredDatabaseProperties.getEditionString(), monitoredDatabaseProperties.getDatabaseVersionString()));
	}

	/**
	 * MariaDB is tested before Percona, so strings mentioning both yield MARIADB; two null strings
	 * fall through to MYSQL.
	 */
	public static MySQLType getMySQLType(String edition, String version){
		if(MySQLUtils.isMariaDb(version, edition)) return MySQLType.MARIADB;
		if(MySQLUtils.isPercona(version, edition)) return MySQLType.PERCONA;
		return MySQLType.MYSQL;
	}

	/**
	 * True if the raw version string ends with a parenthesized word, like (Apache) or (SpaceBase).
	 */
	public static boolean isMySQLFork(DatabaseVersion databaseVersion) {
	    return MYSQL_FORKED_VERSION_PATTERN.matcher(databaseVersion.getRawVersionString()).matches();
	}

	/**
	 * A null provider answers false; otherwise both the raw version string and the edition are
	 * searched.
	 */
	public static boolean isMariaDb(MonitoredDatabasePropertyProvider monitoredDatabasePropertyProvider) {
		if(monitoredDatabasePropertyProvider!=null)
			return isMariaDb(monitoredDatabasePropertyProvider.getDatabaseVersion().getRawVersionString(), monitoredDatabasePropertyProvider.getEditionString());
		else
			return false;
	}

	/**
	 * Only the product version from metadata is searched, as no edition is at hand; any exception
	 * while reading it is logged as a warning and answered as false.
	 */
	public static boolean isMariaDb(Connection mysqlConnection) {
		if(mysqlConnection!=null)
			try {return isMariaDb(mysqlConnection.getMetaData().getDatabaseProductVersion(), null);}
			catch (Exception e) {LOGGER.warn("Error getting MySQL Database Metadata. {}",e.getMessage());return false;}
		else
			return false;
	}

	/**
	 * Use if you don't have the full string for edition
	 * @param version the database version string
	 * @return true if the version string mentions MariaDB
	 */
	public static boolean isMariaDb(String version){
		return isEdition("mariadb", version, null);
	}

	private static boolean isMariaDb(String version, String edition){
		return isEdition("mariadb", version, edition);
	}

	private static boolean isPercona(String version, String edition){
		return isEdition("percona", version, edition);
	}

	/**
	 * Case-insensitive check whether the version or the edition string contains the snippet.
	 */
	private static boolean isEdition(String snip, String version, String edition){
		// Lowercasing both sides makes the test case-insensitive, e.g. "10.6.12-MariaDB" contains
		// "mariadb" once lowercased and returns true; a null string is skipped and a match in
		// either one is enough.
		String checkString = snip.toLowerCase();
		if(version!=null && version.toLowerCase().contains(checkString)) return true;
		if(edition!=null && edition.toLowerCase().contains(checkString)) return true;
		return false;
	}

	private static DatabaseVersion getDatabaseVersion(Connection connection){
        DatabaseVersion dbver = null;
		try {
			DatabaseMetaData meta = connection.getMetaData();
			// The driver name, compared case-insensitively, picks the branch; any other driver, or
			// a SQLException caught below, leaves dbver null.
			if("MySQL Connector/J".equalsIgnoreCase(meta.getDriverName())){
				dbver = new DatabaseVersion(DatabaseType.MYSQL, meta.getDatabaseProductVersion());
			} else if("MariaDB connector/J".equalsIgnoreCase(meta.getDriverName())){
				// This driver serves both MySQL and MariaDB; tell them apart by the product version.
				if(isMariaDb(meta.getDatabaseProductVersion(), null)){
					dbver = new DatabaseVersion(DatabaseType.MARIADB, meta.getDatabaseProductVersion());
				} else {
					dbver = new DatabaseVersion(DatabaseType.MYSQL, meta.getDatabaseProductVersion());
				}
			}
		} catch (SQLException e) {
			LOGGER.warn("Error getting MySQL Database Version. {}",e.getMessage());
		}
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("getDatabaseVersion() :{}", getConnectionInfo(connection));
		}
		return dbver;
	}

	/**
	 *
	 * @param connection (MySQL only)
	 * @param major major version of MySQL (8.0.21, major = 8)
	 * @param minor minor version of MySQL (8.0.21, minor = 0)
	 * @param patch patch level of MySQL (8.0.21, patch = 21)
	 * @return true if the connection's MySQL version is greater than or equal to the given version,
	 *         false if the version cannot be determined
	 */
	public static boolean mySqlVersionGreaterOrEqual(Connection connection, int major, int minor, int patch){
		// Example: a server reporting 8.0.21 checked against (8, 0, 0) gives true; an unknown
		// version gives false rather than an exception.
		DatabaseVersion dbv = getDatabaseVersion(connection);
		if(dbv!=null) {
			return dbv.equalsOrGreater(new int[] {major, minor, patch});
		}
		return false;
	}

	/**
	 * An unknown version answers false here too, so false from one comparison does not imply true
	 * from the other.
	 */
	public static boolean mySqlVersionLessOrEqual(Connection connection, int major, int minor, int patch){
		DatabaseVersion dbv = getDatabaseVersion(connection);
		if(dbv!=null) {
			return dbv.equalsOrLess(new int[] {major, minor, patch});
		}
		return false;
	}

	/**
	 * Package-private so MySqlSqlMode can add it to trace output; each line starts with a line
	 * separator and two tabs to sit indented under the log message. A SQLException is ignored and
	 * whatever was appended before it is returned, possibly an empty string.
	 */
	static String getConnectionInfo(Connection connection){
		StringBuilder b = new StringBuilder();
		try {
			DatabaseMetaData meta = connection.getMetaData();
			String newline = System.lineSeparator() + "\t\t";
			b.append(newline);
			b.append("MySQL Connection : ").append(meta.getURL()).append(newline);
			b.append("MySQL JDBC Driver: ").append(meta.getDriverName()).append(": ").append(meta.getDriverVersion()).append(newline);
			b.append("MySQL DB Version : ").append(meta.getDatabaseProductName()).append(": ").append(meta.getDatabaseProductVersion());
		} catch (SQLException e) {
		}
		return b.toString();
    }

	/**
	 * MariaDB always gets false; any other type needs 8.0.1 or later, so 8.0.0 gives false and
	 * 8.0.1 gives true. The provider and its DatabaseVersion are dereferenced without null checks.
	 */
	public static boolean usePerformanceLockTables(MonitoredDatabasePropertyProvider provider){
		boolean checkVersion;
		if(provider.getDatabaseType()!=DatabaseType.MARIADB)
			checkVersion = provider.getDatabaseVersion().equalsOrGreater(new int[] {8, 0 ,1});
		else
			checkVersion = false;
		return checkVersion;
	}

	/**
	 * Returns " ORDER BY NULL " for MySQL unless disabled by the com.zaltadex.mysql.order.by.null property.
	 * @param dbType
	 * @return " ORDER BY NULL " or an empty string
	 */
	public static String getOrderByNullString(DatabaseType dbType) {
		// The property defaults to true, so MySQL gets the clause unless it is set to false; every
		// other type gets the empty string. The surrounding spaces let callers append the result
		// straight onto a query.
		if (dbType == DatabaseType.MYSQL && SystemPropertiesUtils.getBooleanProperty("com.zaltadex.mysql.order.by.null", true)) {
			return " ORDER BY NULL ";
		}
		return "";
	}

	public static List<String> getSystemDatabases(){
		return MYSQL_SYSTEM_SCHEMA_LIST;
	}

	/**
	 * Returns each name from colNames that exists as a column of the given table and schema, once;
	 * NamedParameterJdbcTemplate expands the :columns list into the IN list. Map.of rejects null
	 * values, so table, schema and colNames must be non-null.
	 */
	public static List<String> getColumns(String table, String schema, List<String> colNames, JdbcTemplate jdbcTemplate) {
		String sql = " SELECT distinct COLUMN_NAME FROM information_schema.COLUMNS where COLUMN_NAME in(:columns) and TABLE_NAME =:tableName and TABLE_SCHEMA =:tableSchema";
		Map m = Map.of("columns", colNames,
					   "tableName", table,
					   "tableSchema", schema);
		NamedParameterJdbcTemplate jdbcTemplateX = new NamedParameterJdbcTemplate(jdbcTemplate);
		return jdbcTemplateX.queryForList(sql, m, String.class);
	}

}
