/*
 * Collects the settings a wizard needs to create a repository database, checks them and derives
 * connections and a repository name from them. validateProperties returns every missing field for
 * the chosen database type, and the repository user and password are required for all types.
 * buildConnectionProperties copies host, port, Oracle identifiers, driver settings and cloud
 * attributes into a PASSWORD-scheme base that is always tagged CREATE_REPO_WIZARD.
 * getRepositoryOwnerConnectionProperties adds repository credentials, while
 * getAdministratorConnectionProperties adds admin credentials or, when no admin user is present,
 * falls back to the owner connection. The class keeps its own databaseType and databaseName
 * fields, and the overridden database type and name accessors read and write these.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.webservice.repo.RepositoryState;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Contains the required parameters for creating a repository database.
 */
public class RepositoryCreationProperties extends AbstractWizardPropertyBean implements Serializable {
	private static final long serialVersionUID = 3816224923009970322L;

	/**
	 * The switch in validateProperties reads this field, so it must be set before validation; a
	 * null value makes that switch throw NullPointerException.
	 */
	private DatabaseType databaseType;

	/**
	 * When this is empty, getRepositoryName falls back to the Oracle service name or SID, or to
	 * the host.
	 */
	private String databaseIdentifierName;

	// common for SQL Server, Azure, and MySQL
	private String databaseName;
	/**
	 * This defaults to true, so SQL Server validation requires data and log file paths unless the
	 * caller sets it to false.
	 */
	private boolean newDatabase = true;

	// SQL Server specific
	private char pathSeparator;
	/**
	 * Validation requires this and logFilePath only for SQL Server when newDatabase is true.
	 */
	private String dataFilePath;
	private String logFilePath;

	// Oracle specific
	private String tablespaceName;
	/**
	 * Oracle validation requires both tablespace names. The getDefault and getTemporary accessor
	 * pairs read and write these same two fields.
	 */
	private String tempTablespaceName;
	/**
	 * These tablespace objects are stored separately from the names above, and nothing here keeps
	 * the two in step.
	 */
	private OracleTablespace tablespace;
	private OracleTemporaryTablespace tempTablespace;

	// credential info
	private String repositoryUser;
	/**
	 * The repository user and password are checked for every database type, and the owner
	 * connection's supplier lambda reads them when credentials are requested.
	 */
	private String repositoryPassword;
	private boolean newUser = true;

	private String contactName;
	private String contactEmail;

	/**
	 * This defaults to LICENSED and is printed by toString.
	 */
	private RepositoryState repoState = RepositoryState.LICENSED;
	
	private Map<String,String> repositoryParameters;
	
	private String credentialsQuery;
	

