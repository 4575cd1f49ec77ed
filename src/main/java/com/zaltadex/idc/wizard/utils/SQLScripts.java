package com.zaltadex.idc.wizard.utils;

/**
 * Interface for obtaining the SQL scripts to create/initialize a repository or 
 * a monitored database
 * 
 */
public interface SQLScripts {

	/**
	 * Returns a pre-initialized SQLScript
	 * @return the SQL script
	 */
	public abstract String[] getInitSQL();

	/**
	 * Returns a pre-initialized SQLScript for the repository data
	 * @return the SQL script
	 */
	public String[] getInitSQLData();
	/**
	 * Returns a SQLScript to be initialized
	 * @return the SQL script
	 */
	public abstract String[] getBaseSQL();

	/**
	 * Returns a SQLScript for the repository data
	 * @return the SQL script
	 */
	public abstract String[] getBaseSQLData();

}
