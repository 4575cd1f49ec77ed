/*
 * Groups the permanent and temporary tablespaces and answers lookups on them. Name lookups scan
 * the matching list case-insensitively and return the first match or null. Default names are found
 * lazily: the first call that finds a tablespace flagged for use as default caches its name. Once
 * a name is cached, later flag changes no longer affect what is returned.
 */
package com.zaltadex.idc.wizard.domain.oracle;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OracleTablespaces {

	private List<OracleTablespace> permanentTablespaces;
	private List<OracleTemporaryTablespace> tempTablespaces;
	/**
	 * A null value means no default has been found yet, so the search runs again on each call
	 * until some tablespace is flagged.
	 */
	private String defaultTablespace = null;
	private String defaultTempTablespace = null;

	/**
	 * Wraps each single tablespace in its own new one-element list.
	 */
	public OracleTablespaces(OracleTablespace permanentTablespace, OracleTemporaryTablespace tempTablespace) {
		this.permanentTablespaces = new ArrayList<OracleTablespace>();
		permanentTablespaces.add(permanentTablespace);
		this.tempTablespaces = new ArrayList<OracleTemporaryTablespace>();
		tempTablespaces.add(tempTablespace);
	}

	/**
	 * Keeps the given lists themselves, so changes made through either reference show up on both
	 * sides.
	 */
	public OracleTablespaces(List<OracleTablespace> permanentTablespaces, List<OracleTemporaryTablespace> tempTablespaces) {
		this.permanentTablespaces = permanentTablespaces;
		this.tempTablespaces = tempTablespaces;
	}

	/**
	 * Convenience method for getting a permanent tablespace by name
	 */
	public OracleTablespace getTablespaceByName(String tablespaceName) {
		// An empty name returns null before any scan.
		if (StringUtils.isEmpty(tablespaceName))
			return null;
		for (OracleTablespace tablespace : permanentTablespaces) {
			// Case-insensitive, so "users" matches a tablespace named USERS. An entry with a null
			// name never matches, because equalsIgnoreCase(null) is false.
			if (tablespaceName.equalsIgnoreCase(tablespace.getName())) {
				return tablespace;
			}
		}
		return null;
	}
	
	/**
	 * Convenience method for getting a temporary tablespace by name
	 */
	public OracleTemporaryTablespace getTemporaryTablespaceByName(String tablespaceName) {
		if (StringUtils.isEmpty(tablespaceName))
			return null;
		for (OracleTemporaryTablespace tablespace : tempTablespaces) {
			if (tablespaceName.equalsIgnoreCase(tablespace.getName())) {
				return tablespace;
			}
		}
		return null;
	}

	public List<OracleTablespace> getPermanentTablespaces() {
		return this.permanentTablespaces;
	}

	public List<OracleTemporaryTablespace> getTemporaryTablespaces() {
		return this.tempTablespaces;
	}

	public String getDefaultPermanentTablespace() {
		if (defaultTablespace == null) {
			for (OracleTablespace ts : permanentTablespaces) {
				// Only the first flagged entry counts. If the second and third are both flagged,
				// the second one's name is cached.
				if (ts.getUseAsDefaultTablespace()) {
					defaultTablespace = ts.getName();
					break;
				}
			}
		}
		return defaultTablespace;
	}

	public String getDefaultTemporaryTablespace() {
		if (defaultTempTablespace == null) {
			for (OracleTemporaryTablespace ts : tempTablespaces) {
				if (ts.getUseAsDefaultTablespace()) {
					defaultTempTablespace = ts.getName();
					break;
				}
			}
		}
		return defaultTempTablespace;
	}
}
