/*
 * Persists monitored-database registrations into the repository schema and runs setup SQL against
 * it, all through the inherited data source and JdbcTemplate. Registration writes one COND row
 * whose 31 columns are bound in a fixed order. It then links the database to alert groups, copying
 * each group's alerts only when the alert's template accepts the database's type and version.
 * Script runners execute DDL or DML arrays with a per-statement timeout and skip vendor errors
 * that mean an object already exists. Smaller helpers read and write CONPRM parameters, Oracle ERP
 * module display names, database groups and per-database lookup tables.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.SQLTimeoutException;
import com.zaltadex.idc.wizard.dao.ScriptDao;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.oracle.OracleERPModuleTranslation;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabaseVersion;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Data access for the registration wizard. The alert validation path needs alertTemplateService,
 * so setTemplateService must be called before addDatabaseToAlertGroups.
 */
@SecurityResource
public class ScriptDaoImpl extends ThreadLocalDataSourceDao implements ScriptDao {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Matches on upper(P), so the lookup ignores the case in which the parameter name was stored.
	 */
	private static final String SQL_GET_PARM = "select V from CONPRM where upper(P) = ?";
	private static final String SQL_INSERT_PARM = "insert into CONPRM (V,P) values (?,?)";
	private static final String SQL_UPDATE_PARM = "update CONPRM set V=? where P=?";
	private static final String SQL_UPDATE_DB_LICENSE = "update COND set LICENSE=? where ID =?";
	private static final String SQL_INSERT_ALERT_GROUP_DB = "insert into CON_ALERT_GROUP_DBS (ALERT_GROUP_ID,DB_ID) values(?,?)";
	private static final String SQL_GET_ALERTS_IN_ALERT_GROUP = "select ALERT_ID from CON_ALERT_GROUP_ALERTS where ALERT_GROUP_ID=?";
	private static final String SQL_INSERT_ALERT_DATABASE = "insert into CON_ALERT_DB (ALERTID, DBID, LINK_TYPE) values (?,?,?)";
	private static final String SQL_GET_TEMPLATE_ID_FOR_ALERT = "select TEMPLATEID from CON_ALERT where ID = ?";
	/**
	 * Passed to Statement.setQueryTimeout before every script or insert execution.
	 */
	private static final int SQL_TIMEOUT_SECS = 60;
	/**
	 * A failure that arrives after more than 58000 ms, just under the 60 second limit, is reported
	 * as SQLTimeoutException rather than as the driver's own error.
	 */
	private static final long SQL_TIMEOUT_LATE_MILLIS = 58000;

	private AlertTemplateService alertTemplateService;

	public void setTemplateService(AlertTemplateService service) {
		this.alertTemplateService = service;
	}

