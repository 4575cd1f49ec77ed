/*
 * Holds the state of a multi-step database registration wizard as a serializable bean, with
 * concrete subclasses supplying the login user, the password and how to clear their own data. Most
 * members only store and return values, but a few derive them. setDatabaseUniqueId looks the id up
 * in the list given to setWizardDatabaseTypes, so that list must be set first, and from the match
 * it sets the database type and the RDS flag. setDatabaseType keeps dbType in step,
 * getHelpLinkBaseUrl builds a help key from family, step, RDS flag and type, and
 * getNameConfigReadmeFilePath resolves and caches a file path.
 */
package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.wizard.WizardDatabaseType;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.HelpLink;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The form data bean for the IDC Wizard
 */


public abstract class IDCFormData implements Serializable {


	private static final long serialVersionUID = -8896485000917605080L;
	/**
	 * Substring searched for in a matched database type's attribute string by setDatabaseUniqueId;
	 * any attribute text containing it sets amazonRDS to true.
	 */
	private static final String AMAZON_RDS_STR="amazonRds";
	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	public static final String ORACLE_CONNECT_OPTION_DIRECT = "direct";
	public static final String ORACLE_CONNECT_OPTION_DESCRIPTOR = "descriptor";
	public static final String ORACLE_CONNECT_OPTION_NAMING = "name";
	public static final String SQLSERVER_AUTH_TYPE_WINDOWS="winAuth";
	public static final String SQLSERVER_AUTH_TYPE_SQL="sqlAuth";
	public static final String ORACLE_CONNECT_DESCRIPTOR_EXAMPLE = "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = myserver.mycompany.com)(PORT = 1521)))(CONNECT_DATA =(SERVICE_NAME = myserver)))";
	public static final String USER_TYPE_PRIVILEGED_STR="privileged";
	public static final String USER_TYPE_MONITORING_STR="monitoring";
	public static final String USER_TYPE_REPOSITORY_STR="repository";
	public static final String MYSQL_CONFIG_TYPICAL_STR="typical";
	public static final String MYSQL_CONFIG_CUSTOM_STR="custom";
	private String createMonUserScript;
	private String createRepoUserScript;
	/**
	 * Cache for getNameConfigReadmeFilePath; it stays null until the first call and is never
	 * cleared afterwards, so the first resolved path is kept for the life of the object.
	 */
	private String filePath;

	private final String NAME_CONFIG_README_FILE_NAME = "name_config_readme.txt";
	/**
	 * Relative resource name searched on the classpath, not a file system path.
	 */
	private final String NAME_CONFIG_README_FILE_PATH = "oracle_config/" + NAME_CONFIG_README_FILE_NAME;
	
	
	private String overridenHelpURL;
	private int numberOfWizardSteps;
	private int numberOfWizardStepsMySQL;
	private int numberOfWizardStepsAzure;
	/**
	 * Current wizard step as text; the value "1" makes getHelpLinkBaseUrl return the wizard family
	 * with no suffix.
	 */
	private String wizardStepString;
	private String guid;
	private WizardAction[] wizardActions;
	private WarningAction[] warningActions;
	private boolean complete;
	private boolean failed;
	private List<Object> warnings;
	private List<Object> racWarnings;
	/**
	 * Updated only by setWarnings, so items added to the list returned by getWarnings do not
	 * change this count.
	 */
	private int warningsLength = 0;
	private String confirmIgnitePassword;
	private  String oldDatabaseType;
	private  boolean oldAmazonRDS;
	private boolean monitorStarted;
	private boolean ignitePasswordError;
	/**
	 * Written both directly and through setDatabaseType; calling setDbType alone leaves
	 * databaseType unchanged.
	 */
	private  String dbType;
	private String dbName;
	private  String wizardFamily;
	private boolean dpaCredentials;
	/**
	 * Lookup table for setDatabaseUniqueId, null until setWizardDatabaseTypes is called.
	 */
	private List <WizardDatabaseType> wizardDatabaseTypes;
	private String databaseType;
	private String databaseUniqueId;
	private boolean connectionFailed=false;
	private boolean enabledNtlm=false;
	private boolean repointPermitted=true;
	/**
	 * Public, so direct writes bypass the setter; isOracleDirectConnect compares against this
	 * value.
	 */
	public String oracleConnectOption = ORACLE_CONNECT_OPTION_DIRECT;
	private String registrationUserType = USER_TYPE_PRIVILEGED_STR;
	private String createRepoUserType=USER_TYPE_REPOSITORY_STR;
	private boolean adminUserAvailable = true;
	private boolean amazonRDS;
	private boolean onAzure;
	private boolean googleCloud;
	/**
	 * Independent of amazonRDS; its accessors use the name LooksLikeAmazonRDS rather than the
	 * field name.
	 */
	private boolean looksLikeRDS=false;
	private String mysqlConfigOption=MYSQL_CONFIG_TYPICAL_STR;
	private boolean readOnly=false;
	private String repointTo;
	private boolean productBehaviorOptIn;

