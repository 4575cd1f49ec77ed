/*
 * Implements the DAO over the single table CON_ORION_INTEGRATION, using the JdbcTemplate from the
 * base class and the SQL held in the constants below. Server URLs and IDs are lowercased inside
 * the SQL on insert, and URL parameters are lowercased in every lookup, so callers may pass any
 * case. Each row read is turned into a config by the injected row mapper, which has to be set
 * before any read method is called. Insert and update first check for an existing record with a
 * separate query, then write.
 */
package com.telletix.dpa.orion.integration.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.orion.integration.exception.NoOrionIntegrationExistsException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationAlreadyConfiguredException;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;

public class OrionIntegrationDaoImpl extends AbstractRepositoryDao implements OrionIntegrationDao {	
	private static final String SQL_GET_ALL_ORION_INTEGRATIONS = "select ID, ORION_SERVER_URL, ORION_SERVER_WEB_URL, SERVICE_USER_ID, EXPIRATION_DATE from CON_ORION_INTEGRATION";
	/**
	 * Only the parameter is lowercased; this matches because insert stores ORION_SERVER_URL
	 * already lowercased.
	 */
	private static final String SQL_GET_ORION_INTEGRATION = "select ID, ORION_SERVER_URL, ORION_SERVER_WEB_URL, SERVICE_USER_ID, EXPIRATION_DATE from CON_ORION_INTEGRATION where ORION_SERVER_URL=lower(?)";
	/**
	 * SERVICE_USER_ID is stored as given, so both the column and the parameter are lowercased and
	 * an ID saved with upper-case letters is still found here.
	 */
	private static final String SQL_GET_ORION_INTEGRATION_BY_USER_ID = "select ID, ORION_SERVER_URL, ORION_SERVER_WEB_URL, SERVICE_USER_ID, EXPIRATION_DATE from CON_ORION_INTEGRATION where lower(SERVICE_USER_ID)=lower(?)";
	/**
	 * ID and ORION_SERVER_URL are never changed here; the URL serves only as the key, in the last
	 * parameter.
	 */
	private static final String SQL_UPDATE_ORION_INTEGRATION = "update CON_ORION_INTEGRATION set ORION_SERVER_WEB_URL=?, SERVICE_USER_ID=?, EXPIRATION_DATE=? where ORION_SERVER_URL=lower(?)";
	/**
	 * ID and URL are lowercased on write, so an ID of "ABC" is stored as "abc" and later URL
	 * lookups in any case still match.
	 */
	private static final String SQL_INSERT_ORION_INTEGRATION = "insert into CON_ORION_INTEGRATION (ID, ORION_SERVER_URL, ORION_SERVER_WEB_URL, SERVICE_USER_ID, EXPIRATION_DATE) values (lower(?),lower(?),?,?,?)";
	private static final String SQL_DELETE_ORION_INTEGRATIONS = "delete from CON_ORION_INTEGRATION where ORION_SERVER_URL=lower(?)";
	
	/**
	 * The count is aliased NUM and read back as a single int through SpringJdbcUtils.queryForInt.
	 */
	private static final String SQL_GET_ALL_ORION_INTEGRATIONS_COUNT = "select count(1) NUM from CON_ORION_INTEGRATION";
	private static final String SQL_GET_ORION_INTEGRATIONS_COUNT = "select count(1) NUM from CON_ORION_INTEGRATION where ORION_SERVER_URL=lower(?)";
	private static final String SQL_GET_ORION_INTEGRATIONS_COUNT_BY_USER_ID = "select count(1) NUM from CON_ORION_INTEGRATION where lower(SERVICE_USER_ID)=lower(?)";
	
	/**
	 * Stays null until setOrionIntegrationRowMapper is called; the query methods pass it straight
	 * to JdbcTemplate.
	 */
	private OrionIntegrationRowMapper rowMapper;
	
	@Override
	public List<OrionIntegrationConfig> getOrionIntegrations() {
		return getJdbcTemplate().query(SQL_GET_ALL_ORION_INTEGRATIONS, rowMapper);		
	}
	