	/**
	 * Upper-cases and trims the name to match SQL_GET_PARM; a missing row yields null instead of
	 * an exception.
	 */
	@Override
	public String getRepositoryParameter(Parameter parameter) {
		Object[] args = new Object[] { parameter.getName().toUpperCase().trim() };
		int[] argTypes = new int[] { Types.VARCHAR };

		try {
			final String propertyValue = getJdbcTemplate().queryForObject(SQL_GET_PARM, args, argTypes,
					String.class);
			return propertyValue;
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Upsert in two steps: a non-null read picks the UPDATE, otherwise a new row is INSERTed. A
	 * null value throws NullPointerException at value.trim().
	 */
	@Override
	public void setRepositoryParameter(Parameter parameter, String value) {
		String sql = SQL_INSERT_PARM;
		if (getRepositoryParameter(parameter) != null) {
			sql = SQL_UPDATE_PARM;
		}

		// Both statements bind the value first and the name second, so one argument array serves
		// either SQL.
		Object[] args = new Object[] { value.trim(), parameter.getName() };
		int[] argTypes = new int[] { Types.VARCHAR, Types.VARCHAR };

		getJdbcTemplate().update(sql, args, argTypes);
	}

	/**
	 * Column order here is the contract for setDatabaseRecordParameters, which binds by position;
	 * adding a column means adding a placeholder and a setter at the same index.
	 */
	private String getDatabaseRecordInsertSQL() {
		return "insert into COND " + "( "
				+ "ID, NAME, F, LICENSE, COMMAND, STATUS,  QP, SP, SQLTEXT, CONN_STRING, INSTANCE_NAME, INSTANCE_NUM, "
				+ " SECURITY_MODEL, CONN_PORT, CONN_HOST, CONN_DATABASE, CONN_ADD_PROPS, CONN_URL_PROPS, "
				+ " DB_TYPE, MONDBVERSION, MACHINE_NAME, CONN_SERVICE_NAME, CONN_SID, ORACLE_ERP, "
				+ " ORACLE_DBID, ORACLE_DBNAME, ORACLE_CREATE_DATE, EDITION, AUTH_SCHEMA, SSL_MODE, "
				+ " JDBC_DRIVER) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	/**
	 * Binds all 31 parameters in column order by incrementing argIndex, so every branch must
	 * consume exactly one index. A conditional setter that is skipped would shift every later
	 * column.
	 */
	private void setDatabaseRecordParameters(PreparedStatement stmt, MonitoredDatabaseRegistrationProperties prop)
			throws SQLException {
		int argIndex = 1;
		stmt.setInt(argIndex++, prop.getDatabaseID()); // ID
		stmt.setString(argIndex++, prop.getDisplayName()); // NAME
		// New rows always start with F set to Y and no license; the license is written later
		// through setMonitoredDatabaseLicense.
		stmt.setString(argIndex++, "Y"); // F
		stmt.setString(argIndex++, null); // LICENSE
		// The requested start flag only sets COMMAND; STATUS is STOPPED regardless.
		stmt.setString(argIndex++, prop.getStartMonitor() ? DatabaseCommand.START.toString()
				: DatabaseCommand.STOP.toString()); // COMMAND
		stmt.setString(argIndex++, DatabaseStatus.STOPPED.toString());// STATUS
		stmt.setInt(argIndex++, prop.getQuickpollInterval()); // QP
		stmt.setInt(argIndex++, prop.getSummarypollInterval()); // SP
		stmt.setInt(argIndex++, prop.getSqltextInterval()); // SQLTEXT
		// Index 10 is CONN_STRING and index 11 is INSTANCE_NAME, which receives the server name.
		stmt.setString(argIndex++, prop.getOracleConnectionString());
		stmt.setString(argIndex++, prop.getServerName());
		// Zero means no instance number and is stored as SQL NULL rather than 0.
		if (prop.getOracleInstanceNumber() != 0) {
			stmt.setLong(argIndex++, prop.getOracleInstanceNumber()); // INSTANCE_NUM
		} else {
			stmt.setObject(argIndex++, null); // INSTANCE_NUM
		}
		stmt.setString(argIndex++, prop.getSecurityModel().toString()); // SECURITY_MODEL
		stmt.setString(argIndex++, prop.getPort()); // CONN_PORT
		stmt.setString(argIndex++, prop.getHost()); // CONN_HOST
		stmt.setString(argIndex++, prop.getDatabaseName()); // CONN_DATABASE
		stmt.setString(argIndex++, prop.getEncryptedAdditionalProperties()); // CONN_ADD_PROPS
		stmt.setString(argIndex++, JdbcUtils.serializeProperties(prop.getJdbcDriverProperties())); // CONN_URL_PROPS
		stmt.setString(argIndex++, prop.getDatabaseType().toString()); // DB_TYPE
		// Appends a revision, so a version string of 12.1 is stored as 12.1.0.
		stmt.setString(argIndex++, prop.getVersionString() + ".0");// MONDBVERSION
		stmt.setString(argIndex++, prop.getMachineName()); // MACHINE_NAME
		stmt.setString(argIndex++, prop.getServiceName()); // CONN_SERVICE_NAME
		stmt.setString(argIndex++, prop.getOracleSID()); // CONN_SID
		if (prop.isOracleEBusinessEnabled()) { // ORACLE_ERP
			stmt.setString(argIndex++, "Y");
		} else {
			stmt.setString(argIndex++, "N");
		}
		if (prop.getOracleDatabaseNumber() != 0) { // ORACLE_DBID
			stmt.setLong(argIndex++, prop.getOracleDatabaseNumber());
		} else {
			stmt.setObject(argIndex++, null);
		}
		stmt.setString(argIndex++, prop.getOracleDatabaseName());// ORACLE_DBNAME
		// Epoch milliseconds become a Timestamp; zero or negative values are stored as NULL.
		if (prop.getOracleDatabaseCreationDate() > 0) {// ORACLE_CREATE_DATE
			stmt.setTimestamp(argIndex++, new Timestamp(prop.getOracleDatabaseCreationDate()));
		} else {
			stmt.setObject(argIndex++, null);
		}
		stmt.setString(argIndex++, prop.getEditionString()); // EDITION
		// A null authentication schema is stored as NULL; otherwise its database key is stored.
		stmt.setString(argIndex++,
				prop.getAuthenticationSchema() == null ? null : prop.getAuthenticationSchema().getDbKey()); // AUTH_SCHEMA
		stmt.setString(argIndex++, prop.getSslMode()); // SSL_MODE
		stmt.setString(argIndex++, prop.getJdbcDriverClassName()); // JDBC_DRIVER
	}

	/**
	 * Uses the connection from Spring to do this task.
	 */
	@SecurityWrite(properties = { "password", "encryptedAdditionalProperties" })
	@Override
	public void insertDatabaseRecord(MonitoredDatabaseRegistrationProperties prop) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// DataSourceUtils returns the connection bound to a running Spring transaction when
			// there is one, so the insert joins it.
			Connection conn = DataSourceUtils.getConnection(getDataSource());
			String sql = getDatabaseRecordInsertSQL();
			pstmt = conn.prepareStatement(sql);
			setDatabaseRecordParameters(pstmt, prop);

			try {
				// Null SQL text tells executeWithTimeout to run the prepared statement itself.
				executeWithTimeout(pstmt, null);
				logger.trace("Insert COND: {}", sql);
			} catch (SQLException sqle) {
				// The translator may return null, in which case the raw SQLException is rethrown,
				// caught by the outer handler below and translated again under the
				// statement-creation task name.
				org.springframework.dao.DataAccessException dataAccessException = getExceptionTranslator()
						.translate("Insert COND", sql, sqle);
				logger.error("Error inserting COND record: {}", dataAccessException, dataAccessException);
				throwNonNullException(dataAccessException, sqle);
			}
		} catch (SQLException e) {
			org.springframework.dao.DataAccessException dataAccessException2 = getExceptionTranslator()
					.translate("Create statement to insert COND", null, e);
			throwNonNullException(dataAccessException2, e);
		} finally {
			// Only the statement is closed here; the connection is left to DataSourceUtils.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) { /* ignore */ }
			}
		}
	}