	@Override
	public String getCredentialsQuery() {
		return credentialsQuery;
	}
	@Override
	public void setCredentialsQuery(String credentialsQuery) {
		this.credentialsQuery = credentialsQuery;
	}
	/**
	 * Validates fields of the bean for appropriate state based on databaseType.
	 * @return a list of invalid field names
	 */
	public List<String> validateProperties() {
		// Every missing field is collected instead of stopping at the first one, so an empty list
		// means the bean passed.
		List<String> invalidFieldNames = new ArrayList<>();

		// SQL Server requires an admin user but not a password. Azure SQL DB and MySQL check admin
		// credentials only when getAdminUserAvailable is true, Oracle always checks them, and
		// unlisted types add nothing in the switch.
		switch(databaseType) {
		case SQLSERVER:
			if( StringUtils.isEmpty(getAdministratorUser()))
				invalidFieldNames.add("adminUser");
			if( StringUtils.isEmpty(getHost()))
				invalidFieldNames.add("host");
			if( StringUtils.isEmpty(databaseName))
				invalidFieldNames.add("databaseName");
			if( newDatabase ) {
				if( StringUtils.isEmpty(dataFilePath))
					invalidFieldNames.add("databaseDataFilePath");
				if( StringUtils.isEmpty(logFilePath ))
					invalidFieldNames.add("databaseLogFilePath");
			}
			break;
		case AZURESQLDB:
			if( getAdminUserAvailable() )	validateAdminUserAndPassword(invalidFieldNames); 
			if( StringUtils.isEmpty(getHost()))
				invalidFieldNames.add("host");
			if( StringUtils.isEmpty(databaseName))
				invalidFieldNames.add("databaseName");
			break;
		case ORACLE:
			validateAdminUserAndPassword(invalidFieldNames);
			// A non-empty Oracle connection string replaces the host, port and service checks.
			// Without one, either a service name or a SID is enough, and "serviceName" is reported
			// only when both are empty.
			if( StringUtils.isEmpty(getOracleConnectionString())) {
				if( StringUtils.isEmpty(getHost()))
					invalidFieldNames.add("host");
				if( StringUtils.isEmpty(getPort()))
					invalidFieldNames.add("port");
				if( StringUtils.isEmpty(getServiceName() ) && StringUtils.isEmpty(getOracleSID()))
					invalidFieldNames.add("serviceName");
			}			
			if( StringUtils.isEmpty(tablespaceName))
				invalidFieldNames.add("tablespaceName");
			if( StringUtils.isEmpty(tempTablespaceName))
				invalidFieldNames.add("temporaryTablespaceName");
			break;
		case MYSQL:
			if( getAdminUserAvailable() )	validateAdminUserAndPassword(invalidFieldNames);
			if( StringUtils.isEmpty(getHost()))
				invalidFieldNames.add("host");
			if( StringUtils.isEmpty(getPort()))
				invalidFieldNames.add("port");
			if( StringUtils.isEmpty(databaseName))
				invalidFieldNames.add("databaseName");
			break;
		default:
			// no other requirements
		}
		// This check runs after the switch, so it applies to every type, including those that
		// reach default.
		if( StringUtils.isEmpty(repositoryUser))
			invalidFieldNames.add("repositoryUser");
		if( StringUtils.isEmpty(repositoryPassword))
			invalidFieldNames.add("repositoryPassword");
		return invalidFieldNames;
	}

	private void validateAdminUserAndPassword(List<String> invalidFieldNames) {
		if( StringUtils.isEmpty(getAdministratorUser()))
			invalidFieldNames.add("adminUser");
		if( StringUtils.isEmpty(getAdministratorPassword()))
			invalidFieldNames.add("adminPassword");
	}


	/**
	 * builds and returns the connection properties to the administrator database
	 * @return the connection properties
	 */
	public ConnectionProperties getAdministratorConnectionProperties() {

		ConnectionProperties connectionProperties = buildConnectionProperties();
		
		// When hasAdminUser is false, the whole object is replaced by the owner connection, so the
		// result carries repository credentials instead.
		if( connectionProperties.hasAdminUser())
			connectionProperties.setCredentialsSupplier(()->new CredentialsImpl(getAdministratorUser(), getAdministratorPassword()));
		else {
			connectionProperties = getRepositoryOwnerConnectionProperties();
		}
		// This applies after either branch, so SQL Server always ends up on master, even after the
		// owner fallback set the repository database name. setRepoJdbcDriver is then called a
		// second time.
		if( databaseType == DatabaseType.SQLSERVER) {
			// use administration database name
			connectionProperties.setDatabaseName("master");
			CommonJdbcConnectionUtils.setRepoJdbcDriver(connectionProperties);
		}

		return connectionProperties;
	}

	/**
	 * builds and returns the connection properties to the repository owner database
	 * @return the connection properties
	 */
	public ConnectionProperties getRepositoryOwnerConnectionProperties() {
		ConnectionProperties connectionProperties = buildConnectionProperties();
		// The database name is set per type in different places: SQL Server gets the repository
		// database here, MySQL gets it below, Azure SQL DB gets it in buildConnectionProperties,
		// and Oracle uses its service name or SID.
		if( databaseType == DatabaseType.SQLSERVER) {
			// use repository database name
			connectionProperties.setDatabaseName( databaseName );
			CommonJdbcConnectionUtils.setRepoJdbcDriver(connectionProperties);
		}
		connectionProperties.setCredentialsSupplier(()->new CredentialsImpl(repositoryUser, repositoryPassword));

		// MySQL receives its database name only on this path; buildConnectionProperties sets a
		// name only for Azure SQL DB.
		if( databaseType == DatabaseType.MYSQL ) {
			connectionProperties.setDatabaseName(databaseName);
		}

		return connectionProperties;
	}

