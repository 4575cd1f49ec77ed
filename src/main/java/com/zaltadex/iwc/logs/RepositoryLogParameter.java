/*
 * Fields that a log listing can be sorted by, each with a numeric id. fromId returns null for an
 * unknown id, and RepositoryLogFilter.setSortParameter turns that into LOG_TIMESTAMP.
 */
package com.zaltadex.iwc.logs;

import java.util.Arrays;

public enum RepositoryLogParameter {

	LOG_TIMESTAMP(0),
	DATABASE_APPSVER_NAME(1),
	MESSAGE(2),
	MODULE(3),
	;

	private final int id;

	private RepositoryLogParameter(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static RepositoryLogParameter fromId(int id) {
		return Arrays.stream(RepositoryLogParameter.values())
				.filter(sortBy -> sortBy.id == id)
				.findFirst()
				.orElse(null);
	}
}
