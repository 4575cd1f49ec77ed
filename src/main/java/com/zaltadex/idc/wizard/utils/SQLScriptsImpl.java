/*
 * Container for four statement arrays that SQLScriptBuilder fills through the package-visible
 * setters and callers read through the SQLScripts getters. Arrays are stored and returned by
 * reference without copying. Any array whose setter was never called stays null, as the
 * monitored-database paths set only the base SQL.
 */
package com.zaltadex.idc.wizard.utils;

/**
 * Implementation of the SQLScripts interface 
 * 
 */
public class SQLScriptsImpl implements SQLScripts {

	/**
	 * Package-private, so same-package code can also bypass the setters.
	 */
	String INIT_SQL[];
	String INIT_SQL_DATA[];
	String BASE_SQL[];
	String BASE_SQL_DATA[];
	
	public SQLScriptsImpl() {
	}
	
	protected void setInitSQL(String scripts[]) {
		INIT_SQL = scripts;
	}
	/**
	 * @see SQLScripts#getInitSQL()
	 */
	@Override
	public String[] getInitSQL() {
		return INIT_SQL;
	}
	
	protected void setInitSQLData(String scripts[]) {
		INIT_SQL_DATA = scripts;
	}
	/**
	 * @see SQLScripts#getInitSQLData()
	 */
	@Override
	public String[] getInitSQLData() {
		return INIT_SQL_DATA;
	}

	protected void setBaseSQL(String scripts[]) {
		BASE_SQL = scripts;
	}
	/**
	 * @see SQLScripts#getBaseSQL()
	 */
	@Override
	public String[] getBaseSQL() {
		return BASE_SQL;
	}
	
	protected void setBaseSQLData(String scripts[]) {
		BASE_SQL_DATA = scripts;
	}
	/**
	 * @see SQLScripts#getBaseSQLData()
	 */
	@Override
	public String[] getBaseSQLData() {
		return BASE_SQL_DATA;
	}
	
}
