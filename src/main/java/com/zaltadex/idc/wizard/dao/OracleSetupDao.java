/*
 * Extends OracleInformationDao with the statements the setup wizard runs against an Oracle
 * instance: creating and dropping users, synonyms, tables and views, granting system and object
 * permissions, checking repository state, and handling legacy jobs and objects. Several grants and
 * view creations come in pairs: a plain form and a WithUTLCON form that takes an extra password.
 * validateUTLCONPackage, validateUserForUTLCONExecute and loadUTLCONPackage let callers check or
 * load that package before using the WithUTLCON forms.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.dao.OracleInformationDao;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Oracle Installation component that deals with configuring the database instance.
 */
public interface OracleSetupDao extends OracleInformationDao {

	/**
	 * Returns the value as text; OracleHealthCheckDao also declares a numeric parameter read.
	 */
	public String getParameterValue(String parameter);

	public OracleInstanceCollection getGlobalInstances();

	public boolean isExistingUser(String user);

	public boolean isDBAUser();

	/**
	 * getTableExists checks a table name, while getObjectExists takes any object name.
	 */
	public boolean getTableExists(String table);

	public boolean getObjectExists(String object);
	
	public boolean getUserSchemaIsEmpty();
	
	/**
	 * Unlike the SQL Server form, takes no repository or schema name, so the implementation fixes
	 * which repository is read.
	 */
	public int getRepositoryVersion();

	public String getRepositoryCreationStatus();

	/**
	 * Takes a user and a set of candidate synonym names, and returns a list of names.
	 */
	public List<String> getSynonymsByUser(String user, Set<String> synonymNames);

	public void createUser(String username, String password, String defaultTablespace, String temporaryTablespace);
	
	/**
	 * cascadeDrop selects whether the drop also removes objects the user owns.
	 */
	public void dropUser(String username, boolean cascadeDrop);

	/**
	 * System permissions come as a Set and object permissions as an array; withAdmin asks for the
	 * admin option on each grant.
	 */
	public void grantSystemPermissions(String username, Set<String> permissions, boolean withAdmin);
	
	/**
	 * The UTLCON variants take the password for that package so grants go through it.
	 */
	public void grantSystemPermissionsWithUTLCON(String username, Set<String> permissions, boolean withAdmin, String pwd);
	
	public void grantObjectPermissions(String username, String[] objectPermissions, boolean withAdminOption);
	
	public void grantObjectPermissionsWithUTLCON(String username, String[] objectPermissions, boolean withAdminOption, String pwd);
	
	/**
	 * Database name lookups are split by release, 11 or lower and 12 or higher, so callers pick
	 * one by version.
	 */
	public String get11OrLowerDatabaseName();

	public String get12OrHigherDatabaseName();
	
	public String[] getInstanceInformation();
	
	public void createSynonym(String synonym, String target);

	public void dropSynonym(String object);

	/**
	 * This form names the owner; the one-argument form takes only the object.
	 */
	public void dropSynonym(String synonymName, String owner);
	
	public void createTable(String tableName, String definition);
	
	public void dropTable(String table);
	
	/**
	 * orReplace asks for an existing view of the same name to be replaced.
	 */
	public void createView(String viewName, String definition, boolean orReplace);
	
	public void createViewWithUTLCON(String viewName, String definition, boolean orReplace, String pwd);
	
	/**
	 * The change and its option are appended after the user name as given.
	 */
	public void alterUser(String userName, String change, String option);

	/**
	 * Returns the concrete HashMap type rather than Map.
	 */
	public HashMap<String, String> getObjectsByUser(String user, Set<String> objectNames);

	public void dropView(String view, String owner);

	public String getFormattedSysDate();

	public boolean validateUTLCONPackage();

	public boolean validateUserForUTLCONExecute(String username);

	public void loadUTLCONPackage(DatabaseVersion oracleVersion);

	public int getUTLCONVersion();

	/**
	 * getUTLCONVersion reads that package's version; this form takes an artifact name instead.
	 */
	public int getConVersion(String artifact);
	
	public boolean isValidPIReadyDatabase();

	public boolean isValidRepository();

	public void setLegacyClientVersion();

	public void setPreUpgradeRepoVersion();

	/**
	 * Returns job ids matching whatFilter, in the Integer[] form that removeUserJobs accepts.
	 */
	public Integer[] getUserJobs(String whatFilter);

	public void removeUserJobs(Integer[] jobs);

	public void disableScheduler();

	public void disableJavaMonitoring();
	
	public void disableLegacyJob(String jobName);

	/**
	 * These counts, overall and for cleaner and trender jobs, show what is still running before
	 * killActiveJobs is called.
	 */
	public int getActiveJobsCount();

	public int getActiveCleanerJobsCount();
	
	public int getActiveTrenderJobsCount();

	public void killActiveJobs(String moduleFilter);

	public void dropLegacyConCap();

	public void loadConCapCrippled();

	public void createRdsViews();

	public void createRdsView(String viewName, boolean orReplace);

	public boolean packageExists(String pkgName, String packageSchema);

	public boolean anyXViewOwnedByMonUserExists();

	/**
	 * Takes a map of the same type it returns, matching the MySQL contract.
	 */
	public Map<String, List<String>> getIndexMap(Map<String, List<String>> copyIndexMap);
}
