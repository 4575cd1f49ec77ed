/*
 * Holds the state of a repository-creation wizard form and mirrors most fields into one
 * RepositoryCreationProperties object, which getRepositoryCreationBean hands on after stamping the
 * database type and new-user flag. Most accessors pass straight through to that object. A few keep
 * a local copy, such as the service name, the two database names and the auth types, and reconcile
 * it with the object depending on the new-or-existing database mode. The tablespace setters also
 * build parallel wizard wrapper lists. Multi-byte handling reads JVM system properties and writes
 * a process-wide flag in ServerInfoUtils.
 */
package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateRepositoryData extends IDCFormData {
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Prefix added to every new database name, so a typed name of "sales" becomes "dpa_sales" in
     * the properties.
     */
    public final String NEW_SQL_DB_PREPEND_NAME = "dpa_";
    
    private boolean sqlDataFileError = false;
    private boolean sqlLogFileError = false;    
    private String serviceNameSID;
    private String newDatabaseName;
    private String existingDatabaseName;
    private boolean existingUser = false;
    /**
     * Backing object for most form fields. clearData and setRepositoryCreationBean replace it, so
     * a reference obtained earlier stops seeing later edits.
     */
    private RepositoryCreationProperties repoCreationProps = new RepositoryCreationProperties();
	private boolean connectionAvailable;
	private boolean lock;
	private List<SQLServerDatabase> databases;
	private List<String> mySQLDatabases;
	private int databasesCount = 0;
	
	private List<OracleTablespace> tablespaces;
	private List<WizardTablespace> wizardTablespaces;
	private List<WizardTempTablespace> wizardTempTablespaces;

	private List<OracleTemporaryTablespace> tempTablespaces;
	private int lastIndexWizardActions;
	
	private boolean windowsAuthentication = false;	
	private String tnsName;
	/**
	 * Defaults to "winAuth" and clearData restores that default.
	 */
	private String adminUserAuthType = "winAuth";
	/**
	 * Null means not chosen yet; getIgniteUserAuthType fills it in lazily.
	 */
	private String igniteUserAuthType = null;
	private boolean isCloudVendorTypeAmazon = false;
	private String previousCreateRepoUserType = null;
	
    public boolean isCloudVendorTypeAmazon() {
        return isCloudVendorTypeAmazon;
    }

    public void setCloudVendorTypeAmazon(boolean isCloudVendorTypeAmazon) {
        this.isCloudVendorTypeAmazon = isCloudVendorTypeAmazon;
    }

	private boolean doubleByte;
	/**
	 * String flag where "1" forces the multi-byte answer to false; any call to setDoubleByte puts
	 * it back to "0".
	 */
	private String overrideMultiByte = "0";
	
	private DatabaseVersion databaseVersion;

    private boolean cyberArkEnabled;
    
    private boolean cyberArkIntegratedSuccesfully;
	
    public String getTnsName() {
        return tnsName;
    }

    public void setTnsName(String tnsName) {
        this.tnsName = tnsName;
    }
    
    public String getOracleConnectDescriptor()
    {
        String result = repoCreationProps.getOracleConnectDescriptor();
        // When no descriptor is stored, a fixed sample TCP descriptor on port 1521 is returned
        // instead. The stored value stays empty until a setter writes one.
        if (StringUtils.isEmpty(result))
        {
            result="(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = " + 
                    "(PROTOCOL = TCP)(HOST = myserver.mycompany.com)(PORT = 1521)))" + 
                    "(CONNECT_DATA =(SERVICE_NAME = myserver)))";
        }
        return result;
    }

    public void setOracleConnectDescriptor(String oracleConnectDescriptor)
    {
        repoCreationProps.setOracleConnectDescriptor(oracleConnectDescriptor);
    }
    
    public String getOracleConnectName()
    {
        return repoCreationProps.getOracleConnectName();
    }
    
    public void setOracleConnectName(String tnsName)
    {
        repoCreationProps.setOracleConnectName(tnsName);
    }
	
    @Override
    public void setOracleConnectOption(String type)
    {
        super.setOracleConnectOption(type);
        // Keeps the inherited option and the properties copy in step, so both read the same value.
        repoCreationProps.setOracleConnectionOption(type);
    }
    
    @Override
    public void clearData() {
        // The properties object is replaced first, so every setter below writes into the fresh
        // instance. Fields held only here, such as the tablespace lists, the flags and
        // windowsAuthentication, keep their values.
        repoCreationProps = new RepositoryCreationProperties();
        // Passing null also clears the Oracle SID in the new properties.
        setService(null);
        setExistingUser(false);
        setConfirmIgnitePassword(null);
        setExistingDatabaseName(null);
        setTnsName(null);
        setOracleConnectOption("direct");
        setOracleConnectDescriptor(null);
        setOracleConnectName(null);
        setContactEmail(null);
        setContactName(null);
        setCreateRepoUserType("repository");
        setNewDatabaseName(null);
        adminUserAuthType = "winAuth";
        igniteUserAuthType = null;
        setAdminUser(null);
        setAdminPassword(null);
        // Passing true keeps the admin credentials, which were already nulled on the line above.
        setAdminUserAvailable(true);
        setConnectionFailed(false);
    }
	
	public void clearValidateKey() {
		repoCreationProps.clearValidationFlag();
	}
	
	public boolean isWindowsAuthentication() {
		return windowsAuthentication;
	}
	
	public void setWindowsAuthentication(boolean windowsAuthentication) {
		this.windowsAuthentication = windowsAuthentication;
	}
	
	public String getNewDatabaseName() {
		return newDatabaseName;
	}
	
	public void setNewDatabaseName(String newDatabaseName) {
		// Writes to the properties only in new-database mode and only for a non-empty name, adding
		// the prefix. The local copy is always kept so setNewDatabase can apply it later.
		if (isNewDatabase()) {
			if(!StringUtils.isEmpty(newDatabaseName))
				repoCreationProps.setDatabaseName(NEW_SQL_DB_PREPEND_NAME + newDatabaseName);
		}
		
		this.newDatabaseName = newDatabaseName;
	}

    public String getHost() {
        return repoCreationProps.getHost();     
    }

    public void setHost(String host) {
        repoCreationProps.setHost(host);
    }
    
    public String getAdminPassword() {
        return repoCreationProps.getAdministratorPassword();
    }
    
    public void setAdminPassword(String pwd) {
        repoCreationProps.setAdministratorPassword(pwd);
    }
    
    public String getPort() {
        return repoCreationProps.getPort();
    }
    
    public void setPort(String port) {
        repoCreationProps.setPort(port);    
    }
    
    public String getAdminUser() {
        return repoCreationProps.getAdministratorUser();
    }
    
    public void setAdminUser(String adminUser) {
        repoCreationProps.setAdministratorUser(adminUser);
    }
    
    @Override
	public String toString() {
    	return repoCreationProps.toString();
	}
    
    public boolean isConnectionAvailable() {
		return connectionAvailable;
	}

	public void setConnectionAvailable(boolean connectionAvailable) {
		this.connectionAvailable = connectionAvailable;
	}

	@Override
    public String getIgnitePassword() {
        return repoCreationProps.getRepositoryPassword();
    }
    
    public void setIgnitePassword(String password) {
        repoCreationProps.setRepositoryPassword(password);
    }
    
    @Override
    public String getIgniteUser() {
        return repoCreationProps.getRepositoryUser();
    }
    
    public void setIgniteUser(String user) {
        repoCreationProps.setRepositoryUser(user);
    }

	public String getTablespaceName() {
		return repoCreationProps.getDefaultTablespaceName();
	}

	public void setTablespaceName(String tablespaceName) {
		repoCreationProps.setDefaultTablespaceName(tablespaceName);
	}
	
	public OracleTablespace getTablespace() {
		return repoCreationProps.getTablespace();
	}
	
	public void setTablespace(OracleTablespace tablespace) {
		repoCreationProps.setTablespace(tablespace);
	}
	
	public String getTempTablespaceName() {
		return repoCreationProps.getTemporaryTablespaceName();
	}

	public void setTempTablespaceName(String tempTablespaceName) {
		repoCreationProps.setTemporaryTablespaceName(tempTablespaceName);
	}
	
	public OracleTemporaryTablespace getTempTablespace() {
		return repoCreationProps.getTempTablespace();
	}
	
	public void setTempTablespace(OracleTemporaryTablespace tempTablespace) {
		repoCreationProps.setTempTablespace(tempTablespace);
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}	
	
	public String getService() {
		return serviceNameSID;
	}
	
	public void setService(String serviceName) {
		// Setting a service name clears the SID in the properties, so the properties carry only
		// the service name and never a leftover SID.
		this.serviceNameSID = serviceName;
		repoCreationProps.setServiceName(this.serviceNameSID);
		repoCreationProps.setOracleSID(null);
	}
	
    public String getServiceName() {
        return repoCreationProps.getServiceName();
    }
    
    public void setServiceName(String serviceName) {
        repoCreationProps.setServiceName(serviceName);
    }

    public String getOracleSID() {
        return repoCreationProps.getOracleSID();
    }

    public void setOracleSID(String oracleSID) {
        repoCreationProps.setOracleSID(oracleSID);
    }

	public void setAdditionalProperties(String additionalProperties) {
		// The form carries these properties as one serialized string. JdbcUtils converts between
		// that string and the properties' stored form in both directions.
		repoCreationProps.setAdditionalProperties(JdbcUtils.deserializeProperties(additionalProperties));
	}
	
	public String getAdditionalProperties() {
		return JdbcUtils.serializeProperties(repoCreationProps.getAdditionalProperties());
	}

	public void setJdbcDriverProperties(String jdbcDriverProperties) {
		repoCreationProps.setJdbcDriverProperties(JdbcUtils.deserializeProperties(jdbcDriverProperties));
	}
	
	public String getJdbcDriverProperties() {
		return JdbcUtils.serializeProperties(repoCreationProps.getJdbcDriverProperties());
	}


	public List<OracleTablespace> getTablespaces() {
		return tablespaces;
	}

	/**
	 * Builds one WizardTablespace per entry, in the same order, and then replaces both lists
	 * together so their indices line up. A null list throws NullPointerException before either
	 * field changes.
	 */
	public void setTablespaces(List<OracleTablespace> tablespaces) {
		List<WizardTablespace> wizardSpaces = new ArrayList<WizardTablespace>();
		for (OracleTablespace tablespace : tablespaces) {
			WizardTablespace wizardTablespace = new WizardTablespace();
			wizardTablespace.setOracleTablespace(tablespace);
			wizardSpaces.add(wizardTablespace);
			
		}
		this.wizardTablespaces = wizardSpaces;
		this.tablespaces = tablespaces;
	}
	
	public List<OracleTemporaryTablespace> getTempTablespaces() {
		return tempTablespaces;
	}

	public void setTempTablespaces(List<OracleTemporaryTablespace> tempTablespaces) {

		// Mirrors setTablespaces for temporary tablespaces, with the same ordering and null
		// behaviour.
		List<WizardTempTablespace> wizardSpaces = new ArrayList<WizardTempTablespace>();
		for (OracleTemporaryTablespace tablespace : tempTablespaces) {
			WizardTempTablespace wizardTablespace = new WizardTempTablespace();
			wizardTablespace.setOracleTempTablespace(tablespace);
			wizardSpaces.add(wizardTablespace);
			
		}
		this.wizardTempTablespaces = wizardSpaces;		
		this.tempTablespaces = tempTablespaces;
	}

	public List<SQLServerDatabase> getDatabases() {
		return databases;
	}


	public void setDatabases(List<SQLServerDatabase> databases) {
		this.databases = databases;
	}
	
	public List<String> getMySQLDatabases() {
		return mySQLDatabases;
	}


	public void setMySQLDatabases(List<String> mySQLDatabases) {
		this.mySQLDatabases = mySQLDatabases;
	}


	public boolean isNewDatabase() {
		return repoCreationProps.isNewDatabase();
	}
	
	
	public void setNewDatabase(boolean isNewDatabase) {
	    repoCreationProps.setNewDatabase(isNewDatabase);
	    // Switching modes rewrites the properties' database name from the local copies. With
	    // "sales" it becomes "dpa_sales"; a null or empty name is stored unprefixed; existing mode
	    // restores existingDatabaseName.
	    if (isNewDatabase){
	        repoCreationProps.setDatabaseName(StringUtils.isEmpty(this.newDatabaseName)
	                ? this.newDatabaseName : NEW_SQL_DB_PREPEND_NAME + this.newDatabaseName);
	    }else{
	        repoCreationProps.setDatabaseName(this.existingDatabaseName);
	    }
	}

	public String getExistingDatabaseName() {
		// In new-database mode the properties hold the prefixed new name, so null is returned
		// instead.
		if(!isNewDatabase())
			return repoCreationProps.getDatabaseName();
		return null;
	}

	public void setExistingDatabaseName(String existingDatabaseName) {
		// In existing mode the name goes straight to the properties. In new mode it is parked
		// locally so a later setNewDatabase(false) can restore it.
		if(!isNewDatabase())
			repoCreationProps.setDatabaseName(existingDatabaseName);
		else
			this.existingDatabaseName = existingDatabaseName;
	}

	public String getDatabaseName() {
		// Recomputes the prefixed name from the local field rather than reading it back from the
		// properties.
		if(isNewDatabase())
			return NEW_SQL_DB_PREPEND_NAME + getNewDatabaseName();
		return getExistingDatabaseName();		
	}

	public void setPathSeparator(char pathSeparator) {
		repoCreationProps.setPathSeparator(pathSeparator);
	}
	
	public char getPathSeparator() {
		return repoCreationProps.getPathSeparator();
	}
	
	public String getDataFilePath() {
		return repoCreationProps.getDataFilePath();
	}

	public void setDataFilePath(String dataFilePath) {
		repoCreationProps.setDataFilePath(dataFilePath);
	}

	public String getLogFilePath() {
		return repoCreationProps.getLogFilePath();
	}

	public void setLogFilePath(String logFilePath) {
		repoCreationProps.setLogFilePath(logFilePath);
	}

	public int getLastIndexWizardActions() {
		return lastIndexWizardActions;
	}

	public void setLastIndexWizardActions(int lastIndexWizardActions) {
		this.lastIndexWizardActions = lastIndexWizardActions;
	}

	public boolean isExistingUser() {
		return existingUser;
	}

	public void setExistingUser(boolean existingUser) {
		this.existingUser = existingUser;
	}
	
	public RepositoryCreationProperties getRepositoryCreationBean()
	{
	    // The type comes from the inherited string form. Each call restamps the type and the
	    // new-user flag, then returns the live object, so changes made by the caller show up in
	    // this form.
	    DatabaseType databaseType = DatabaseType.fromString(getDatabaseType());
	    
	    repoCreationProps.setDatabaseType(databaseType);
	    repoCreationProps.setNewUser(!existingUser);
	    
	    return repoCreationProps;

	}
	
	public void setRepositoryCreationBean(RepositoryCreationProperties repoCreationProps)
	{
	    this.repoCreationProps = repoCreationProps;
	}

	public String getNEW_SQL_DB_PREPEND_NAME() {
		return NEW_SQL_DB_PREPEND_NAME;
	}

	public List<WizardTablespace> getWizardTablespaces() {
		return wizardTablespaces;
	}

	public List<WizardTempTablespace> getWizardTempTablespaces() {
		return wizardTempTablespaces;
	}

	public int getDatabasesCount() {
		return databasesCount;
	}

	public void setDatabasesCount(int databasesCount) {
		this.databasesCount = databasesCount;
	}

	public boolean isSqlDataFileError() {
		return sqlDataFileError;
	}

	public void setSqlDataFileError(boolean sqlDataFileError) {
		this.sqlDataFileError = sqlDataFileError;
	}

	public boolean isSqlLogFileError() {
		return sqlLogFileError;
	}

	public void setSqlLogFileError(boolean sqlLogFileError) {
		this.sqlLogFileError = sqlLogFileError;
	}
	
	public String getRepositoryDatabaseIdentifier() {
		// The type is compared case-insensitively and the connect option exactly. A direct Oracle
		// connection yields, for example, "ORCL on db1:1521"; other Oracle options use the
		// properties' connection string; any other database type returns the host alone.
		if (getDatabaseType().equalsIgnoreCase("oracle")) {
			if (getOracleConnectOption().equals("direct")) {
				return getService() + " on " + getHost() + ":" + getPort();
			} else {
				return repoCreationProps.getOracleConnectionString();
			}
		} else {
			return getHost();
		}
	}
	
	public String getAdminUserAuthType() {
		return adminUserAuthType;
	}
	
	public void setAdminUserAuthType(String adminUserAuthType) {
		this.adminUserAuthType = adminUserAuthType;
	}
	
	public String getIgniteUserAuthType() {
		// This getter changes state. Windows authentication always forces "winAuth" and overwrites
		// any value set earlier; otherwise a null choice becomes "sqlAuth" and is remembered.
		if (isWindowsAuthentication()) {
			igniteUserAuthType = "winAuth";
		} else if (igniteUserAuthType == null) {
			igniteUserAuthType = "sqlAuth";
		}
		
		return igniteUserAuthType;
	}

	public void setIgniteUserAuthType(String igniteUserAuthType) {
		this.igniteUserAuthType = igniteUserAuthType;
	}
	
    public String getContactName() {
        return repoCreationProps.getContactName();
    }

    public void setContactName(String contactName) {
        repoCreationProps.setContactName(contactName);
    }

    public String getContactEmail() {
        return repoCreationProps.getContactEmail();
    }

    public void setContactEmail(String contactEmail) {
        repoCreationProps.setContactEmail(contactEmail);
    }

	public void setDatabaseVersion(DatabaseVersion databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
	
	public boolean isDoubleByte() {
		return doubleByte;
	}
	
	public void setDoubleByte(boolean doubleByte) {
		// For MySQL the argument is ignored and multi-byte is always turned on.
		if (DatabaseType.fromString(getDatabaseType()) == DatabaseType.MYSQL) {
			doubleByte = true;
		}
		
		this.doubleByte = doubleByte;

		logger.info("From wizard multi-byte checkbox, setting 'is using multi-byte characters' to {}", doubleByte);
		// Updates the process-wide flag, which isOracle8AndMultiByte later reads.
		ServerInfoUtils.setUsingDoubleByteCharacters(doubleByte);
		
		// The checkbox has been answered, so the override flag is reset
		overrideMultiByte = "0";
	}
	
	public String getOverrideMultiByte() {
		return overrideMultiByte;
	}
	
	public void setOverrideMultiByte(String overrideMultiByte) {
		// The flag is stored before setDoubleByte runs. With "1", setDoubleByte(false) then resets
		// it, so getOverrideMultiByte returns "0" afterwards, and for MySQL the answer still ends
		// up true.
		this.overrideMultiByte = overrideMultiByte;
		if ("1".equals(overrideMultiByte)) {
			setDoubleByte(false);
		}
	}
	
	/**
	 * The question is shown only when all three hold: the host is not Windows, file.encoding is
	 * UTF-8 (any case), and com.zaltadex.doublebyte has no text. Setting that property suppresses
	 * the question.
	 */
	public boolean isDoubleByteQuestionNeeded() {
		// Only asked on non-Windows systems with UTF-8 file.encoding when the doublebyte system property is not set.
		if (!isWindows()
				&& "UTF-8".equalsIgnoreCase(System.getProperty("file.encoding"))
				&& !StringUtils.hasText(System.getProperty("com.zaltadex.doublebyte"))) {
				
			return true;
		}
		
		return false;
	}
	
	public int getDoubleByteSystemProperty() {
		// Gives a tri-state result: -1 when the property is absent or blank, 1 when the helper
		// reads it as true, and 0 for any other text.
		if (StringUtils.hasText(System.getProperty("com.zaltadex.doublebyte"))) {
			
			if (SystemPropertiesUtils.getBooleanProperty("com.zaltadex.doublebyte", false)) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Answers is the attached Oracle database Oracle8?
	 */
	public boolean isOracle8() {
		// databaseVersion stays null until setDatabaseVersion is called, so this returns false
		// before then.
		if (databaseVersion != null &&
				databaseVersion.getDatabaseType() == DatabaseType.ORACLE &&
				databaseVersion.getMajorVersionNumber() == 8) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Answers is the prospective database Oracle8 and the environment being multi-byte?
	 */
	public boolean isOracle8AndMultiByte() {
		// True only when the database is Oracle 8, the process-wide multi-byte flag is on, and
		// this form's doubleByte is false. If the user answered yes, the flag is on but the first
		// test fails, so the result is false.
		if (!isOracle8AndUserSelectedMultiByte()
				&& isOracle8()
				&& ServerInfoUtils.isUsingDoubleByteCharacters()) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Answers is the prospective database Oracle8 and the user is answering the multi-byte question yes?
	 */
	public boolean isOracle8AndUserSelectedMultiByte() {
		if (isOracle8() && isDoubleByte()) {
			return true;
		}
		
		return false;
	}
	
    @Override
    public void setCreateRepoUserType(String createRepoUserType) {
       super.setCreateRepoUserType(createRepoUserType);
    }
    
    @Override
    public boolean getAdminUserAvailable() {
        // Reads from the properties rather than the superclass; the setter below writes to both so
        // they agree.
        return repoCreationProps.getAdminUserAvailable();
    }
    
    @Override
    public void setAdminUserAvailable(boolean adminUserAvailable) {
        super.setAdminUserAvailable(adminUserAvailable);
        repoCreationProps.setAdminUserAvailable(adminUserAvailable);
        
        // Marking the admin user unavailable also drops any admin credentials already entered.
        if (!adminUserAvailable)
        {
            setAdminUser(null);
            setAdminPassword(null);
        }
    }
    
    @Override
    public String getCreateRepoUserScript() {
        return super.getCreateRepoUserScript();
    }
    
    @Override
    public void setCreateRepoUserScript(String createRepoUserScript) {
       super.setCreateRepoUserScript(createRepoUserScript);
    }

	public String getPreviousCreateRepoUserType() {
		return previousCreateRepoUserType;
	}

	public void setPreviousCreateRepoUserType(String previousCreateRepoUserType) {
		this.previousCreateRepoUserType = previousCreateRepoUserType;
	}

    public boolean isCyberArkEnabled() {
        return cyberArkEnabled;
    }

    public void setCyberArkEnabled(boolean cyberArkEnabled) {
        this.cyberArkEnabled = cyberArkEnabled;
    }

    public boolean isCyberArkIntegratedSuccesfully() {
        return cyberArkIntegratedSuccesfully;
    }

    public void setCyberArkIntegratedSuccesfully(boolean cyberArkIntegratedSuccesfully) {
        this.cyberArkIntegratedSuccesfully = cyberArkIntegratedSuccesfully;
    }
}
