package com.zaltadex.idc.repo;

import com.zaltadex.ignite.common.repo.RepositoryProperty;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Definition for configuration properties service.
 */
public interface RepositoryPropertiesService {

	/**
	 * Values used for the repository created flag.
	 */
	String REPO_CREATED_YES = "yes";
	String REPO_CREATED_NO = "no";

	String getProperty(RepositoryProperty property);

	/**
	 * markChanged also marks the properties as changed, which isChanged then
	 * reports.
	 */
	void setProperty(RepositoryProperty property, String value, boolean markChanged);

	void setDbName(String dbName);

	void removeProperty(RepositoryProperty property);

	Map<RepositoryProperty, String> getPropertiesMap();

	void writeFile() throws IOException;

	void writeFile(Map<RepositoryProperty, String> propertiesMap) throws IOException;

	/**
	 * updateLastModified records the time of this write, so it is not taken for an external change.
	 */
	void writeFile(boolean updateLastModified) throws IOException;

	/**
	 * Checks the file can be written before real changes are made.
	 */
	void testWrite() throws IOException;

	/**
	 * Reads repo.properties file and load it into memory
	 */
	void loadFile();

	String getFilePath();

	boolean isChanged();

	void setChanged(boolean changed);

	/**
	 * Tells whether the file is loaded, missing or failed, which decides whether connection
	 * properties can be built.
	 */
	RepositoryPropertiesState getState();

	Throwable getError();

	String getGuid();

	String getGuidHash();

	void setGuid(String guid);

	void setGuidHash(String guidHash);

	void setName(String name);

	String getHost();

	String getPort();

	String getServiceName();

	String getSID();

	String getOracleConnectDescriptor();

	String getDatabaseName();

	String getOverrideDriverClassName();

	String getOverrideUrl();

	@NotNull
	Map<String, String> getAdditionalProperties();

	@NotNull
	Map<String, String> getJdbcDriverProperties();

	/**
	 * Returned raw; parsing and defaults are left to the caller.
	 */
	String getSocketTimeout();

	String getCyberArkQuery();

	String getName();

	String getDatabaseType();

	String getDpas();

	String getJdbcDriverName();
}
