/*
 * Holds, in one shared instance, the configured sql_mode name, auto-correct flag and session
 * variables for monitor and repository connections, each in a pre-8 and an 8-and-later variant.
 * Setters fill the fields; each getter takes a live Connection and picks the variant with
 * MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0), so a server whose version cannot be
 * read gets the pre-8 settings. Unset fields stay null or false, which the getters pass on as null
 * or an empty sql_mode clause.
 */
package com.zaltadex.idc.util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlSqlMode {
	private static final Logger LOGGER = LoggerFactory.getLogger(MySqlSqlMode.class);

	/**
	 * Eagerly created singleton; every caller of getInstance reads and writes the same fields.
	 */
	private static final MySqlSqlMode instance = new MySqlSqlMode();

	/**
	 * Pre-8 settings; a null sql_mode name means no sql_mode clause is produced.
	 */
	private String monitorDBSqlMode;
	private boolean monitorAutoCorrect;
	private String monitorSessionVariables;
	private String repositorySqlMode;
	private boolean repositoryAutoCorrect;
	private String repositorySessionVariables;
	private String repositoryIsolationLevel;

	/**
	 * Settings chosen when the server reports version 8.0.0 or later.
	 */
	private String monitorDBSqlModeEight;
	private boolean monitorAutoCorrectEight;
	private String monitorSessionVariablesEight;
	private String repositorySqlModeEight;
	private boolean repositoryAutoCorrectEight;
	private String repositorySessionVariablesEight;

	public static MySqlSqlMode getInstance()
	{
		return instance;
	}

	public void setRepositorySqlMode(String repositorySqlMode) {
		this.repositorySqlMode = repositorySqlMode;
	}

	public void setRepositorySqlModeAutoCorrect(boolean repositoryAutoCorrect) {
		this.repositoryAutoCorrect = repositoryAutoCorrect;
	}

	public void setMonitorSqlMode(String monitorSqlMode) {
		this.monitorDBSqlMode = monitorSqlMode;
	}

	public void setMonitorSqlModeAutoCorrect(boolean monitorAutoCorrect) {
		this.monitorAutoCorrect = monitorAutoCorrect;
	}

	/**
	 * These four setters store the 8-and-later values; each boolean argument is stored as an
	 * auto-correct flag.
	 */
	public void setRepositorySqlModeEight(String repositorySqlModeEightOrHigher) {this.repositorySqlModeEight = repositorySqlModeEightOrHigher;}

	public void setRepositorySqlModeEightAutoCorrect(boolean repositorySqlModeEightOrHigher) {this.repositoryAutoCorrectEight = repositorySqlModeEightOrHigher;}

	public void setMonitorSqlModeEight(String monitorSqlModeEightOrHigher) {this.monitorDBSqlModeEight = monitorSqlModeEightOrHigher;}

	public void setMonitorSqlModeEightAutoCorrect(boolean monitorSqlModeEightOrHigher) {this.monitorAutoCorrectEight = monitorSqlModeEightOrHigher;}

	/**
	 * Each call reads connection metadata to choose the variant, so the result can differ between
	 * connections to servers of different versions. The trace message builds the same string a
	 * second time, only when trace logging is on.
	 */
	public String getRepositorySqlModeString(Connection connection) {
		String returnThis = null;
		if(MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0)){
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Repository using MySQL 8+ sql_modes: {}{}", getSqlModeString(repositorySqlModeEight, repositoryAutoCorrectEight), MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = getSqlModeString(repositorySqlModeEight, repositoryAutoCorrectEight);
		}
		else {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Repository using MySQL pre 8 sql_modes: {}{}", getSqlModeString(repositorySqlMode, repositoryAutoCorrect), MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = getSqlModeString(repositorySqlMode, repositoryAutoCorrect);
		}
		return returnThis;
	}

	/**
	 * Same selection as the repository getter, using the monitor fields.
	 */
	public String getMonitorSqlModeString(Connection connection) {
		String returnThis = null;
		if(MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0)){
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Monitor using MySQL 8+ sql_modes: {}{}", getSqlModeString(monitorDBSqlModeEight, monitorAutoCorrectEight), MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = getSqlModeString(monitorDBSqlModeEight, monitorAutoCorrectEight);
		} else {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Monitor using MySQL pre 8 sql_modes: {}{}", getSqlModeString(monitorDBSqlMode, monitorAutoCorrect), MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = getSqlModeString(monitorDBSqlMode, monitorAutoCorrect);
		}
		return returnThis;
	}

	public boolean hasRepositorySqlMode(Connection connection) {
		return hasSqlMode(connection, repositoryAutoCorrect, repositorySqlMode, repositoryAutoCorrectEight, repositorySqlModeEight);
	}

	public boolean hasMonitorSqlMode(Connection connection) {
		return hasSqlMode(connection, monitorAutoCorrect, monitorDBSqlMode, monitorAutoCorrectEight, monitorDBSqlModeEight);
	}

	/**
	 * True when either the flag or the name is set for the variant matching the server. A flag set
	 * with a null name still answers true, yet getSqlModeString then returns an empty string.
	 */
	private boolean hasSqlMode(Connection connection, boolean flagBefore8, String sqlBefore8, boolean flagAfter8, String sqlAfter8) {
		if(MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0)) {
			return flagAfter8 || sqlAfter8 != null;
		}
		else {
			return flagBefore8 || sqlBefore8 != null;
		}
	}

	/**
	 * With auto-correct on, the server-side expression keeps NO_BACKSLASH_ESCAPES if the global
	 * mode has it; with a null name the session keeps the global mode.
	 */
	private static String getSqlModeString(String sqlModeName, boolean shouldCorrectBadEscapes) {
		// Worked cases: name "STRICT_TRANS_TABLES" with correction gives
		// sql_mode=CONCAT('STRICT_TRANS_TABLES', ...), whose subquery appends
		// ",NO_BACKSLASH_ESCAPES" only when the global mode contains it; without correction it
		// gives sql_mode='STRICT_TRANS_TABLES'. The name is copied between single quotes as given.
		StringBuilder sb = new StringBuilder();
		
		if(shouldCorrectBadEscapes && sqlModeName != null)
			sb.append("sql_mode=CONCAT('").append(sqlModeName).append("', (select case (select @@global.sql_mode like '%NO_BACKSLASH_ESCAPES%') WHEN 0 THEN '' ELSE ',NO_BACKSLASH_ESCAPES' END))");
		else if(sqlModeName!=null)
			sb.append("sql_mode='").append(sqlModeName).append("'");
		
		return sb.toString();
	}

	public void setMonitorSessionVariables(String monitorSessionVariables) {
		this.monitorSessionVariables = monitorSessionVariables;
	}

	public void setMonitorSessionVariablesEight(String monitorSessionVariablesEight) {
		this.monitorSessionVariablesEight = monitorSessionVariablesEight;
	}

	public void setRepositorySessionVariables(String repositorySessionVariables) {
		this.repositorySessionVariables = repositorySessionVariables;
	}

	public void setRepositorySessionVariablesEight(String repositorySessionVariablesEight) {
		this.repositorySessionVariablesEight = repositorySessionVariablesEight;
	}

	/**
	 * Returns the stored string as-is, which is null when the matching setter was never called.
	 */
	public String getMonitorSessionVariables(Connection connection) {
		String returnThis = null;
		if(MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0)) {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Monitor using MySQL 8+ session variables: {}{}", monitorSessionVariablesEight, MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = monitorSessionVariablesEight;
		}
		else {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Monitor using MySQL pre 8 session variables: {}{}", monitorSessionVariables, MySQLUtils.getConnectionInfo(connection));
			}
			returnThis = monitorSessionVariables;
		}
		return returnThis;
	}

	/**
	 * Picks the variant the same way as the monitor getter, without trace logging.
	 */
	public String getRepositorySessionVariables(Connection connection) {
		String returnThis = null;
		if(MySQLUtils.mySqlVersionGreaterOrEqual(connection, 8, 0, 0)) {
			returnThis = repositorySessionVariablesEight;
		}
		else {
			returnThis = repositorySessionVariables;
		}
		return returnThis;
	}

	public void setRepositoryIsolationLevel(String repositoryIsolationLevel) {this.repositoryIsolationLevel = repositoryIsolationLevel;}

	/**
	 * One value for every server version; there is no 8-and-later variant.
	 */
	public String getRepositoryIsolationLevel() {return repositoryIsolationLevel;}

}
