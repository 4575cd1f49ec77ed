/*
 * Carries the repository settings for a SQL Server target. It reports the SQLSERVER type and holds
 * the repository database name and the names of its data and log files. All three are plain bean
 * properties, stored as given with no checks and no link between them.
 */
package com.zaltadex.iwc.webservice.repo.sqlserver;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.webservice.repo.RepositoryProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Repository operation on SQL Server: the repository database and its data and log files.
 */
@XmlRootElement( name = "SqlServerRepositoryProperties" )
public class SqlServerRepositoryProperties extends RepositoryProperties {

	private static final long serialVersionUID = 5286309961322384436L;

	private String databaseName;

	/**
	 * The data file of the repository database; nothing here derives it from databaseName.
	 */
	private String databaseFileName;

	/**
	 * The log file of the repository database, kept apart from the data file name.
	 */
	private String logFileName;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.SQLSERVER;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseFileName() {
		return databaseFileName;
	}

	public void setDatabaseFileName(String databaseFileName) {
		this.databaseFileName = databaseFileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
}
