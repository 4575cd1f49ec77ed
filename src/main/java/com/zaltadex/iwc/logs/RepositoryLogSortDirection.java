/*
 * Ascending or descending sort order, each with a numeric id. fromId returns null for an unknown
 * id, and RepositoryLogFilter.setSortDirection maps that to DESCENDING.
 */
package com.zaltadex.iwc.logs;

import java.util.Arrays;

public enum RepositoryLogSortDirection {
	ASCENDING(0),
	DESCENDING(1);

	private final int id;

	private RepositoryLogSortDirection(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static RepositoryLogSortDirection fromId(int id) {
		return Arrays.stream(RepositoryLogSortDirection.values())
				.filter(direction -> direction.getId() == id)
				.findFirst()
				.orElse(null);
	}
}
