/*
 * Answers JMX queries about Orion integrations by reading integration records through the
 * integration DAO and, for user names, the stored credential through the credential DAO. Each
 * method that takes a hostname rejects a blank one with IllegalArgumentException before any
 * lookup. The value lookups return null when no integration matches the hostname. Both DAOs are
 * injected through setters and must be set before any query.
 */
package com.telletix.dpa.orion.integration;

import com.telletix.dpa.orion.integration.dao.OrionIntegrationDao;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.swis.credential.dao.OrionCredentialDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * JMX implementation for OrionIntegration information.
 */
public class OrionIntegrationJmx implements OrionIntegrationJmxMBean {
	
	/**
	 * Source of integration records, looked up either by hostname or as a whole list.
	 */
	private OrionIntegrationDao orionIntegrationDao;
	/**
	 * Used only to read the user name, keyed by the integration record's id.
	 */
	private OrionCredentialDao orionCredentialDao;

	@Override
	public boolean isOrionIntegrationMode() {
		// True when any integration record exists, whatever its hostname.
		return orionIntegrationDao.integrationRecordExists();
	}

	@Override
	public boolean isOrionIntegrationMode(String orionHostname) {
		// isBlank treats null, "" and whitespace-only values such as "  " alike, so each of them
		// throws here.
		if (StringUtils.isBlank(orionHostname)) {
			throw new IllegalArgumentException("orionHostname is required");
		}
		
		return orionIntegrationDao.integrationRecordExists(orionHostname);
	}

	@Override
	public List<String> getOrionHostnames() {
		// A fresh list is built on each call; it is empty when no integrations exist.
		List<String> list = new ArrayList<String>();
		for (OrionIntegrationConfig config: orionIntegrationDao.getOrionIntegrations()) {
			// The entries are each config's Orion URL, one per record, with no removal of
			// duplicates.
			list.add(config.getOrionUrl());
		}
		
		return list;
	}

	@Override
	public String getOrionMainWebSite(String orionHostname) {
		if (StringUtils.isBlank(orionHostname)) {
			throw new IllegalArgumentException("orionHostname is required");
		}
		OrionIntegrationConfig orionIntegration = orionIntegrationDao.getOrionIntegration(orionHostname);
		return (orionIntegration != null) ? orionIntegration.getOrionMainWebUrl() : null;
	}

	@Override
	public String getServiceUserId(String orionHostname) {
		if (StringUtils.isBlank(orionHostname)) {
			throw new IllegalArgumentException("orionHostname is required");
		}
		OrionIntegrationConfig orionIntegration = orionIntegrationDao.getOrionIntegration(orionHostname);
		return (orionIntegration != null) ? orionIntegration.getServiceUserId() : null;
	}

	@Override
	public String getOrionUserName(String orionHostname) {
		if (StringUtils.isBlank(orionHostname)) {
			throw new IllegalArgumentException("orionHostname is required");
		}
		OrionIntegrationConfig orionIntegration = orionIntegrationDao.getOrionIntegration(orionHostname);
		if (orionIntegration != null) {
			// The credential is found by the integration's id rather than by hostname.
			return orionCredentialDao.getCredential(orionIntegration.getId()).getUserName();
		}
		return null;
	}

	@Override
	public Date getExpirationTime(String orionHostname) {
		if (StringUtils.isBlank(orionHostname)) {
			throw new IllegalArgumentException("orionHostname is required");
		}
		OrionIntegrationConfig orionIntegration = orionIntegrationDao.getOrionIntegration(orionHostname);
		return (orionIntegration != null) ? orionIntegration.getExpirationTime() : null;
	}

	public void setOrionIntegrationDao(OrionIntegrationDao orionIntegrationDao) {
		this.orionIntegrationDao = orionIntegrationDao;
	}

	public void setOrionCredentialDao(OrionCredentialDao orionCredentialDao) {
		this.orionCredentialDao = orionCredentialDao;
	}

}
