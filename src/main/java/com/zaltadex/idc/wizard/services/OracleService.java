package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleManualStepsTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.oracle.SYSConnectionStatus;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;

import java.util.List;

/**
 * Services for an Oracle database.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface OracleService extends DatabaseService {
	
	/**
	 * Gets the 'SYS' connection status
	 */
	public SYSConnectionStatus getSYSConnectionStatus(AbstractWizardPropertyBean propertyBean);
	
	/**
	 * Gets the <code>OracleInstanceCollection</code> information that identifies
	 * the databases and their instances.
	 */
	public OracleInstanceCollection getOracleInstanceCollection();
	
	/**
	 * Gets the permanent tablespaces for the given schema (user).
	 */
	public List<OracleTablespace> getPermanentTablespaces(String schemaName);
	
	/**
	 * Gets the permanent and temporary tablespaces for the given schema (user).
	 */
    public OracleTablespaces getTablespaces(String schemaName);
	
	
	/**
	 * Gets the list of default tablespaces.
	 */
	public OracleTablespaces getDefaultTablespaces();
	
	/**
	 * Validate the tablespaces for repository schema.  The <code>temporaryTablespace</code> 
	 * can be <code>null</code>.
	 */
	public TablespaceTestResult validateTablespaces(OracleTablespace permanentTablespace, OracleTemporaryTablespace temporaryTablespace);
	
	/**
	 * Validate the permanent tablespace for monitored database.
	 */
	public TablespaceTestResult validateTablespace(OracleTablespace permanentTablespace);
	
	/**
	 * Validates the manual setup steps for Oracle DB
	 */
	public OracleManualStepsTestResult validateManualSteps(MonitoredDatabaseRegistrationProperties registrationProperties);
	
	// Returns a count of active jobs. killActiveJobs acts on the same set of jobs.
	public int getActiveJobsCount();
	
	public void killActiveJobs();
	
	// Drops the legacy objects named by this method.
	public void dropLegacyConCap();
	
	// Loads the objects named by this method.
	public void loadCrippledConCap();
	
    /**
     * Gets the name and version of Oracle instance.
     */
    public String[] getInstanceInformation();
    
    /**
     * Gets the Oracle specific database information properties.
     */
    public DatabaseInformation getDatabaseInformation(DatabaseVersion version);
    
	/**
	 * Stores the Oracle specific database information.
	 */
    public void updateDatabaseInformationParameters(IgniteParameterService parameterService,
            Integer databaseId, DatabaseInformation information);
    
    /**
     * Gets the default for whether to use default tablespaces for the repository.
     */
    public boolean getOracleRegDbUseDefaultTablespacesParam();
    
    /**
     * Whether a multitenant database is allowed.
     */
    public boolean allowMultitenantDatabase();

    /** 
     * determine whether or not that this username exists using a simple connection query
     */
    public boolean isExistingUser(String userName);
}
