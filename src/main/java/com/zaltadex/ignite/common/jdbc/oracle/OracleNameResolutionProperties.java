package com.zaltadex.ignite.common.jdbc.oracle;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.oracle.properties.OracleLdapProperties;
import com.telletix.dpa.database.oracle.properties.OracleNameResolutionPath;
import com.telletix.dpa.database.oracle.properties.OracleSqlNetProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleNameResolutionProperties {

	private static final Logger LOGGER = LoggerFactory.getLogger(OracleNameResolutionProperties.class);
	private static final String TNSNAMES_FILE = "tnsnames.ora";
	private static final String LDAP_FILE = "ldap.ora";
	private static final String SQLNET_FILE = "sqlnet.ora";
	/**
	 * Created eagerly during class initialization, so the directory lookup and the
	 * oracle.net.tns_admin system property are set before any caller can use getInstance().
	 */
	private static OracleNameResolutionProperties instance = new OracleNameResolutionProperties();

	public static OracleNameResolutionProperties getInstance() {
		return instance;
	}

	private String configurationFilePath;

	private OracleNameResolutionProperties() {
		// Order matters: the path must be resolved first, because setTnsSystemProperty reads
		// configurationFilePath and only warns when it is null.
		resolveConfigurationPath();
		setTnsSystemProperty();
	}

	/**
	 * Sets the 'oracle.net.tns_admin' system property, which can be used by TNS
	 * lookup
	 */
	private void setTnsSystemProperty() {
		try {
			if (configurationFilePath != null) {
				System.setProperty("oracle.net.tns_admin", configurationFilePath);
				LOGGER.debug("System property [oracle.net.tns_admin] set to [{}]", configurationFilePath);
			} else {
				LOGGER.warn(
						"Could not set System property [oracle.net.tns_admin] because Oracle "
								+ "configuration directory path was not set");
			}
		} catch (Exception e) {
			LOGGER.error("Error setting [oracle.net.tns_admin] system property", e);
		}
	}

	/**
	 * Checks for file path system property. If found and valid, uses that path
	 * for configuration files. Otherwise, uses the 'oracle_config' subdirectory
	 * of the classpath root.
	 */
	private void resolveConfigurationPath() {

		// Default configuration path
		String path = null;
		try {
			// Check system property
			String propertyName = "com.zaltadex.ignite.oracleConfigurationDirectory";
			String property = System.getProperty(propertyName);
			// An empty or unset property falls through to the classpath default; a path that is
			// missing or not a directory also falls back, with a warning.
			if (!StringUtils.isEmpty(property)) {
				// Check if property is directory
				File file = new File(property);
				if (file.exists()) {
					if (file.isDirectory()) {
						LOGGER.debug(
								"Oracle configuration directory path overridden by " + "system property [{}]: {}",
								propertyName, property);
						// Escape '%' and '+' so the decoding in setConfigurationFilePath keeps the plain path as given
						path = property.replace("%", "%25").replace("+", "%2B");
					} else {
						LOGGER.warn(
								"Oracle configuration directory [{}] specified in "
										+ "system property [{}] is not a directory. Using default directory "
										+ "for configuration path.",
								property, propertyName);
					}
				} else {
					LOGGER.warn(
							"Oracle configuration directory [{}] specified in "
									+ "system property [{}] does not exist. Using default directory for "
									+ "configuration path.",
							property, propertyName);
				}
			}

			// if path is null then using default configuration directory
			if (path == null) {
				// Uses the context class loader, so the directory found depends on the calling
				// thread's loader at first use of this class.
				URL resource = Thread.currentThread().getContextClassLoader().getResource("oracle_config");
				if (resource != null) {
					// URL.getPath() keeps percent-escapes such as %20 for a space;
					// setConfigurationFilePath decodes them.
					path = resource.getPath();
				} else {
					LOGGER.warn(
							"Could not resolve Oracle configuration directory path "
									+ "from classpath [ignite_config/oracle_config]");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error resolving Oracle configuration directory " + "path [ignite_config/oracle_config]", e);
			e.printStackTrace();
		}

		// Set configuration path
		setConfigurationFilePath(path);
	}

	/**
	 * Sets the configuration file path
	 */
	private void setConfigurationFilePath(String configurationFilePath) {

		// Null or empty leaves configurationFilePath null, which makes every file lookup return
		// null and the file-exists checks return false.
		if (StringUtils.isEmpty(configurationFilePath)) {
			this.configurationFilePath = null;
		} else {

			// Remove trailing slash
			if (configurationFilePath.endsWith("\\") || configurationFilePath.endsWith("/")) {
				// Only one trailing separator is stripped, so "dir//" becomes "dir/"; file names
				// are later joined with "/".
				configurationFilePath = configurationFilePath.substring(0, configurationFilePath.length() - 1);
			}

			// Decode path so that spaces are resolved
			try {
				// URLDecoder also turns '+' into a space, so a literal '+' in a directory name is
				// changed. Example: "C:/Program%20Files/oracle_config" becomes "C:/Program
				// Files/oracle_config".
				this.configurationFilePath = URLDecoder.decode(configurationFilePath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				this.configurationFilePath = configurationFilePath;
			}

			LOGGER.debug("Oracle configuration directory path set to [{}]", this.configurationFilePath);
		}
	}

	/**
	 * @return the configuration directory path
	 */
	public String getConfigurationDirectoryPath() {
		return configurationFilePath;
	}

	/**
	 * @param fileName
	 *            the name of a file in the configuration directory
	 * @return the file, if found
	 */
	private File getConfigurationFile(String fileName) {

		if (configurationFilePath == null) {
			return null;
		}

		// Tries the lower-case name first, then the upper-case name, for file systems that are
		// case-sensitive. If neither exists, the lower-case File is returned, and it does not
		// exist, so callers must still check exists().
		File file = new File(configurationFilePath + "/" + fileName);
		if (!file.exists()) {
			File file1 = new File(configurationFilePath + "/" + fileName.toUpperCase());

			if (file1.exists()) {
				return file1;
			}
		}
		return file;
	}

	/**
	 * Reads a properties file
	 * 
	 * @return The Properties object, or null if error occurred reading file
	 */
	private Properties getPropertiesFromFile(File file) {
		try (InputStream stream = new FileInputStream(file);) {
			Properties properties = new Properties();
			properties.load(stream);
			return properties;
		} catch (Exception e) {
			LOGGER.warn("Error reading Oracle configuration file [{}]", file.getPath(), e);
			// Callers receive null on any read failure, so the properties constructors below must
			// accept a null Properties.
			return null;
		}
	}

	/**
	 * Looks for the SQLNET file. If found, assembles properties and returns
	 * object. Otherwise, returns default, empty object. Always returns non-null
	 * object. The file is read on every call.
	 * 
	 * @return the SQLNET properties object
	 */
	public synchronized OracleSqlNetProperties getSqlNetProperties() {
		// Built from null when no file is found, so the result is never null, as the doc promises.
		OracleSqlNetProperties properties = new OracleSqlNetProperties(null);
		File configurationFile = getConfigurationFile(SQLNET_FILE);
		if (configurationFile != null && configurationFile.exists()) {
			Properties propertiesFromFile = getPropertiesFromFile(configurationFile);
			properties = new OracleSqlNetProperties(propertiesFromFile);
		}

		return properties;
	}

	/**
	 * @return True if the LDAP ora file is present and false if it isn't, due
	 *         to an error or if it's not present
	 */
	public boolean getLDAPFileExists() {
		try {
			File configurationFile = getConfigurationFile(LDAP_FILE);
			if (configurationFile != null && configurationFile.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return True if the TNS names ora file is present and false if it isn't,
	 *         due to an error or if it's not present
	 */
	public boolean getTnsNamesFileExists() {
		try {
			File configurationFile = getConfigurationFile(TNSNAMES_FILE);
			if (configurationFile != null && configurationFile.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the TNS name resolution file
	 */
	public File getTnsFile() {
		return getConfigurationFile(TNSNAMES_FILE);
	}

	/**
	 * Looks for the LDAP file. If found, assembles properties and returns
	 * object. Otherwise, returns null. Note that this could return null if the
	 * properties/configuration file is found but contains insufficient data.
	 * 
	 * @return the LDAP properties object
	 */
	public synchronized OracleLdapProperties getLDAPProperties() {

		OracleLdapProperties properties = null;

		File configurationFile = getConfigurationFile(LDAP_FILE);
		if (configurationFile != null && configurationFile.exists()) {
			Properties propertiesFromFile = getPropertiesFromFile(configurationFile);
			properties = new OracleLdapProperties(propertiesFromFile);

			// See if we have at least one directory server
			// If we don't, then the properties aren't valid
			if (properties.getDirectoryServers().length == 0) {
				String key = "DIRECTORY_SERVERS";
				LOGGER.warn("No valid LDAP servers defined in ldap.ora file [{}={}]", key,
						properties.getProperty(key));
				properties = null;
			}
		}
		return properties;
	}

	/**
	 * @return The primary name resolution path from the SQLNET properties.
	 *         Canonical values are in {@link OracleNameResolutionPath}.
	 */
	public OracleNameResolutionPath getPrimaryNameResolutionPath() {
		// Each call re-reads sqlnet.ora, so changes on disk are picked up without a restart.
		return getSqlNetProperties().getPrimaryNameResolutionPath();
	}

	/**
	 * @return The default domain value, defaulting appropriately if not set
	 */
	public String getDefaultDomain() {
		return getSqlNetProperties().getDefaultDomain();
	}
}