	/**
	 * Any caller that uses the generic accessor gets the owner connection, never the administrator
	 * one.
	 */
	@Override
	public ConnectionProperties getConnectionProperties() {
		// note this uses repository user
		return getRepositoryOwnerConnectionProperties();
	}




	/**
	 * The scheme is fixed to PASSWORD whatever the bean's authentication schema holds. Credentials
	 * and most database names are left for the two public builders to add.
	 */
	private ConnectionProperties buildConnectionProperties() {
		ConnectionProperties connectionProperties;
		connectionProperties = new ConnectionProperties(databaseType,ConnectionTarget.DATABASE);

		connectionProperties.setHost( getHost());
		connectionProperties.setPort(getPort());
		if( databaseType == DatabaseType.ORACLE) {
			connectionProperties.setServiceName(getServiceName());
			connectionProperties.setOracleSID(getOracleSID());
			connectionProperties.setOracleConnectionString(getOracleConnectionString());
		}
		connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
		connectionProperties.setAdditionalProperties( getAdditionalProperties() );
		connectionProperties.setJdbcDriverProperties(getJdbcDriverProperties());
		UserValidationAttributes uva = new UserValidationAttributes();
		if( isAmazonRDS() )
			uva.add(ValidationAttributes.AMAZON_RDS);
		if( isOnAzure())
			uva.add(ValidationAttributes.ON_AZURE);
		if( isGoogleCloud()) {
			uva.add(ValidationAttributes.GOOGLE_CLOUD);
		}
		// This attribute is added unconditionally, unlike the flag-driven attributes around it.
		uva.add(ValidationAttributes.CREATE_REPO_WIZARD);
		if( getAdminUserAvailable())
			uva.add(ValidationAttributes.ADMIN_USER_AVAILABLE);

		connectionProperties.setUserValidationAttributes(uva);
		// Azure SQL DB needs its database name in both the owner and the administrator
		// connections, so it is set in the shared base.
		if( databaseType == DatabaseType.AZURESQLDB) {
			connectionProperties.setDatabaseName(databaseName);
		}

		return connectionProperties;
	}