	// Pendo
	private String loggedInUserUUID;
	private String accountIdForPendo;
	private String pendoFeatureVersion;
	private String igniteVersion;


	public boolean isIgnitePasswordError() {
		return ignitePasswordError;
	}

	public void setIgnitePasswordError(boolean ignitePasswordError) {
		this.ignitePasswordError = ignitePasswordError;
	}

	
	public abstract String getIgniteUser();
    
    
	public abstract String getIgnitePassword();


	public abstract void clearData();
	
	public boolean isFailed() {
		return failed;
	}


	public void setFailed(boolean failed) {
		this.failed = failed;
	}


	public boolean isComplete() {
		return complete;
	}


	public void setComplete(boolean complete) {
		this.complete = complete;
	}


	/**
	 * 
	 * @return the guid Ignite assigns for a server
	 */
	public String getGuid() {
		return guid;
	
	}


	public void setGuid(String guid) {
		this.guid = guid;
	}


	public String getOverridenHelpURL() {
		return overridenHelpURL;
	}


	public void setOverridenHelpURL(String overridenHelpURL) {
		this.overridenHelpURL = overridenHelpURL;
	}


	public int getNumberOfWizardSteps() {
		return numberOfWizardSteps;
	}


	public void setNumberOfWizardSteps(int numberOfWizardSteps) {
		this.numberOfWizardSteps = numberOfWizardSteps;
	}
	
	
	public int getNumberOfWizardStepsMySQL() {
		return numberOfWizardStepsMySQL;
	}


	public void setNumberOfWizardStepsMySQL(int numberOfWizardStepsMySQL) {
		this.numberOfWizardStepsMySQL = numberOfWizardStepsMySQL;
	}


	public int getNumberOfWizardStepsAzure() {
		return numberOfWizardStepsAzure;
	}


	public void setNumberOfWizardStepsAzure(int numberOfWizardStepsAzure) {
		this.numberOfWizardStepsAzure = numberOfWizardStepsAzure;
	}


	public String getWizardStepString() {
		return wizardStepString;
	}


	public void setWizardStepString(String wizardStepString) {
		this.wizardStepString = wizardStepString;
	}


	public WizardAction[] getWizardActions() {
		return wizardActions;
	}


	public void setWizardActions(WizardAction[] wizardActions) {
		this.wizardActions = wizardActions;
	}


	/**
	 * Creates the list on first use, so callers never receive null even after setWarnings(null).
	 */
	public List<Object> getWarnings() {
		if (warnings == null) 
			warnings = new ArrayList<Object>();
		return warnings;
	}


	/**
	 * A null list leaves warningsLength at its previous value; a non-null list sets it to that
	 * list's current size.
	 */
	public void setWarnings(List<Object> warnings) {
		this.warnings = warnings;
		
		if(warnings!=null)
			setWarningsLength(warnings.size());
	}
	
	/**
	 * Lazily created like getWarnings, but no length field is kept for RAC warnings.
	 */
	public List<Object> getRacWarnings() {
		if (racWarnings == null) 
			racWarnings = new ArrayList<Object>();
		return racWarnings;
	}


