/*
 * Signals that a database lookup found nothing. The identifier is kept exactly as the caller
 * passed it, which may be a name or an ID in string form.
 */
package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * An exception thrown when a database cannot be found in the Repository.
 */
public class DatabaseNotFoundException extends IgniteRuntimeException {
	
	private static final long serialVersionUID = 396763430261840285L;
	
	private String dbIdentifier;
	
	/**
	 * The identifier goes into the message unchanged and is also stored for getDatabaseIdentifier.
	 */
	public DatabaseNotFoundException(String databaseNameOrId) {
		super("A database identified by the name or ID of " + databaseNameOrId + " does not exist in the Repository. " +
			  "The database may have been unregistered from the Repository.");
		this.dbIdentifier = databaseNameOrId;
	}
	
	public String getDatabaseIdentifier() {
		return dbIdentifier;
	}

}
