package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;

/**
 * A common interface for different types of database changes, their
 * configuration and application.
 *
 */
public interface Change {
	/**
	 * Every migration step implements this, with a display name, the XML tag that maps to it, and
	 * type filters given as strings.
	 */
	public String getChangeName();

	public String getTagName();

	public String getRepositoryDatabaseTypes();

	public void setRepositoryDatabaseTypes(String types);

	public String getDatabaseTypes();

	public void setDatabaseTypes(String types);

	public void execute(RepositoryMigrationContext context) throws Exception;
}