	@Override
	public OrionIntegrationConfig getOrionIntegration(String orionUrl) {
		try {
			// queryForObject throws EmptyResultDataAccessException when no row matches, which is
			// turned into null; more than one matching row still throws.
			return getJdbcTemplate().queryForObject(SQL_GET_ORION_INTEGRATION, new Object[] { orionUrl }, rowMapper);
			
		} catch (EmptyResultDataAccessException e) {
			return null;
		}		
	}
	
	@Override
	public OrionIntegrationConfig getOrionIntegrationByUserId(String serviceUserId) {
		@SuppressWarnings("unchecked")
		List<OrionIntegrationConfig> list = getJdbcTemplate().query(SQL_GET_ORION_INTEGRATION_BY_USER_ID, new Object[] { serviceUserId }, rowMapper);
		
		// A list query is used instead of queryForObject so that duplicate records are logged
		// rather than thrown.
		if (list.size() > 1) {
			// This should not happen
			logger.error("There should not be more than one config record per service-user account='{}': {}", serviceUserId, list);
		}
		
		// An empty result gives null; with two matches the first row in database order is
		// returned.
		return !list.isEmpty() ? list.get(0) : null;
	}
	
	@Override
	public void insertOrionIntegration(OrionIntegrationConfig orionIntegrationConfig) throws OrionIntegrationAlreadyConfiguredException {
		// The check uses the lowercased URL, so "X" and "x" count as the same server and the
		// exception is thrown before any write.
		if (integrationRecordExists(orionIntegrationConfig.getOrionUrl())) {
			throw new OrionIntegrationAlreadyConfiguredException();
		}
		
		getJdbcTemplate().update(SQL_INSERT_ORION_INTEGRATION, 
				new Object[] { orionIntegrationConfig.getId(), orionIntegrationConfig.getOrionUrl(), orionIntegrationConfig.getOrionMainWebUrl(), 
						orionIntegrationConfig.getServiceUserId(), orionIntegrationConfig.getExpirationTime() });
	}
	
	@Override
	public void updateOrionIntegration(OrionIntegrationConfig orionIntegrationConfig) throws NoOrionIntegrationExistsException {
		// The whole record is fetched only to test that a row with this lowercased URL exists.
		OrionIntegrationConfig prevConfig = getOrionIntegration(orionIntegrationConfig.getOrionUrl());
		if (prevConfig == null) {
			throw new NoOrionIntegrationExistsException();
		}
		
		getJdbcTemplate().update(SQL_UPDATE_ORION_INTEGRATION, 
				new Object[] { orionIntegrationConfig.getOrionMainWebUrl(), orionIntegrationConfig.getServiceUserId(), orionIntegrationConfig.getExpirationTime(), orionIntegrationConfig.getOrionUrl() });
	}
	
	@Override
	public void deleteOrionIntegration(String orionUrl) throws NoOrionIntegrationExistsException {
		// update returns the number of rows removed; zero means no record had this URL, which
		// becomes an exception instead of a silent no-op.
		if (getJdbcTemplate().update(SQL_DELETE_ORION_INTEGRATIONS, new Object[] { orionUrl }) == 0) {
			throw new NoOrionIntegrationExistsException();
		}
	}

	@Override
	public boolean integrationRecordExists() {
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_ALL_ORION_INTEGRATIONS_COUNT) > 0;
	}

	@Override
	public boolean integrationRecordExists(String orionUrl) {
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_ORION_INTEGRATIONS_COUNT, new Object[] { orionUrl }) > 0;
	}

	@Override
	public boolean integrationRecordExistsForUserId(String serviceUserId) {
		int configCount = SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_ORION_INTEGRATIONS_COUNT_BY_USER_ID, new Object[] { serviceUserId });
		
		// Duplicates only produce a warning; a count of 2 still returns true below.
		if (configCount > 1) {
			logger.warn("More than one config record found for service-user account having ID {}: {}", serviceUserId, String.valueOf(configCount));
		}
		
		return configCount > 0;
	}
	
	/**
	 * Injection point for the mapper used by every read in this class.
	 */
	public void setOrionIntegrationRowMapper(OrionIntegrationRowMapper orionIntegrationRowMapper) {
		this.rowMapper = orionIntegrationRowMapper;
	}
}
