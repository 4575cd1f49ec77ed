package com.zaltadex.iwc.web.controller.repo;

/**
 * A predefined query of the repository query page (from resources/quickquery.properties).
 */
public class QuickQuery {

	private final String name;
	private final String sql;

	/**
	 * Both values are fixed once built; the SQL is kept exactly as read, unchecked.
	 */
	public QuickQuery(String name, String sql) {
		this.name = name;
		this.sql = sql;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return sql;
	}
}
