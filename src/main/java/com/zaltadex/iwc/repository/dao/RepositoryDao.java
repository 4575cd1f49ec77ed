package com.zaltadex.iwc.repository.dao;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.domain.RepositoryTable;

import java.util.List;
import java.util.Map;

/**
 * Plain reads and writes against repository tables, with no per-user permission checks.
 */
public interface RepositoryDao extends RepositoryAccessingDao {

	List<Integer> getLegacyDatabases();

	public long getSystemTime();
	/**
	 * Reads the repository clock as a GMT timestamp, unlike getSystemTime, which uses the JVM
	 * default time zone.
	 */
	public long getGMTRepositoryTime();

	public void testConnection();
	
	/**
	 * Returns 0 when the artifact has no row, so "missing" and "version 0" look the same.
	 */
	public int getArtifactVersion(RepositoryVersionedArtifact artifact);
	
	public Map<RepositoryVersionedArtifact, RepositoryArtifact> getArtifactVersions();

	public boolean isSchemaValid();
	
	public Map<String, ChartColor> getCustomColors();
	
	public List<String> getOracleDatabasesBeingUpgraded();

	String getRepositoryEdition();

	/**
	 * Updates the row, or inserts it if none exists, and stamps the current time.
	 */
	public void setConVersion(String artifact, int version);

	/**
	 * @param properties repository database connection properties
	 * @return repository size in bytes
	 */
	public Long getRepositorySize(RepositoryProperties properties);

	/**
	 * @param properties repository database connection properties
	 * @return list of repository tables with their sizes in bytes and row counts
	 */
	List<RepositoryTable> getRepositoryTableInfos(RepositoryProperties properties);
	
}
