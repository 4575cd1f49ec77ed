package com.zaltadex.ignite.common.listener;

import com.zaltadex.ignite.common.messages.DatabaseConnectionData;

/**
 * Interface for database registration listeners.
 * 
 */
public interface DatabaseRegistrationListener {

	/**
	 * The Database has been registered to this host.
	 * 
	 * @param databaseId
	 *            Database ID
	 */
	public void databaseRegistered(Integer databaseId);
	
	/**
	 * De-registration process has started.
	 * Programming note: This callback should only be used when used with IDC controlled
	 * database caches. Otherwise there is a high risk of this being called multiple times
	 * for the same database ID.
	 * 
	 * @param databaseId
	 *            Database ID
	 */
	public void databaseUnregistrationPending(Integer databaseId);

	/**
	 * The Database is no longer registered to this host.
	 * 
	 * @param databaseId
	 *            Database ID
	 */
	public void databaseUnregistered(Integer databaseId);
	
	/**
     * A database has been re-deployed from one host to another.
     * 
     * @param databaseId
     *            Database ID
	 */
	public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldData, DatabaseConnectionData newData);
}