	@Override
	public void setDatabaseType(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	@Override
	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * Returns the IgniteCenter_Repository name for this repository.
	 * It uses the default databaseIdentifierName, which is the host name for repositories hosted on SQL Server or MySQL and
	 * the serviceName or SID for Oracle.
	 * @return the repository name in upper case
	 */
	public String getRepositoryName() {
		// An explicit identifier wins. Otherwise Oracle uses the service name, or the SID when the
		// service name is null or empty, and other
		// types use the host.
		String repoName = databaseIdentifierName;
		if( StringUtils.isEmpty(repoName)) {
			if( databaseType == DatabaseType.ORACLE) {
				if( !StringUtils.isEmpty(getServiceName()) ) {
					repoName = getServiceName();
				} else
					repoName = getOracleSID();
			} else {
				repoName = getHost();
			}

		}
		// For example, host "dbhost" and database "repo" give "REPO@DBHOST". If the name fallback
		// was null, the concatenation yields the text "null" rather than failing.
		if( databaseType == DatabaseType.AZURESQLDB ) {
			// append database name
			repoName = databaseName+"@"+repoName;
		}
		// For types other than Azure SQL DB, a null result from every fallback makes this call
		// throw NullPointerException.
		return repoName.toUpperCase();
	}
	/**
	 * The alias becomes the explicit identifier that getRepositoryName prefers over every
	 * fallback.
	 */
	public void setDatabaseIdentifierName(String databaseAlias) {
		this.databaseIdentifierName = databaseAlias;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	/**
	 * This holds the char default of zero until it is set.
	 */
	public char getPathSeparator() {
		return pathSeparator;
	}
	public void setPathSeparator(char pathSeparator) {
		this.pathSeparator = pathSeparator;
	}
	public String getDataFilePath() {
		return dataFilePath;
	}
	public void setDataFilePath(String dataFilePath) {
		this.dataFilePath = dataFilePath;
	}
	public String getLogFilePath() {
		return logFilePath;
	}
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public boolean isNewDatabase() {
		return newDatabase;
	}
	public void setNewDatabase(boolean newDatabase) {
		this.newDatabase = newDatabase;
	}
	public boolean isNewUser() {
		return newUser;
	}
	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}

	public String getRepositoryPassword() {
		return repositoryPassword;
	}
	public void setRepositoryPassword(String repositoryPassword) {
		this.repositoryPassword = repositoryPassword;
	}
	public String getRepositoryUser() {
		return repositoryUser;
	}
	public void setRepositoryUser(String repositoryUser) {
		this.repositoryUser = repositoryUser;
	}

	/**
	 * Same as getTablespaceName()
	 */
	public String getDefaultTablespaceName() {
		return tablespaceName;
	}
	/**
	 * Same as setTablespaceName(String tablespaceName)
	 */
	public void setDefaultTablespaceName(String defaultTablespace) {
		this.tablespaceName = defaultTablespace;
	}
	/**
	 * Same as getTempTablespaceName()
	 */
	public String getTemporaryTablespaceName() {
		return tempTablespaceName;
	}
	/**
	 * Same as setTempTablespaceName(String tempTablespaceName)
	 */
	public void setTemporaryTablespaceName(String tempTablespace) {
		this.tempTablespaceName = tempTablespace;
	}

	public String getTablespaceName() {
		return tablespaceName;
	}
	public void setTablespaceName(String tablespaceName) {
		this.tablespaceName = tablespaceName;
	}
	public String getTempTablespaceName() {
		return tempTablespaceName;
	}
	public void setTempTablespaceName(String tempTablespaceName) {
		this.tempTablespaceName = tempTablespaceName;
	}
	public OracleTablespace getTablespace() {
		return tablespace;
	}
	public void setTablespace(OracleTablespace tablespace) {
		this.tablespace = tablespace;
	}
	public OracleTemporaryTablespace getTempTablespace() {
		return tempTablespace;
	}
	public void setTempTablespace(OracleTemporaryTablespace tempTablespace) {
		this.tempTablespace = tempTablespace;
	}

	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactEmail() {
		return contactEmail;
	}
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	/**
	 * This returns LICENSED unless a different state was set.
	 */
	public RepositoryState getRepositoryState() {
		return repoState;	
	}
	public void setRepositoryState(RepositoryState repoState) {
		this.repoState = repoState;
	}

	/**
	 * The map reference is stored as given.
	 */
	public void setRepositoryParameters(Map<String, String> repositoryParameters) {
		this.repositoryParameters = repositoryParameters;
	}
	public Map<String, String> getRepositoryParameters() {
		return this.repositoryParameters;
	}

	@Override
	public String toString() {
		// Passwords are left out; only the admin and repository user names are printed.
		StringBuilder sb = new StringBuilder();
		sb.append( "RepositoryCreationProperties [");
		if( databaseType != null )
			sb.append("databaseType=").append(databaseType);
		else
			sb.append( "databaseType=null");
		sb.append(",host=").append(getHost());
		sb.append(",port=").append(getPort());
		// For Oracle the SID is printed only when the service name is null. getRepositoryName
		// falls back to the SID on an empty service name as well.
		if( databaseType == DatabaseType.ORACLE) {
			if(getServiceName() != null )
				sb.append(",serviceName=").append(getServiceName());
			else if( getOracleSID() != null)
				sb.append(",SID=").append(getOracleSID());
			if(getOracleConnectionString() != null )
				sb.append(",connectString=").append(getOracleConnectionString());

		}

		sb.append(",adminUser=").append(getAdministratorUser());
		sb.append(",repositoryUser=").append(repositoryUser);
		// The guard avoids switching on a null enum, which would throw. MYSQL falls through to
		// default and adds nothing.
		if( databaseType != null ) {
			switch(databaseType) {
			case SQLSERVER:
				sb.append(",databaseName=").append(databaseName);
				sb.append(",newDatabase=").append(newDatabase);
				sb.append(",dataFilePath=").append(dataFilePath);
				sb.append(",logFilePath=").append(logFilePath);
				break;
			case AZURESQLDB:
				sb.append(",databaseName=").append(databaseName);
				break;
			case ORACLE: 
				sb.append(",tablespace=").append(tablespaceName);
				sb.append(",tempTablespace=").append(tempTablespaceName);
				break;
			case MYSQL:
			default:
				// nothing additional to list
			}
		}
		sb.append(",repoState=").append(repoState);

		sb.append( ']');
		return sb.toString();
	}
}
