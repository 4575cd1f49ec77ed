/*
 * Signals that repository creation properties name a database type not accepted for repositories;
 * the message embeds that type, and getDatabaseType reads it back from the stored properties.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.ignite.common.database.DatabaseType;

public class UnsupportedDatabaseForRepositoryException extends InvalidRepositoryPropertiesException
{
	private static final long serialVersionUID = -1145866083828287061L;

	public UnsupportedDatabaseForRepositoryException(RepositoryCreationProperties creationProperties)
	{
		super(creationProperties, "The specified database type [" + creationProperties.getDatabaseType() + "] is not supported for Repositories");
	}

	public DatabaseType getDatabaseType()
	{
		return getRepositoryCreationProperties().getDatabaseType();
	}
}
