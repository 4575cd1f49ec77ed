package com.zaltadex.iwc.webservice.repo;

/**
 * State a new repository is created in. A LICENSED repository is completed at once (GUID, status
 * COMPLETED); an UNLICENSED one gets no GUID, stays STOPPED and is marked as not created.
 */
public enum RepositoryState {
	LICENSED,
	/**
	 * Never the default. RepositoryProperties starts as LICENSED.
	 */
	UNLICENSED
}
