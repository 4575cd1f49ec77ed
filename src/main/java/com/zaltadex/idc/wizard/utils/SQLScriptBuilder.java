package com.zaltadex.idc.wizard.utils;

import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * A utility class for returning repository, initialization and monitored database 
 * (registration/ unregistration) SQL scripts
 * 
 */
public class SQLScriptBuilder {

	/**
	 * Shared by all instances; every read failure is logged here before it is rethrown.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SQLScriptBuilder.class);

	/* repository creation scripts type */
	private static final int _REPO_CREATION = 0;
	/* monitored db creation scripts type */
	private static final int _MON_DB_CREATION = 1;
	/* monitored db unregister scripts type */
	private static final int _MON_DB_UNREGISTER = 2;

	/* SQL comment identifier */
	private static final String COMMENT = "--";
	/* SQL commit indicator */
	private static final String COMMIT = "commit";
    /* separators for sql files */
    private static final String SQL_SEPARATOR_ORACLE = "/";
    /**
     * Separators are matched against the whole trimmed line and are case sensitive, so only a line
     * that is exactly "go" splits a statement.
     */
    private static final String SQL_SEPARATOR_SQL_SERVER = "go";
    private static final String SQL_SEPARATOR_MYSQL = ";";
	
	/* SQL file resource location */
	private static final String REPO_RESOURCE_BASE = "resources/repository";
    
    /*The Oracle SQL monitoring repository file*/
	private static final String REPO_BASE_ORACLE = REPO_RESOURCE_BASE + "/Oracle/idc_repo_base_oracle.sql";
    /*The SQL Oracle repository initialization file*/
	private static final String REPO_BASE_INIT_ORACLE = REPO_RESOURCE_BASE + "/Oracle/idc_repo_base_init_oracle.sql";
    /*The SQL Oracle database registration file*/
	private static final String MON_DB_BASE_ORACLE = REPO_RESOURCE_BASE + "/Oracle/idc_repo_db_oracle.sql";
    /*The SQL Oracle database unregistration file*/
	private static final String MON_DB_BASE_UNREGISTER_ORACLE = REPO_RESOURCE_BASE + "/Oracle/idc_repo_db_unregister_oracle.sql";
	
	/*The SQL Server database registration file*/
	private static final String MON_DB_BASE_SQL_SERVER = REPO_RESOURCE_BASE + "/SQLServer/idc_repo_db_sqlserver.sql";
    /*The SQL Server database unregistration file*/
	private static final String MON_DB_BASE_UNREGISTER_SQL_SERVER = REPO_RESOURCE_BASE + "/SQLServer/idc_repo_db_unregister_sqlserver.sql";
    /*The SQL Server monitoring repository file*/
	private static final String REPO_BASE_SQL_SERVER = REPO_RESOURCE_BASE + "/SQLServer/idc_repo_base_sqlserver.sql";
    /*The SQL Server repository initialization file*/
	private static final String REPO_BASE_INIT_SQL_SERVER = REPO_RESOURCE_BASE + "/SQLServer/idc_repo_base_init_sqlserver.sql";
	
    /*The MySQL database registration file*/
	private static final String MON_DB_BASE_MYSQL = REPO_RESOURCE_BASE + "/MySQL/idc_repo_db_mysql.sql";
    /*The MySQL database unregistration file*/
	private static final String MON_DB_BASE_UNREGISTER_MYSQL = REPO_RESOURCE_BASE + "/MySQL/idc_repo_db_unregister_mysql.sql";
    /*The MySQL monitoring repository file*/
	private static final String REPO_BASE_MYSQL = REPO_RESOURCE_BASE + "/MySQL/idc_repo_base_mysql.sql";
    /*The MySQL repository initialization file*/
	private static final String REPO_BASE_INIT_MYSQL = REPO_RESOURCE_BASE + "/MySQL/idc_repo_base_init_mysql.sql";

	/*The SQL monitoring repository initial data*/
	private static final String REPO_BASE_DATA = REPO_RESOURCE_BASE+"/idc_repo_base_data.sql";
	/*The SQL repository initial data*/
	private static final String REPO_BASE_INIT_DATA = REPO_RESOURCE_BASE+"/idc_repo_base_init_data.sql";
	
	public SQLScriptBuilder() {
	}
	
