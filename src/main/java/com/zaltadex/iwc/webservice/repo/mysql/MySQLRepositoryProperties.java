/*
 * Carries the repository settings for a MySQL target. It reports the MYSQL type and holds the
 * repository database name as a plain bean property.
 */
package com.zaltadex.iwc.webservice.repo.mysql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.webservice.repo.RepositoryProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Repository operation on MySQL.
 */
@XmlRootElement( name = "MySQLRepositoryProperties" )
public class MySQLRepositoryProperties extends RepositoryProperties {

	private static final long serialVersionUID = -6617467716383337036L;

	private String databaseName;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.MYSQL;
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
