/*
 * A single-connection data source that builds the properties for each new physical connection and
 * chooses the driver from the URL. PostgreSQL and SQL Server URLs go to the SSL-capable driver.
 * Other URLs use a registered driver named by a "driverClassName" property if one is found, and
 * otherwise fall back to the DriverManager path.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import com.zaltadex.ignite.common.security.ssl.driver.SslConnectionDriverImpl;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class PropertySupportingSingleConnectionDataSource extends SingleConnectionDataSource implements DestroyableDataSource {

	public PropertySupportingSingleConnectionDataSource(String url, String user, String password,
			boolean suppressClose) throws CannotGetJdbcConnectionException {
		super(url, suppressClose);
		this.setUsername(user);
		this.setPassword(password);
	}

	public PropertySupportingSingleConnectionDataSource(String url, Properties connectionProperties,
			boolean suppressClose) throws CannotGetJdbcConnectionException {
		super(url, suppressClose);
		this.setConnectionProperties(connectionProperties);
	}

	@Override
	protected Connection getConnectionFromDriverManager(String url, Properties props) throws SQLException {

		// Copies the configured properties first so that user and password passed in for this call
		// override any values stored there.
		Properties connectionProperties = new Properties();
		if (getConnectionProperties() != null) {
			connectionProperties.putAll(getConnectionProperties());
		}

		if (props.getProperty("user") != null) {
			connectionProperties.setProperty("user", props.getProperty("user"));
		}

		if (props.getProperty("password") != null) {
			connectionProperties.setProperty("password", props.getProperty("password"));
		}

		// PostgreSQL and SQL Server connections go through the SSL-capable driver.
		if (url.startsWith(JdbcDriver.POSTGRE_SQL.getUrlPrefix())
				|| url.startsWith(JdbcDriver.MS_SQL.getUrlPrefix())) {
			return new SslConnectionDriverImpl().connect(url, props);
		} else {

			// The driver name must match a registered driver's class name (ignoring case), or the
			// code falls through to the DriverManager path below.
			if (props.get("driverClassName") != null) {
				Driver driver = getDriver(props.get("driverClassName").toString());
				if (driver != null) {
					return driver.connect(url, props);
				}
			}

			// Reached when no driver name was given or none matched, and receives the merged set
			// built above rather than the raw call properties.
			return super.getConnectionFromDriverManager(url, connectionProperties);
		}

	}

	/**
	 * Scans every driver currently registered with DriverManager and returns the first whose class
	 * name equals the given name ignoring case, or null when none match.
	 */
	private Driver getDriver(String driverClassName) {

		for (Enumeration drivers = DriverManager.getDrivers(); drivers.hasMoreElements();) {
			Driver driver = (Driver) drivers.nextElement();
			if (driver.getClass().getName().equalsIgnoreCase(driverClassName)){
				return driver;
			}
		}
		return null;
	}

}
