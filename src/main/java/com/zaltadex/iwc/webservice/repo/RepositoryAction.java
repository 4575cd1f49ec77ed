package com.zaltadex.iwc.webservice.repo;

/**
 * Operation requested on a repository through the central web service.
 */
public enum RepositoryAction {
	/**
	 * The only action, and the default in RepositoryProperties.
	 */
	CREATE
}