	// Add the database to the alert group tables so alerts can be shared with the
	// database
	@Override
	@CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
	public void addDatabaseToAlertGroups(MonitoredDatabaseRegistrationProperties properties) {
		// Add the database to the alert group
		int databaseID = properties.getDatabaseID();
		// Alert ids already linked in this call; an alert shared by groups A {1,2} and B {2,3} is
		// inserted once, so 1, 2 and 3 give three CON_ALERT_DB rows.
		List<AlertGroup> alerts = properties.getAlertGroups();
		List<String> alertIds = new ArrayList<>(); // Track the alert Ids for the database

		for (AlertGroup group : alerts) {
			// Обновление групп оповещений
			Object[] args = { group.getId(), databaseID };
			// The group link row is written even when none of the group's alerts pass validation.
			getJdbcTemplate().update(SQL_INSERT_ALERT_GROUP_DB, args);

			// Добавление ИД оповещений
			for (String alertId : getAlertGroupAlertIds(group.getId())) {
				// Duplicates are checked before validation so a repeated alert costs no template
				// lookup.
				if (!doesIdExistInList(alertIds, alertId) && isAlertDatabaseValid(alertId, properties)) {
					// Link type G marks the alert as linked through a group.
					getJdbcTemplate().update(SQL_INSERT_ALERT_DATABASE, new Object[] { alertId, databaseID, "G" });
					alertIds.add(alertId);
				}
			}
		}
	}

