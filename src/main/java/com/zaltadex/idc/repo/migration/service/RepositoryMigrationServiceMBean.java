package com.zaltadex.idc.repo.migration.service;

import com.tacitknowledge.util.migration.MigrationException;

/**
 * Repository migration service management interface.
 * 
 */
public interface RepositoryMigrationServiceMBean {

	/**
	 * Returns the paths from which the Repository upgrade process will run and locate all XML migration files.
	 */
	public String getPatchPath();

	/**
	 * Sets the paths from Repository upgrade process will run and locate all XML migration files.
	 * @param patchPath paths colon delimited.
	 */
	public void setPatchPath(String patchPath);

	/**
	 * Get IDC repository patch level.
	 * @return int
	 * @throws MigrationException if patch level cannot be read
	 */
	public int getDatabasePatchLevel() throws MigrationException;

	/**
	 * Get the latest patch level available.
	 * @return the latest patch level
	 * @throws MigrationException if the latest patch level could not be retrieved
	 */
	public int getLatestPatchLevel() throws MigrationException;

	/**
	 * Get the next patch level to be applied to the current repository set.
	 * @return the next patch level
	 * @throws MigrationException if the next patch level could not be retrieved
	 */
	public int getNextPatchLevel() throws MigrationException;


	/**
	 * Executes any pending migrations against the database
	 * 
     * @return the number of migrations that were executed
     */
    public int doMigrations();

}
