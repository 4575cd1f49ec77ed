/*
 * Carries the repository settings for an Azure SQL Database target. It reports the AZURESQLDB type
 * and holds the repository database name as a plain bean property.
 */
package com.zaltadex.iwc.webservice.repo.azuresqldb;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.webservice.repo.RepositoryProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Repository operation on Azure SQL Database.
 */
@XmlRootElement( name = "AzureSqlDbRepositoryProperties" )
public class AzureSqlDbRepositoryProperties extends RepositoryProperties {

	private static final long serialVersionUID = 2231658914735880263L;

	private String databaseName;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.AZURESQLDB;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		// The name is stored as given, with no check or trimming, so null and blank values pass
		// through.
		this.databaseName = databaseName;
	}
}