	/**
	 * Writes the key into the COND row created by insertDatabaseRecord; no row is changed if the
	 * id is absent.
	 */
	@Override
	@SecurityWrite(argIndex = 1, type = 10)
	public void setMonitoredDatabaseLicense(Integer databaseId, String licenseKey) {
		Object[] args = new Object[] { licenseKey, databaseId };
		int[] argTypes = new int[] { Types.VARCHAR, Types.INTEGER };

		getJdbcTemplate().update(SQL_UPDATE_DB_LICENSE, args, argTypes);
	}

	/**
	 * Linear scan; call cost grows with the number of alerts already linked.
	 */
	private boolean doesIdExistInList(List<String> ids, final String alertIdToCheck) {
		return ids.stream().anyMatch(alertId -> alertId.equals(alertIdToCheck));
	}

	/**
	 * Resolves the alert's template, picks the first template database entry whose type is UNKNOWN
	 * (any type) or equals the registered type, then checks that entry's version bounds.
	 */
	private boolean isAlertDatabaseValid(String alertId, MonitoredDatabaseRegistrationProperties properties) {
		String tmplId = String.valueOf(getTemplateIdForALert(alertId));
		AlertTemplateView template = alertTemplateService.getTemplateForId(tmplId);
		boolean validType = false;
		AlertTemplateDatabase validTemplateDatabse = null;
		for (AlertTemplateDatabase templateDb : template.getAlertTemplateDatabases()) {
			DatabaseType dbType = templateDb.getType();
			if (dbType == DatabaseType.UNKNOWN || properties.getDatabaseType() == dbType) {
				validType = true;
				validTemplateDatabse = templateDb;
				break;
			}
		}
		if (!validType) {
			return false;
		}
		DatabaseVersion currentVersion = properties.getDatabaseVersion();

		boolean validMinimumVersion = true;
		boolean validMaxVersion = true;
		// Without a known database version both bounds pass, so only the type decides.
		if (currentVersion != null) {
			AlertTemplateDatabaseVersion min = validTemplateDatabse.getMinimumVersion();
			AlertTemplateDatabaseVersion max = validTemplateDatabse.getMaximumVersion();
			if (min != null) {
				// Both bounds are inclusive and compare major, minor and revision; for example a
				// minimum of 11.2.0 accepts 11.2.0 and rejects 11.1.7.
				validMinimumVersion = currentVersion
						.equalsOrGreater(new int[] { min.getMajor(), min.getMinor(), min.getRevision() });
			}
			if (max != null) {
				validMaxVersion = currentVersion
						.equalsOrLess(new int[] { max.getMajor(), max.getMinor(), max.getRevision() });
			}
		}
		// A missing minimum or maximum leaves that side true.
		return validMinimumVersion && validMaxVersion;
	}

