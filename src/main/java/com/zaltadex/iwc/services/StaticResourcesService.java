package com.zaltadex.iwc.services;

import java.util.List;

/**
 * Serves fixed content such as problem descriptions, the EULA and named pages as HTML or text.
 */
public interface StaticResourcesService {

	/**
	 * Returns the description of the given problem as HTML.
	 * @param problemName problem class name
	 * @param problemId problem id
	 * @return the problem description as HTML
	 */
	public abstract String getProblemDescriptionAsHtml(String problemName, Integer problemId);

	/**
	 * Builds one HTML description covering several problem ids of the same class.
	 */
	public abstract String getProblemDescriptionAsHtml(String className, List<Integer> problemIds);

	public abstract String getEulaAsHtml();

	/**
	 * pageFilename names the page resource to return as HTML.
	 */
	public abstract String getPageAsHtml(String pageFilename);

	/**
	 * Returns the contents of the problem description text, preferring the text specific to the
	 * given database.
	 *
	 * @param problemName name of the problem class
	 * @param databaseId the database id
	 * @return the contents of the description.
	 */
	public abstract String getProblemDescriptionPartAsText(String problemName, Integer databaseId);

}
