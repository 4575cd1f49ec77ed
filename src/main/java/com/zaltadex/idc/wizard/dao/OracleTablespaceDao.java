/*
 * Declares Oracle tablespace lookups: an existence check, permanent and temporary tablespaces in
 * string-keyed maps, the database's default permanent and temporary tablespace properties, the
 * temporary tablespaces of active users, one temporary tablespace's status, and the tablespaces
 * for a user.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;

import java.util.Map;

public interface OracleTablespaceDao {

	public boolean getTablespaceExists(String name);

	/**
	 * The fetchFreeSpace flag also reads the free space of each tablespace.
	 */
	public Map<String,OracleTablespace> getPermanentTablespaces(boolean fetchFreeSpace);

	public Map<String,OracleTemporaryTablespace> getTemporaryTablespaces();

	public String getDefaultPermanentTablespaceDatabaseProperty();

	public String getDefaultTemporaryTablespaceDatabaseProperty();

	public String[] getTemporaryTablespacesForActiveUsers();

	public TablespaceStatus getTemporaryTablespaceStatus(String name);
	
	public String[] getTablespacesForUser(String user);
}
