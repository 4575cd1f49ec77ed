/*
 * Holds the options a wizard collects for unregistering a monitored database, and turns the
 * inherited connection settings into ConnectionProperties for two logins. Both
 * getConnectionProperties and getAdministratorConnectionProperties start from
 * getConnectionPropertiesNoUser. That method copies host, port, database identification, SSL and
 * driver settings, the authentication scheme and the cloud and admin validation attributes. Each
 * caller then attaches a credentials supplier for its own user and calls
 * updateSqlServerAuthenticationSchema, which adjusts the scheme to fit that user name. Every call
 * builds a new ConnectionProperties object, so changes made to one result do not affect later
 * calls.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.io.Serializable;

/*
 * Class for passing unregistration properties to the wizard.
 */
public class MonitoredDatabaseUnregistrationProperties extends AbstractWizardPropertyBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * All three flags start false, and only their setters change them.
	 */
	private boolean removeIgniteUser = false;
	private boolean removeDBObjects = false;
	private boolean skipRemoveIgniteUser = false;

	public MonitoredDatabaseUnregistrationProperties() {

	}
	/**
	 * The type is stored through the inherited setter; getConnectionPropertiesNoUser later reads
	 * it to choose between the Oracle fields and a plain database name.
	 */
	public MonitoredDatabaseUnregistrationProperties(DatabaseType databaseType) {
		setDatabaseType(databaseType);
	}
	public boolean isRemoveIgniteUser() {
		return removeIgniteUser;
	}
	public void setRemoveIgniteUser(boolean removeIgniteUser) {
		this.removeIgniteUser = removeIgniteUser;
	}
	public boolean isRemoveDBObjects() {
		return removeDBObjects;
	}
	public void setRemoveDBObjects(boolean removeDBObjects) {
		this.removeDBObjects = removeDBObjects;
	}
	public boolean isSkipRemoveIgniteUser() {
		return skipRemoveIgniteUser;
	}
	public void setSkipRemoveIgniteUser(boolean skipRemoveIgniteUser) {
		this.skipRemoveIgniteUser = skipRemoveIgniteUser;
	}
	@Override
	public ConnectionProperties getConnectionProperties() {
		// Credentials are attached after the shared base is built, so the base itself never
		// carries a user.
		ConnectionProperties connectionProperties = getConnectionPropertiesNoUser();
		// set monitoring credentials
		connectionProperties.setCredentialsSupplier(()->new CredentialsImpl(getMonitoringUser(), getMonitoringPassword()));

		// This runs after the bean's scheme was copied, so the scheme can be flipped to fit the
		// monitoring user. For example, PASSWORD with user "CORP\mon" becomes
		// WINDOWS_AUTHENTICATION.
		updateSqlServerAuthenticationSchema(connectionProperties, getMonitoringUser());
		return connectionProperties;
	}
	/**
	 * retrieves the ConnectionProperties for the administrator user (sa)
	 * @return the ConnectionProperties
	 */
	public ConnectionProperties getAdministratorConnectionProperties() {
		ConnectionProperties connectionProperties = getConnectionPropertiesNoUser();
		// Only these two types are redirected to master; every other type keeps the database name
		// or Oracle identifiers copied from the bean.
		if( getDatabaseType() == DatabaseType.SQLSERVER || getDatabaseType()==DatabaseType.AZURESQLMI ) {
			connectionProperties.setDatabaseName("master");

		}
		// The supplier is a lambda, so the administrator user and password are read from the bean
		// each time credentials are requested, not when this method returns.
		connectionProperties.setCredentialsSupplier(()->new CredentialsImpl(getAdministratorUser(), getAdministratorPassword()));
		updateSqlServerAuthenticationSchema(connectionProperties, getAdministratorUser());
		return connectionProperties;
	}
	/**
	 * if the scheme is pwd (sql server auth) and the user name has windows domain delimiter (\\) in it, 
	 * then we need to instead use windows auth.
	 * @param connectionProperties
	 * @param userName
	 */
	private void updateSqlServerAuthenticationSchema(ConnectionProperties connectionProperties, String userName) {
		// Only SQLSERVER is adjusted, so an AZURESQLMI connection keeps its scheme, and a null
		// user leaves the scheme unchanged. PASSWORD with "CORP\sa" becomes
		// WINDOWS_AUTHENTICATION, WINDOWS_AUTHENTICATION with "sa" becomes PASSWORD, and any other
		// scheme is left as it is.
		if( connectionProperties.getDatabaseType() == DatabaseType.SQLSERVER && userName != null ) {
			if( connectionProperties.getAuthenticationScheme() == AuthenticationSchema.PASSWORD && userName.contains("\\")) {
				connectionProperties.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
			}
			else if ( connectionProperties.getAuthenticationScheme() == AuthenticationSchema.WINDOWS_AUTHENTICATION && !userName.contains("\\") ){
				connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
			}
		}

	}
	/**
	 * Builds the shared base without credentials, and callers must add a supplier. Oracle gets its
	 * service name, SID and connection string; UNKNOWN gets no database identification at all;
	 * every other type gets databaseName.
	 */
	private ConnectionProperties getConnectionPropertiesNoUser() {
		ConnectionProperties connectionProperties = new ConnectionProperties(getDatabaseType(),ConnectionTarget.DATABASE);
		connectionProperties.setHost(getHost());
		connectionProperties.setPort(getPort());

		if( getDatabaseType() == DatabaseType.ORACLE) {
			connectionProperties.setServiceName(getServiceName());
			connectionProperties.setOracleSID(getOracleSID());
			connectionProperties.setOracleConnectionString(getOracleConnectionString());
		}
		else if( getDatabaseType() != DatabaseType.UNKNOWN) {
			connectionProperties.setDatabaseName(getDatabaseName());
		}
		connectionProperties.setSslMode(getSslMode());
		connectionProperties.setAdditionalProperties(getAdditionalProperties());
		connectionProperties.setJdbcDriverProperties(getJdbcDriverProperties());
		connectionProperties.setJdbcDriverClassName(getJdbcDriverClassName());
		// The bean's scheme is copied as is here, and updateSqlServerAuthenticationSchema may
		// still change it afterwards.
		connectionProperties.setAuthenticationScheme(getAuthenticationSchema());
		// Each attribute is added independently from its own flag; for example, an RDS host with
		// an admin user available gets both AMAZON_RDS and ADMIN_USER_AVAILABLE.
		UserValidationAttributes uva = new UserValidationAttributes();
		if( isAmazonRDS() )
			uva.add(ValidationAttributes.AMAZON_RDS);
		if( isOnAzure())
			uva.add(ValidationAttributes.ON_AZURE);
		if( isGoogleCloud()) {
			uva.add(ValidationAttributes.GOOGLE_CLOUD);
		}
		if( getAdminUserAvailable())
			uva.add(ValidationAttributes.ADMIN_USER_AVAILABLE);
		
		connectionProperties.setUserValidationAttributes(uva);
		return connectionProperties;
	}

	
}