	public void setRacWarnings(List<Object> racWarnings) {
		this.racWarnings = racWarnings;
	}


	public WarningAction[] getWarningActions() {
		return warningActions;
	}


	public void setWarningActions(WarningAction[] warningActions) {
		this.warningActions = warningActions;
	}


	public String getConfirmIgnitePassword() {
		return confirmIgnitePassword;
	}


	public void setConfirmIgnitePassword(String confirmIgnitePassword) {
		this.confirmIgnitePassword = confirmIgnitePassword;
	}


	public String getOldDatabaseType() {
		return oldDatabaseType;
	}


	public void setOldDatabaseType(String oldDatabaseType) {
		this.oldDatabaseType = oldDatabaseType;
	}
	
	public boolean getOldAmazonRDS() {
		return oldAmazonRDS;
	}
	
	public void setOldAmazonRDS( boolean oldAmazonRDS) {
		this.oldAmazonRDS=oldAmazonRDS;
	}
	
	

	public boolean isMonitorStarted() {
		return monitorStarted;
	}

	public void setMonitorStarted(boolean monitorStarted) {
		this.monitorStarted = monitorStarted;
	}
	
	public int getWarningsLength() {
		return warningsLength;
	}

	public void setWarningsLength(int warningsLength) {
		this.warningsLength = warningsLength;
	}

	public boolean isAmazonRDS() {
		return amazonRDS;
	}

	public void setAmazonRDS(boolean amazonRDS) {
		this.amazonRDS = amazonRDS;
	}
	
	public boolean isOnAzure() {
		return onAzure;
	}

	public void setOnAzure(boolean onAzure) {
		this.onAzure = onAzure;
	}

	public boolean isGoogleCloud() {
		return googleCloud;
	}

	public void setGoogleCloud(boolean googleCloud) {
		this.googleCloud = googleCloud;
	}

	public boolean getLooksLikeAmazonRDS() {
		return looksLikeRDS;
	}

	public void setLooksLikeAmazonRDS(boolean looksLikeRDS) {
		this.looksLikeRDS = looksLikeRDS;
	}
	
	public String getMysqlConfigOption() {
		return mysqlConfigOption;
	}