	/**
	 * Fetches the repository installation/ creation scripts 
	 * @param type the repository database type
	 * @param tableSpace the table space
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getRepoCreationScripts(DatabaseType type, String tableSpace) throws SQLScriptException {
		
		// The -1 id disables DBIDXXX substitution in parseLine.
		return getScripts(_REPO_CREATION, type, -1, tableSpace);
	}
	
	/**
	 * Fetches the monitored database installation/ registration scripts 
	 * @param databaseId the id of the DB to be registered
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getMonDatabaseCreationScripts(DatabaseType type, int databaseId) throws SQLScriptException {
		
		return getScripts(_MON_DB_CREATION, type, databaseId, null);
	}
	
	/**
	 * Fetches the monitored database installation/ registration scripts 
	 * @param databaseId the id of the DB to be registered
	 * @param tableSpace the table space
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getMonDatabaseCreationScripts(DatabaseType type, int databaseId, String tableSpace) throws SQLScriptException {
		
		return getScripts(_MON_DB_CREATION, type, databaseId, tableSpace);
	}
	
	/**
	 * Fetches the monitored database unregister scripts 
	 * @param databaseId the id of the DB being unregistered
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getMonDatabaseUnregisterScripts(DatabaseType type, int databaseId) throws SQLScriptException {
		
		return getScripts(_MON_DB_UNREGISTER, type, databaseId, null);
	}
	
	/**
	 * Fetches the scripts. 
	 * See the _REPO_CREATION (0), _MON_DB_CREATION (1) and _MON_DB_UNREGISTER (2) constants for scriptType.
	 * @param scriptType
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getScripts(int scriptType, DatabaseType type) throws SQLScriptException {
		
		// Neither an id nor a tablespace is substituted through this overload.
		return getScripts(scriptType, type, -1, null);
	}
	
	/**
	 * Fetches the scripts. 
	 * See the _REPO_CREATION (0), _MON_DB_CREATION (1) and _MON_DB_UNREGISTER (2) constants for scriptType;
	 * any other type yields empty scripts.
	 * @param databaseId the id of the DB to be registered (optional)
	 * @param tableSpace the table space to use (optional)
	 * @return a SQLScripts object
	 * @throws SQLScriptException
	 */
	public SQLScripts getScripts(int scriptType, DatabaseType type, int databaseId, String tableSpace) throws SQLScriptException {
		// For an unknown scriptType every array stays null.
		SQLScriptsImpl scripts = new SQLScriptsImpl();
		String INIT_SQL = "";
		String BASE_SQL = "";
		
		switch(scriptType) {
			case _REPO_CREATION:
				// Any type other than ORACLE or MYSQL, including null, falls through to the SQL
				// Server files.
				if(DatabaseType.ORACLE == type) {
					INIT_SQL = REPO_BASE_INIT_ORACLE;
					BASE_SQL = REPO_BASE_ORACLE;
				} else if(DatabaseType.MYSQL == type) {
					INIT_SQL = REPO_BASE_INIT_MYSQL;
					BASE_SQL = REPO_BASE_MYSQL;
				} else {
					INIT_SQL = REPO_BASE_INIT_SQL_SERVER;
					BASE_SQL = REPO_BASE_SQL_SERVER;
				}
				// The two data files are shared by all database types and read without tablespace
				// substitution.
				scripts.setBaseSQLData(getSQLScript(REPO_BASE_DATA, type));
				scripts.setInitSQLData(getSQLScript(REPO_BASE_INIT_DATA, type));
				// Each call reads and parses its own file; a failure in any one aborts the whole
				// method with SQLScriptException.
				scripts.setInitSQL(getSQLScript(INIT_SQL, tableSpace, type));
				scripts.setBaseSQL(getSQLScript(BASE_SQL, tableSpace, type));
				break;

			case _MON_DB_CREATION:
				if(DatabaseType.ORACLE == type) {
					BASE_SQL = MON_DB_BASE_ORACLE;
				} else if(DatabaseType.MYSQL == type) {
					BASE_SQL = MON_DB_BASE_MYSQL;
				} else {
					BASE_SQL = MON_DB_BASE_SQL_SERVER;
				}
				// Only base SQL is set here; the init and data arrays stay null.
				scripts.setBaseSQL(getSQLScript(BASE_SQL, databaseId, tableSpace, type));
				break;
				
			case _MON_DB_UNREGISTER:
				if(DatabaseType.ORACLE == type) {
					BASE_SQL = MON_DB_BASE_UNREGISTER_ORACLE;
				} else if(DatabaseType.MYSQL == type) {
					BASE_SQL = MON_DB_BASE_UNREGISTER_MYSQL;
				} else {
					BASE_SQL = MON_DB_BASE_UNREGISTER_SQL_SERVER;
				}
				scripts.setBaseSQL(getSQLScript(BASE_SQL, databaseId, tableSpace, type));
				break;
			
			default:
				break;
		}
		
		return scripts;
	}
	
	/**
	 * Fetches the SQL scripts
	 * @param pathAndResource the location and file name of the resource to open
	 * @return the array of sql statements from the resource 
	 * @throws SQLScriptException
	 */
	private String[] getSQLScript(String pathAndResource, DatabaseType type) throws SQLScriptException	{
		
		return getSQLScript(pathAndResource, -1, null, type);
	}
	
	/**
	 * Fetches the SQL scripts
	 * @param pathAndResource the location and file name of the resource to open
	 * @param tablespace the table space in which to create the repository
	 * @return the array of sql statements from the resource 
	 * @throws SQLScriptException
	 */
	private String[] getSQLScript(String pathAndResource, String tablespace, DatabaseType type) 
					throws SQLScriptException	{
		
		return getSQLScript(pathAndResource, -1, tablespace, type);
	}
	
