/*
 * Enumerates the states a database can be classified into, each pairing a numeric code with
 * whether a repository may be installed in that database.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

public enum DatabaseState 
{
	UNKNOWN(-1, false),
	EMPTY(0, true),
	NO_IGNITE_OBJECTS(1, false),
	SYSTEM_DATABASE(2, false),
	CONPRM_NOT_OWNED_BY_DBO(3, false),
	CONPRM_NOT_OWNED_BY_IGNITE(4, false),
	IGNITE_MAPPED_TO_OTHER_LOGIN(5, false),
	PARTIAL_REPOSITORY_INSTALL(6, true),
	REPOSITORY_OLDER_VERSION(7, false),
	REPOSITORY_NEWER_VERSION(8, false),
	FULL_REPOSITORY_INSTALL(9, false)
	;
	
	private final int id;
	
	/**
	 * Only EMPTY and PARTIAL_REPOSITORY_INSTALL carry true;
	 * SQLServerDatabase.isValidForRepositoryInstall reads this flag.
	 */
	private final boolean validForRepository;
	
	private DatabaseState(int id, boolean validForRepository)
	{
		this.id = id;
		
		this.validForRepository = validForRepository;
	}
	
	public int toInt()
	{
		return id;
	}

	public boolean isValidForRepository() 
	{
		return validForRepository;
	}
	
}