	public void setMysqlConfigOption(String mysqlConfigOption) {
		this.mysqlConfigOption = mysqlConfigOption;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getWizardFamily() {
		return wizardFamily;
	}

	public void setWizardFamily(String wizardFamily) {
		this.wizardFamily = wizardFamily;
	}	
	
	public List <WizardDatabaseType> getWizardDatabaseTypes() {
		return wizardDatabaseTypes;
	}

	/**
	 * Copies the entries into a new list, so later changes to the caller's list do not affect the
	 * lookup; a null argument makes addAll throw NullPointerException.
	 */
	public void setWizardDatabaseTypes(List <WizardDatabaseType>  l) {
		this.wizardDatabaseTypes = new ArrayList <>();
		this.wizardDatabaseTypes.addAll(l);
	}
	public boolean getDpaCredentials() {
		return dpaCredentials;
	}

	public void setDpaCredentials(boolean dpaCredentials) {
		this.dpaCredentials = dpaCredentials;
	}		
	
	public String getDatabaseType() {	
		return databaseType;
	}

	/**
	 * Sets dbType first, so both fields hold the same value after this call.
	 */
	public void setDatabaseType(String databaseType) {
		this.setDbType (databaseType);		
		this.databaseType = databaseType;
	}

	/**
	 * Builds the key by appending suffixes to wizardFamily; for example family "reg", step "2",
	 * amazonRDS true and a type parsing to ORACLE give "regAmazonRDSOracle".
	 */
	public String getHelpLinkBaseUrl() {
		String link = wizardFamily;
		
		// Constant-first equals, so a null step simply falls through; at step one the family is
		// returned unchanged, including when it is null.
		if ("1".equals(this.wizardStepString)) {
			return link;
		} 

		if (amazonRDS)
			link += "AmazonRDS";			

		// When StringUtils.hasText rejects the type, no type suffix is added and only the family
		// plus any RDS suffix is returned.
		if(StringUtils.hasText(this.databaseType)) {

			switch (DatabaseType.fromString(getDatabaseType())) {
			case ORACLE:  link += "Oracle"; 			break;
			case SQLSERVER:  link += "SQL"; 		break;			
			case AZURESQLDB:  link += "Azure"; 			break;
			case AZURESQLMI: link += "AzureSMI"; 		break;
			case MYSQL:  	  link += "MySQL";		break;
			// Types without a mapped suffix contribute their raw string, so a new enum value
			// changes the key unless a case is added here.
			default:          link += getDatabaseType();	break;
			}

		}


		return link;
	}


	public String getDatabaseUniqueId() {
		return databaseUniqueId;
	}


	/**
	 * Stores the id, then scans wizardDatabaseTypes linearly and uses the first entry whose id
	 * matches; the list must be non-null and each visited entry needs a non-null id, and the
	 * matching entry also needs non-null attributes.
	 */
	public void setDatabaseUniqueId(String databaseUniqueId) {
		this.databaseUniqueId = databaseUniqueId;
		
		// Defaults for the no-match case: the database type becomes an empty string and the RDS
		// flag is cleared.
		String databaseName = new String();
		boolean amazonRDS = false;
		ListIterator<WizardDatabaseType> it = wizardDatabaseTypes.listIterator();
		while(it.hasNext())
		{
			WizardDatabaseType wizardDatabaseType = it.next();	
			if(wizardDatabaseType.getDatabaseUniqueId().equals(databaseUniqueId))
			{
				databaseName=wizardDatabaseType.getDatabaseName();
				String databaseAttributes = wizardDatabaseType.getDatabaseAttributes();
				// Plain substring test, so any attribute text containing the marker counts as RDS.
				amazonRDS =databaseAttributes.contains(AMAZON_RDS_STR);
				break;
			}
		}
  	// Overwrites both type fields and any earlier amazonRDS value, so calling setDatabaseType or
  	// setAmazonRDS before this has no lasting effect.
  	setDatabaseType(databaseName);
  	setAmazonRDS(amazonRDS);
	}
	
	
	public String getOracleConnectOption() {
		return oracleConnectOption;
	}

	public void setOracleConnectOption(String oracleConnectOption) {
		this.oracleConnectOption = oracleConnectOption;
	}
	
	public String getRegistrationUserType() {
		return registrationUserType;
	}

	public void setRegistrationUserType(String registrationUserType) {
		this.registrationUserType = registrationUserType;
	}
	
	public String getCreateRepoUserType() {
		return createRepoUserType;
	}

	public void setCreateRepoUserType(String createRepoUserType) {
		this.createRepoUserType = createRepoUserType;
	}
	
	public String getCreateMonUserScript() {
		return createMonUserScript;
	}
	
	public void setCreateMonUserScript(String createMonUserScript) {
		this.createMonUserScript = createMonUserScript;
	}
	
	public String getCreateRepoUserScript() {
		return createRepoUserScript;
	}
	
	public void setCreateRepoUserScript(String createRepoUserScript) {
		this.createRepoUserScript = createRepoUserScript;
	}
	
	public boolean getAdminUserAvailable() {
		return adminUserAvailable;
	}
	
	public void setAdminUserAvailable(boolean adminUserAvailable) {
		this.adminUserAvailable=adminUserAvailable;
	}
	
	/**
	 * 
	 * @return boolean returns true if the Oracle connect option is direct
	 */
	public boolean isOracleDirectConnect() {
		// Type comparison ignores case but the option must match exactly; getDbType must not
		// return null, and the connect option must not be null once the type matches.
		return (getDbType().equalsIgnoreCase("oracle") && getOracleConnectOption().equals(ORACLE_CONNECT_OPTION_DIRECT));
	}
	
	public boolean isOracleNameResolutionConfigured () {
		return JdbcConnectionUtils.isOracleNameResolutionConfigured();
	}
	
	/**
	 * Tries the system class loader first and then this class's loader, turns the found URL into a
	 * decoded path, and caches the result; later calls return the cached value without searching
	 * again.
	 */
	public String getNameConfigReadmeFilePath() {
		
		if (this.filePath == null) {
			URL fileURL= null;
			fileURL = ClassLoader.getSystemResource(NAME_CONFIG_README_FILE_PATH);
			if(fileURL == null) {
				// fall back to this class's own class loader
				fileURL = this.getClass().getClassLoader().getResource(NAME_CONFIG_README_FILE_PATH);
			}
			
			if (fileURL != null) {
				// URL.getFile returns the path percent-encoded, for example spaces appear as %20,
				// which is why it is decoded below.
				filePath = fileURL.getFile();
			}
			if (this.filePath != null) {
				try {
					// UTF-8 is a charset every Java platform must support, so the exception branch
					// is not reached in practice; URLDecoder also turns any plus sign into a
					// space.
					filePath = URLDecoder.decode(filePath, "UTF-8");
					if (filePath != null) {
						// Strips the leading slash, for example
						// "/C:/app/oracle_config/name_config_readme.txt" becomes
						// "C:/app/oracle_config/name_config_readme.txt"; on a Unix-style path this
						// leaves a relative path.
						if (filePath.startsWith("/")) {
							filePath = filePath.substring(1);
						}
					}
				} catch(UnsupportedEncodingException ex) {
					// ignore
				}
			}
			// Reached only when neither class loader finds the resource; this placeholder path is
			// cached like a real one.
			if (filePath == null) {
				filePath = "<ignite_home>\\IgnitePI\\tomcat\\ignite_config\\" + NAME_CONFIG_README_FILE_PATH;	
			}
			
		}
		return filePath;
	}
		
	
	public boolean getConnectionFailed() {
		return connectionFailed;
	}
	
	public void setConnectionFailed(boolean connectionFailed) {
		this.connectionFailed=connectionFailed;
	}

	public boolean isEnabledNtlm() {
		return enabledNtlm;
	}

	public void setEnabledNtlm(boolean enabledNtlm) {
		this.enabledNtlm = enabledNtlm;
	}
	
	public boolean getRepointPermitted() {
		return repointPermitted;
	}

	public void setRepointPermitted(boolean repointPermitted) {
		this.repointPermitted = repointPermitted;
	}
	
	/**
	 * Asked of ServerInfoUtils on every call; nothing is stored in the form.
	 */
	public boolean isWindows() {
		return ServerInfoUtils.isWindowsOS();
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly =readOnly;
	}
	
	public String getRepointTo() {
		return repointTo;
	}

	public void setRepointTo(String repointTo) {
		this.repointTo = repointTo;
	}
	
	/**
	 * Delegates to HelpLink on each call rather than storing a value in the form.
	 */
	public String getSupportedRepositoryVersions() {
		return HelpLink.getSupportedRepositoryVersions(); 
	}
	
	public String getSupportedMonitorVersions() {
		return HelpLink.getSupportedMonitorVersions();
	}
	
	public boolean isProductBehaviorOptIn() {
		return productBehaviorOptIn;
	}

	public void setProductBehaviorOptIn(boolean productBehaviorOptIn) {
		this.productBehaviorOptIn = productBehaviorOptIn;
	}
	
	public String getLoggedInUserUUID() {
		return loggedInUserUUID;
	}

	public void setLoggedInUserUUID(String loggedInUserUUID) {
		this.loggedInUserUUID = loggedInUserUUID;
	}

	public String getAccountIdForPendo() {
		return accountIdForPendo;
	}

	public void setAccountIdForPendo(String accountIdForPendo) {
		this.accountIdForPendo = accountIdForPendo;
	}

	public String getPendoFeatureVersion() {
		return pendoFeatureVersion;
	}

	public void setPendoFeatureVersion(String pendoFeatureVersion) {
		this.pendoFeatureVersion = pendoFeatureVersion;
	}

	public String getIgniteVersion() {
		return igniteVersion;
	}

	public void setIgniteVersion(String igniteVersion) {
		this.igniteVersion = igniteVersion;
	}	
}
