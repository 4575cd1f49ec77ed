package com.zaltadex.iwc.webservice.repo;

/**
 * State a new repository is created in. A LICENSED repository is completed at once (GUID, status
 * COMPLETED); an UNLICENSED one is left stopped until it is licensed.
 */
public enum RepositoryState {
	LICENSED,
	UNLICENSED
}