	/**
	 * Fetches the SQL scripts
	 * @param databaseId the id of the DB to be registered
	 * @param tablespace the table space in which to create the repository
	 * @return the array of sql statements from the resource 
	 * @throws SQLScriptException
	 */
	private String[] getSQLScript(String pathAndResource, int databaseId, String tablespace, DatabaseType type) 
					throws SQLScriptException	{
		// Lookup order is the system class loader, then this class's loader, then a plain file
		// path relative to the working directory.
		List<String> sql = new ArrayList<String>();
		BufferedReader reader = null; 
		InputStreamReader instreamReader = null; 
		String line = null;
        InputStream stream = null;

		try { 
			//first try to get the resource from the classloader
			URL systemResource = ClassLoader.getSystemResource(pathAndResource);
			if (systemResource == null) {
				systemResource = this.getClass().getClassLoader().getResource(pathAndResource);
			}
			//then if the resource was found, get the stream else from the file
			if (systemResource!=null) {
				stream = systemResource.openStream();
			} else {	
				stream = new FileInputStream(pathAndResource);
			}
			
			// Uses the platform default charset, so the file's non-ASCII characters depend on the
			// JVM setting.
			instreamReader = new InputStreamReader(stream); 		
			reader = new BufferedReader(instreamReader); 
			// Text after the last separator line is never added to the result, so each statement
			// must end with a separator line.
			String sv = "";
			StringBuffer sb = new StringBuffer(1024);
			// a separator line ends the current statement
			while ((line = reader.readLine()) != null) {
			    line = line.trim();
			    if (!line.equals(SQL_SEPARATOR_ORACLE) && !line.equals(SQL_SEPARATOR_SQL_SERVER) && !line.equals(SQL_SEPARATOR_MYSQL)) {
			        // Comments and commit lines return null and add nothing, but a separator after
			        // them still emits the buffered text.
			        sv = parseLine(line, databaseId, tablespace, type);
			        if (sv != null) {
		                  sb.append(sv+" ");
			        }
				} else {
				    // Two separators in a row add an empty string to the result.
				    sql.add(sb.toString());
                   sb = new StringBuffer(1024);
				}
				  
			} 
		}
		catch (Exception e) { 
			String error = "Problem reading the file " + pathAndResource + " error: " + e; 	
			LOGGER.error(error);
			// Resource-not-found, open and read errors all surface as SQLScriptException carrying
			// the path.
			throw new SQLScriptException(pathAndResource, error, e);
		}
		finally { 
			try { 
				if (reader != null) { 
					// Closing the reader also closes the wrapped reader and stream; close errors
					// are ignored.
					reader.close();
				}
				if (instreamReader != null) { 
					instreamReader.close();
				}
			}
			catch (Exception e) { 
				// Nothing to do
			}
		} 

		return sql.toArray(new String[sql.size()]);	
	}	
	
	
	/**
	 * Evaluates a sql statement to possibly replace a database id or table space 
	 * and to possibly remove DB specifics from the query
	 * @param line the query to be parsed
	 * @return the updated query, or null for comments and commit statements
	 */
	private String parseLine(String line, int databaseId, String tablespace, DatabaseType type) {
		String parsedLine = null;

		// don't add comments or the commit statements
		if(!line.startsWith(COMMENT) && !line.equalsIgnoreCase(COMMIT)) {
			// Ids of zero or below leave DBIDXXX in the text; callers pass -1 when there is no id.
			if(databaseId > 0) {
				line = line.replaceAll("DBIDXXX", String.valueOf(databaseId));
			}
			if(StringUtils.hasText(tablespace)) {
				// The tablespace is a regex replacement string, so a '$' or '\' in it is
				// interpreted rather than copied.
				line = line.replaceAll("TBLSPXXX", tablespace);
			}
			// Without double byte support the NVARCHAR data types become VARCHAR
			// (and NVarchar becomes Varchar) and sizes of 2000 become 4000
			if (!ServerInfoUtils.isUsingDoubleByteCharacters()) {
				// convert each NVARCHAR to VARCHAR and 2000 to 4000
				if (line.indexOf("NVARCHAR")>=0 || line.indexOf("NVarchar")>=0) {
					// Replaces every "2000" on the line, not only column sizes. For example
					// NVARCHAR2(2000) becomes VARCHAR2(4000).
					line = line.replaceAll("NVARCHAR", "VARCHAR").replaceAll("NVarchar", "Varchar").replaceAll("2000", "4000");
				}
				// convert each NCLOB to CLOB
				if (DatabaseType.ORACLE == type && line.indexOf("NCLOB")>=0) {
					// Only Oracle scripts have NCLOB rewritten; other types keep it as written.
					line = line.replaceAll("NCLOB","CLOB");
				}
			}
			parsedLine = line;
		} 
		
		return parsedLine;
	}

}