	/**
	 * Reads the numeric TEMPLATEID, which the caller turns into a string for the template service.
	 */
	private int getTemplateIdForALert(String alertId) {
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_TEMPLATE_ID_FOR_ALERT, new Object[] { alertId });
	}

	/**
	 * Returns the first column of each row, one alert id per row, in whatever order the database
	 * returns them.
	 */
	private List<String> getAlertGroupAlertIds(String alertGroupId) {
		Object[] args = new Object[] { alertGroupId };
		return getJdbcTemplate().query(SQL_GET_ALERTS_IN_ALERT_GROUP, args, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		});
	}

	/**
	 * Same as runDDL with ignoreErrors false, so only discardError can suppress a failure.
	 */
	@Override
	public void runDDL(String[] sql) throws SQLException {
		runDDL(sql, false);
	}

	@Override
	public void runDDL(String[] sql, boolean ignoreErrors) throws SQLException {
		Statement stmt = null;
		if (sql == null) {
			return;// nothing to run
		}

		try {
			Connection conn = DataSourceUtils.getConnection(getDataSource());
			stmt = conn.createStatement();
			for (String sqlStatement : sql) {
				try {
					if (!StringUtils.isEmpty(sqlStatement)) {
						executeWithTimeout(stmt, sqlStatement);
						logger.trace("runDDL: {}", sqlStatement);
					}
				} catch (SQLException sqle) {
					// Logged at trace before deciding, so ignored failures remain visible when
					// tracing.
					logger.trace("DDL statement '{}' did not execute.", sqlStatement, sqle);
					// The first failure that is neither ignored nor discardable stops the loop;
					// earlier statements have already run.
					if (!ignoreErrors && !discardError(sqle)) {
						org.springframework.dao.DataAccessException dataAccessException = getExceptionTranslator()
								.translate("Running DDL", sqlStatement, sqle);
						logger.error("Error running DDL: {}", dataAccessException, dataAccessException);
						throwNonNullException(dataAccessException, sqle);
					}
				}
			}
		} catch (SQLException e) {
			org.springframework.dao.DataAccessException dataAccessException2 = getExceptionTranslator()
					.translate("DDL statement", null, e);
			throwNonNullException(dataAccessException2, e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) { /* ignore */ }
			}
		}
	}

	@Override
	public void runDML(String[] sql) throws SQLException {
		Statement stmt = null;
		Connection conn = null;
		if (sql == null) {
			return;// nothing to run
		}
		try {
			conn = DataSourceUtils.getConnection(getDataSource());
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			for (String sqlStatement : sql) {
				try {
					if (!StringUtils.isEmpty(sqlStatement)) {
						executeWithTimeout(stmt, sqlStatement);
						logger.trace("runDML: {}", sqlStatement);
					}
				} catch (SQLException sqle) {
					// Unlike runDDL there is no ignore flag; only discardError can let the loop
					// continue.
					if (!discardError(sqle)) {
						org.springframework.dao.DataAccessException dataAccessException = getExceptionTranslator()
								.translate("Running DML", sqlStatement, sqle);
						logger.error("Error running DML: {}", dataAccessException, dataAccessException);
						throwNonNullException(dataAccessException, sqle);
					}
				}
			}

			// Reached only when every statement succeeded or had its error discarded.
			conn.commit();
		} catch (SQLException e) {
			// The SQLExceptions handled here come from obtaining the connection, switching
			// auto-commit, creating the statement, committing, or a raw exception rethrown when
			// translation returned null.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					logger.warn("Unable to rollback DML SQLs {}", ee.toString());
				}
			}
			org.springframework.dao.DataAccessException dataAccessException2 = getExceptionTranslator()
					.translate("DML statement", null, e);
			throwNonNullException(dataAccessException2, e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) { /* ignore */ }
			}
		}
	}

	/**
	 * Accepts either a plain Statement with SQL text or, when stmtStr is null, a PreparedStatement
	 * to execute; the cast fails for any other statement type passed with null text.
	 */
	private void executeWithTimeout(Statement stmt, String stmtStr) throws SQLException {
		long start = -1;
		try {
			stmt.setQueryTimeout(SQL_TIMEOUT_SECS);
			start = System.currentTimeMillis();
			if (stmtStr != null) {
				stmt.execute(stmtStr);
			} else {
				((PreparedStatement) stmt).execute();
			}
		} catch (SQLException sqle) {
			// Elapsed time decides whether the failure was the query timeout, because the driver's
			// exception is not inspected.
			long dur = System.currentTimeMillis() - start;
			if (dur > SQL_TIMEOUT_LATE_MILLIS) {
				throw new SQLTimeoutException(stmtStr, SQL_TIMEOUT_SECS);
			}
			throw sqle;
		}
	}

	/**
	 * Discard the error if it is a "TABLE_NOT_EXISTS", "COLUMN_EXISTS" or
	 * "INDEX_EXISTS" error message.
	 */
	private boolean discardError(SQLException exception) {
		// The product name is looked up on every failing statement; this connection comes straight
		// from the data source and is released through DataSourceUtils.
		Connection connection = null;
		String productName = null;
		try {
			connection = getDataSource().getConnection();
			productName = connection.getMetaData().getDatabaseProductName();
		} catch (SQLException sqle) {
			logger.error("Error getting product name: ", sqle);
			// When the product cannot be determined, the error is kept and the caller rethrows it.
			return false;
		} finally {
			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
		// Oracle errors are matched by code text inside the message; other products are matched on
		// the numeric vendor error code.
		if (productName.equalsIgnoreCase("ORACLE")) {
			String message = exception.getMessage();
			if (errorContains(message, new String[] { "ORA-00955", // permit creation of existing object
					"ORA-00001" // permit creation of index on existing column
			})) {
				return true;// do not throw this one
			}
		} else {
			// The vendor code is compared as text, so an error code of 2714 becomes "2714" and
			// matches.
			String sqlCode = String.valueOf(exception.getErrorCode());
			if (errorEquals(sqlCode, new String[] { "3701", // table not exists
					"2714", // temp table exists
					"2627", // index already exists
					"1913" // index already defined
			})) {
				return true;// do not throw this one
			}
		}
		return false;
	}

	/**
	 * DataAccessException is unchecked, so the translated form propagates past callers' catch
	 * blocks for SQLException; the raw form is checked and can be caught again.
	 */
	private void throwNonNullException(org.springframework.dao.DataAccessException de, SQLException sqle)
			throws SQLException {
		if (null != de) {
			throw de;
		}
		throw sqle;
	}

	/**
	 * Exact, case-insensitive comparison against each code.
	 */
	private boolean errorEquals(String error, String[] codes) {
		return Arrays.stream(codes).anyMatch(error::equalsIgnoreCase);
	}

	/**
	 * Substring test, so a code anywhere in the message matches.
	 */
	private boolean errorContains(String errorMessage, String[] codes) {
		return Arrays.stream(codes).anyMatch(errorMessage::contains);
	}

	/************** Oracle ERP Module Translation ***************/

	// Returns the number of module translations that are currently stored in the
	// repository
	@Override
	public int getModuleTranslationsCount() {
		// Counts every row in CONMOD_DISPLAY.
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from CONMOD_DISPLAY");
	}

	@Override
	public void removeModuleTranslations() {
		// Deletes every translation; loadModuleTranslations does not clear the table itself.
		getJdbcTemplate().update("delete from CONMOD_DISPLAY");
	}

	@Override
	public void loadModuleTranslations(List<OracleERPModuleTranslation> translations) {
		// Setup connection and batch data
		final String insert = "insert into CONMOD_DISPLAY(COMPONENT_NAME,DISPLAY_NAME) values (?,?)";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Takes a raw connection from the data source, not a Spring-bound one, so this method
			// closes it itself.
			conn = getDataSource().getConnection();

			// Wrap in a try/finally to try and preserve the connection's autocommit state
			try {
				conn.setAutoCommit(false);
				stmt = conn.prepareStatement(insert);
				int batchCount = 0;
				for (OracleERPModuleTranslation translation : translations) {
					stmt.setString(1, translation.getModuleName().toUpperCase());
					stmt.setString(2, translation.getDisplayName());
					stmt.addBatch();
					// Executes and commits every 100 rows; 250 translations give batches of 100,
					// 100 and 50 with three commits.
					if (++batchCount >= 100) {
						stmt.executeBatch();
						conn.commit();
						batchCount = 0;
					}
				}
				// Sends the final partial batch; an empty list sends nothing.
				if (batchCount > 0) {
					stmt.executeBatch();
					conn.commit();
				}
			} catch (Exception e) {
				logger.error("Error loading module translations", e);
				try {
					if (conn != null) {
						conn.rollback();
					}
				} catch (SQLException e1) {
					logger.error("Error rolling back transaction for module translation loading", e1);
				}
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e) {
					logger.error("Error closing prepared statement for module translation loading", e);
				}

				try {
					if (conn != null) {
						// Restores auto-commit to true before the connection is closed.
						conn.setAutoCommit(true);
					}
				} catch (SQLException e) {
					logger.error("Error setting AUTOCOMMIT to true on connection for module translation loading", e);
				}
			}
		} catch (Exception e1) {
			// Getting a connection resulted in an exception
			logger.error("Error loading module translations", e1);
		} finally {
			// Handle the cleanup related to a failed connection
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e1) {
				logger.error("Error closing connection for module translation loading", e1);
			}
		}
	}

	/**
	 * Looks for other COND rows with the same Oracle database name and id and the same creation
	 * date as this row; the lowest of their group ids is returned.
	 */
	@Override
	public long getDatabaseGroupForMatchingNode(long databaseId, String oracleDbName, long oracleDbId,
			long oracleCreationDate) {
		long databasegroup = 0;
		// The creation date is read from this database's own row, so the oracleCreationDate
		// argument is not bound.
		String sql = "select min(DBGROUPID) from COND where ID<>? and ORACLE_DBNAME=? and ORACLE_DBID=? and ORACLE_CREATE_DATE=(select ORACLE_CREATE_DATE from COND where ID=?)";
		Object[] values = new Object[] { databaseId, oracleDbName, oracleDbId, databaseId };
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.NUMERIC };
		try {
			databasegroup = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, values, types);
		} catch (IncorrectResultSizeDataAccessException e) {
			databasegroup = 0;
		}
		return databasegroup;
	}

	@Override
	public int getDatabaseGroupId(String databaseGroupName) {
		try {
			int databasegroup = SpringJdbcUtils.queryForInt(getJdbcTemplate(),
					"select ID from CONDBGROUP where lower(NAME) = ?",
					new Object[] { databaseGroupName.toLowerCase() }, new int[] { Types.VARCHAR });
			return databasegroup;
		} catch (IncorrectResultSizeDataAccessException e) {
			return 0;
		}
	}

	@Override
	public boolean isExistingDatabaseGroup(String databaseGroupName) {
		String sql = "select count(*) from CONDBGROUP where lower(NAME)=?";
		Object[] values = new Object[] { databaseGroupName.toLowerCase() };
		int[] types = new int[] { Types.VARCHAR };
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, values, types);
		return count > 0;
	}

	@Override
	public String getDatabaseGroupName(long databaseGroupId) {
		// The numeric id is written into the SQL text; a missing group returns null.
		String sql = "select NAME from CONDBGROUP where ID=" + databaseGroupId;
		try {
			String objectName = getJdbcTemplate().queryForObject(sql, String.class);
			return objectName;
		} catch (IncorrectResultSizeDataAccessException e) {
			return null;
		}
	}

	@Override
	public void createDatabaseGroup(long databaseId, String databaseGroupName, String databaseGroupType) {
		String sql = "insert into CONDBGROUP (ID,NAME,GROUPTYPE) values (?,?,?)";
		Object[] values = new Object[] { databaseId, databaseGroupName, databaseGroupType };
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR, Types.VARCHAR };
		getJdbcTemplate().update(sql, values, types);
	}

	@Override
	public void addDatabaseToGroup(long database, long databaseGroup) {
		String sql = "update COND set DBGROUPID=" + databaseGroup + " where ID=" + database;
		getJdbcTemplate().update(sql);
	}

	@Override
	public void addRowToWaitEvents(MonitoredDatabaseRegistrationProperties properties, int id, String name) {
		String cmd = "insert into CONEV_" + properties.getDatabaseID() + " (ID,NAME) values (?,?)";
		Object[] values = new Object[] { (long) id, name };
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR };
		getJdbcTemplate().update(cmd, values, types);
	}

	@Override
	public void addRowToOSUsername(MonitoredDatabaseRegistrationProperties properties, int id, String name) {
		String cmd = "insert into CONO_" + properties.getDatabaseID() + " (ID,NAME) values (?,?)";
		Object[] values = new Object[] { (long) id, name };
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR };
		getJdbcTemplate().update(cmd, values, types);
	}

	@Override
	public void addRowToCyberArkCred(long id, String query) {
		getJdbcTemplate().update(
				"insert into CON_CRED_CYBERARK (ENTITY_TYPE, ENTITY_ID, QUERY) values ('D', ?, ?)",
				new Object[] { id, query });
	}

}
