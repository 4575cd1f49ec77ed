/*
 * Reads the connected server's version by running product-specific SQL through the inherited JDBC
 * template, and wraps the parsed text in a DatabaseVersion. For Oracle and SQL Server it can also
 * build a display string. The two public methods dispatch on DatabaseType, and any type without a
 * case gets null. Some lookups fall back to a second strategy: SQL Server parses @@VERSION when
 * the SERVERPROPERTY query fails, and DB2 reads JDBC metadata when its table-function query fails.
 * The optional translator is installed on the template in initDao, so it decides which Spring
 * exception types reach the catch blocks below.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.DatabaseVersionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.oracle.utils.VersionUtils;

import java.sql.DatabaseMetaData;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public class DatabaseVersionDaoJdbc extends AbstractDaoJdbc implements DatabaseVersionDao {
	
	/**
	 * Stays null unless injected, in which case initDao leaves the template's own exception
	 * translation in place.
	 */
	private SQLExceptionTranslator sqlExceptionTranslator;

	/**
	 * Optional translator that replaces the JDBC template's default exception
	 * translation when set.
	 * 
	 * @param sqlExceptionTranslator translator to apply in initDao
	 */
	public final void setSQLExceptionTranslator(SQLExceptionTranslator sqlExceptionTranslator) {
		this.sqlExceptionTranslator = sqlExceptionTranslator;
	}

	@Override
	protected void initDao() throws Exception {
		// Set exception mapper if it was injected
		if (sqlExceptionTranslator != null)
			getJdbcTemplate().setExceptionTranslator(sqlExceptionTranslator);
	}

	@Override
	public DatabaseVersion getDatabaseVersion(DatabaseType databaseType) {

		// A null databaseType makes this enum switch throw NullPointerException before any query
		// runs.
		switch (databaseType) {
		case ORACLE:
			return getOracleVersion();

		case SQLSERVER:
			return getSQLServerVersion();

		case AZURESQLDB:
			return getAzureSqlDbVersion();

		case AZURESQLMI:
			return getAzureSqlMIVersion();
			
		case SYBASE:
			return getSybaseVersion();

		case DB2:
			return getDB2Version();

		case MYSQL:
			return getMySQLVersion();

		case MARIADB:
			return getMariaDBVersion();
			
		case POSTGRESQL:
			return getPostgreSQLVersion();

		default:
			return null;
		}
	}

	private DatabaseVersion getOracleVersion() {
		String sqlResult = getOracleVersionFromQuery();
		String version = VersionUtils.getOracleVersionFromQueryResult(sqlResult);
		return new DatabaseVersion(DatabaseType.ORACLE, version);
	}

	/**
	 * Reads the short banner first, because only its parsed major version shows whether
	 * banner_full exists. For 18 and above it re-queries and returns the full banner instead.
	 * Spring's queryForObject throws if the filter matches no row or more than one row.
	 */
	private String getOracleVersionFromQuery() {
		String sql = "select banner from v$version where banner like '%Oracle%'";
		String sqlResult = getJdbcTemplate().queryForObject(sql, String.class);

		// This parse is used only for the version check below; callers parse or format the
		// returned string themselves.
		String version = VersionUtils.getOracleVersionFromQueryResult(sqlResult);
		DatabaseVersion majorVersion = new DatabaseVersion(DatabaseType.ORACLE, version);

		// Outcomes:
		// true: Oracle 18 or greater
		// false: older than Oracle 18
		if (majorVersion.equalsOrGreater(18)) {
			sql = "select banner_full from v$version where banner_full like '%Oracle%'";
			sqlResult = getJdbcTemplate().queryForObject(sql, String.class);
		}

		return sqlResult;
	}

	private DatabaseVersion getAzureSqlDbVersion() {
		return getSQLServerVersionImpl(DatabaseType.AZURESQLDB);
	}

	private DatabaseVersion getSQLServerVersion() {
		return getSQLServerVersionImpl(DatabaseType.SQLSERVER);
	}

	private DatabaseVersion getAzureSqlMIVersion() {
		return getSQLServerVersionImpl(DatabaseType.AZURESQLMI);
	}

	private DatabaseVersion getSQLServerVersionImpl(DatabaseType databaseType) {
		DatabaseVersion version = null;
		String sql = "SELECT CONVERT(varchar(100), SERVERPROPERTY('productversion')) as VERSION";
		try {
			Map<String, Object> resultMap = getJdbcTemplate().queryForMap(sql);
			// A null column gives a DatabaseVersion built with a null version string.
			String string = getStringFromObject(resultMap.get("VERSION"));
			version = new DatabaseVersion(databaseType, string);
		} catch (Exception e) {
			logger.warn("Unable to retrieve database version using '{}'", sql);
			version = getSQLServerVersionLegacy(databaseType);
		}
		return version;
	}

	@Override
	public String getDatabaseVersionDisplay(DatabaseType databaseType) {

		switch (databaseType) {
		case ORACLE:
			return getOracleVersionDisplay();

		case SQLSERVER:
			return getSQLServerVersionDisplay();
		default:
			return null;
		}
	}

	private String getOracleVersionDisplay() {
		String sqlResult = getOracleVersionFromQuery();
		return DatabaseVersionUtils.buildOracleVersionDisplay(sqlResult);
	}

	/**
	 * Unlike getSQLServerVersionImpl, a failure here is only logged and yields null; there is no
	 * legacy fallback.
	 */
	private String getSQLServerVersionDisplay() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CONVERT(nvarchar(128), SERVERPROPERTY('ProductVersion')) PRODUCT_VERSION, ");
		sql.append("CONVERT(nvarchar(128), SERVERPROPERTY('ProductLevel')) PRODUCT_LEVEL, ");
		sql.append("CONVERT(nvarchar(128), SERVERPROPERTY('ProductUpdateLevel')) PRODUCT_UPDATE_LEVEL, ");
		sql.append("@@VERSION VERSION");
		try {
			Map<String, Object> resultMap = getJdbcTemplate().queryForMap(sql.toString());
			String productVersion = getStringFromObject(resultMap.get("PRODUCT_VERSION"));
			String productLevel = getStringFromObject(resultMap.get("PRODUCT_LEVEL"));
			String productUpdateLevel = getStringFromObject(resultMap.get("PRODUCT_UPDATE_LEVEL"));
			String version = getStringFromObject(resultMap.get("VERSION"));
			return DatabaseVersionUtils.buildSqlServerVersionDisplay(version, productVersion, productLevel, productUpdateLevel);
		} catch (Exception e) {
			logger.warn("Unable to retrieve database version using '{}'", sql);
			return null;
		}
	}

	/**
	 * Trimming strips padding such as trailing blanks from CONVERT results; null stays null.
	 */
	private String getStringFromObject(Object object) {
		return object == null ? null : object.toString().trim();
	}

	private DatabaseVersion getSQLServerVersionLegacy(DatabaseType databaseType) {
		// Read
		String sql = "select @@VERSION";
		String serverVersionStr = getJdbcTemplate().queryForObject(sql, String.class);

		// indexOf returns -1 when there is no dash. A dash at position 0 also fails the loop's
		// startIndex > 0 test, so both cases reach the warning and return null.
		int startIndex = serverVersionStr.indexOf('-');

		// Process
		while (startIndex > 0) {
			try {
				// A dash that is one of the last two characters makes substring throw. The catch
				// then searches again from startIndex + 2, where indexOf finds nothing and the
				// loop ends.
				String remainder = serverVersionStr.substring(startIndex + 2);

				// Keep extracting number until it cannot be parsed as an integer
				StringBuilder sb = new StringBuilder();
				// Reads one character at a time and keeps '.' and anything Integer.parseInt
				// accepts. The first other character, such as the space in "5 (X64)", ends the
				// scan.
				for (int i = 0; i < remainder.length(); i++) {
					String s = remainder.substring(i, i + 1);
					if (".".equals(s))
						sb.append(s);
					else {
						try {
							Integer.parseInt(s);
							sb.append(s);
						} catch (NumberFormatException e) {
							break;
						}
					}
				}

				String versionStr = sb.toString();
				return new DatabaseVersion(databaseType, versionStr);

			} catch (RuntimeException e) {
				// Unable to match that part, look for another
				startIndex = serverVersionStr.indexOf('-', startIndex + 2);
			}
		}

		logger.warn("Unable to parse database version from '{}'", serverVersionStr);
		return null;
	}

	private DatabaseVersion getSybaseVersion() {
		String sql = "select @@VERSION";
		String serverVersion = getJdbcTemplate().queryForObject(sql, String.class);
		String version = null;
		String tokens[] = serverVersion.split("/");
		if (tokens.length > 1) {
			version = tokens[1];
			return new DatabaseVersion(DatabaseType.SYBASE, version);
		} else {
			return null;
		}
	}

	private DatabaseVersion getDB2Version() {
		try {
			String sql = "SELECT service_level, fixpack_num FROM TABLE(sysproc.env_get_inst_info()) as INSTANCEINFO";
			return getJdbcTemplate().query(sql, resultSet -> {
				if (resultSet.next()) {
					String serviceLevel = resultSet.getString("service_level");
					if (serviceLevel != null) {
						serviceLevel = serviceLevel.replaceAll("DB2 v", "");
					}
					return new DatabaseVersion(DatabaseType.DB2, serviceLevel, resultSet.getString("fixpack_num"));
				} else {
					throw new EmptyResultDataAccessException("Db2 version query unexpectedly returned no rows", 1);
				}
			});
		} catch (DataAccessException e) {
			logger.debug("Could not get DB2 service level and fix pack number due to [{}].", e.getMessage());
			return getDB2VersionFromMetaData();
		}
	}

	private DatabaseVersion getDB2VersionFromMetaData() {
		// The cast selects JdbcTemplate's StatementCallback overload, because the lambda alone
		// would also fit the other callback overloads. Major 11 and minor 5 give "11.5".
		return getJdbcTemplate().execute((StatementCallback<DatabaseVersion>) s -> {
			DatabaseMetaData metaData = s.getConnection().getMetaData();
			int major = metaData.getDatabaseMajorVersion();
			int minor = metaData.getDatabaseMinorVersion();
			String versionStr = major + "." + minor;
			return new DatabaseVersion(DatabaseType.DB2, versionStr);
		});
	}

	private DatabaseVersion getMySQLVersion() {
		final String SQL_VERSION = "select version()";
		final String SQL_VENDOR_COMMENT = "select @@global.VERSION_COMMENT";
		final String SQL_VERSION_AURORA = "select @@aurora_version";

		// Starts as one empty token, so if version() fails, the result is built from an empty base
		// string instead of failing on a missing array.
		String[] tokens = { "" };
		boolean isAurora = false;
		String versionAurora = null;
		try {
			versionAurora = getJdbcTemplate().queryForObject(SQL_VERSION_AURORA, String.class);
			if (versionAurora != null) {
				isAurora = true;
			}
		} catch (UncategorizedSQLException | TransientDataAccessResourceException e) {
			logger.trace("Could not get MySQL Aurora version");
		}

		try {
			String version = getJdbcTemplate().queryForObject(SQL_VERSION, String.class);
			// Only the part before the first '-' is kept as the number; "5.7.40-log" gives base
			// "5.7.40" and comment token "log".
			tokens = version.split("-");
		} catch (DataAccessException e) {
			logger.debug("Could not get MySQL version due to [{}].", e.getMessage());
		}
		StringBuilder fullVersion = new StringBuilder(tokens[0]);
		if (!isAurora) {

			String vendor = "";
			try {
				final String VENDOR_PERCONA = "(Percona)";
				final String SQL_CONST_PERCONA = "percona";
				final String VENDOR_MARIADB = "(MariaDB)";
				final String SQL_CONST_MARIADB = "mariadb";

				String vendorComment = getJdbcTemplate().queryForObject(SQL_VENDOR_COMMENT, String.class);
				if (vendorComment != null) {
					if (vendorComment.toLowerCase().contains(SQL_CONST_PERCONA.toLowerCase())) {
						vendor = VENDOR_PERCONA;
					} else if (vendorComment.toLowerCase().contains(SQL_CONST_MARIADB.toLowerCase())) {
						vendor = VENDOR_MARIADB;
					}
				}
				// Reached when the comment is null or names neither vendor, so "5.7.40-MariaDB" is
				// still labelled from the version suffix.
				if (vendor.isEmpty()) {
					if (tokens.length >= 2) {
						String versionComment = tokens[1];
						if (versionComment != null) {
							if (versionComment.toLowerCase().contains(SQL_CONST_PERCONA.toLowerCase())) {
								vendor = VENDOR_PERCONA;
							} else if (versionComment.toLowerCase().contains(SQL_CONST_MARIADB.toLowerCase())) {
								vendor = VENDOR_MARIADB;
							}
						}
					}
				}
					if (!vendor.isEmpty()) {
					fullVersion.append(' ').append(vendor);
					logger.trace("Detected MySQL vendor '{}'.", vendor);
					}
			} catch (DataAccessException e) {
				logger.debug("Could not get MySQL version comment due to [{}].", e.getMessage());
			}
        } else {
			fullVersion.append(' ').append("(Aurora ").append(versionAurora).append(')');
		}

		return new DatabaseVersion(DatabaseType.MYSQL, fullVersion.toString());
	}

	/**
	 * Same Aurora probe and base version as MySQL, but it adds no vendor label. Instead it returns
	 * null when the server cannot be confirmed as MariaDB.
	 */
	private DatabaseVersion getMariaDBVersion() {
		final String SQL_VERSION = "select version()";
		final String SQL_VENDOR_COMMENT = "select @@global.VERSION_COMMENT";
		final String SQL_VERSION_AURORA = "select @@aurora_version";

		String[] tokens = { "" };
		boolean isAurora = false;
		String versionAurora = null;
		try {
			versionAurora = getJdbcTemplate().queryForObject(SQL_VERSION_AURORA, String.class);
			if (versionAurora != null) {
				isAurora = true;
			}
		} catch (UncategorizedSQLException | TransientDataAccessResourceException e) {
			logger.trace("Could not get MariaDB Aurora version");
		}

		try {
			String version = getJdbcTemplate().queryForObject(SQL_VERSION, String.class);
			tokens = version.split("-");
		} catch (DataAccessException e) {
			logger.debug("Could not get MariaDB version due to [{}].", e.getMessage());
		}
		StringBuilder fullVersion = new StringBuilder(tokens[0]);
		if (!isAurora) {
			// MariaDB version may not indicate MariaDB so should test
			// for MariaDB using SQL_VENDOR_COMMENT query or version
			try {
				final String SQL_CONST_MARIADB = "mariadb";

				String vendorComment = getJdbcTemplate().queryForObject(SQL_VENDOR_COMMENT, String.class);
				// Rejects only when a non-null comment lacks "mariadb" and the version suffix
				// lacks it too. A null comment or a failed comment query accepts the version.
				if (vendorComment != null && !vendorComment.toLowerCase().contains(SQL_CONST_MARIADB.toLowerCase())) {
					if (tokens.length < 2 || !tokens[1].toLowerCase().contains(SQL_CONST_MARIADB.toLowerCase())) {
						return null;
					}
				}
			} catch (DataAccessException e) {
				logger.debug("Could not get MariaDB version comment due to [{}].", e.getMessage());
			}
        } else {
			fullVersion.append(' ').append("(Aurora ").append(versionAurora).append(')');
		}
		return new DatabaseVersion(DatabaseType.MARIADB, fullVersion.toString());
	}

	private DatabaseVersion getPostgreSQLVersion() {
		final String SQL_VERSION = "SELECT current_setting('server_version')";
		// Drops everything from the first space, so "15.4 (Debian 15.4-1)" becomes "15.4". A null
		// setting would fail on replaceAll.
		String version = getJdbcTemplate().queryForObject(SQL_VERSION, String.class).replaceAll(" .*", ""); 
		return new DatabaseVersion(DatabaseType.POSTGRESQL, version);
	}

}
